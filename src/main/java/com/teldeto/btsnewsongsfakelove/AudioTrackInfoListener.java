/*
 * Receives fetched track metadata and shows it: closes dialog 3, resets the owner's track fields,
 * fills the title and description from the item, and fills artist, album and year from the
 * metadata, leaving them blank when the metadata is null. It then refreshes the views and opens
 * dialog 2; unlike the fallback, it calls prepareTrackInfoDialog after the fields are set.
 */
package com.teldeto.btsnewsongsfakelove;

final class AudioTrackInfoListener implements TrackInfoListener {
  final Audio322187 owner;
  final AudioItem item;

  AudioTrackInfoListener(final Audio322187 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackMetadata trackInfo) {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfoState();
    this.owner.trackTitle = this.item.title;
    if (trackInfo != null) {
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackAlbum = trackInfo.album;
      this.owner.trackYear = trackInfo.year;
    }
    else {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    this.owner.refreshTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }

}
