/*
 * Closes dialog 3 and opens dialog 2 with track info taken only from the item: its title and
 * description, with artist, album, year and shoutcast left blank. The fields are set before
 * refreshTrackInfoViews, so the views show the new values.
 */
package com.teldeto.btsnewsongsfakelove;

final class AudioTrackInfoFallback implements Runnable {
  final Audio322187 owner;
  final AudioItem item;

  AudioTrackInfoFallback(final Audio322187 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfoState();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    this.owner.refreshTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }

}
