/*
 * TrackInfoListener that copies fetched metadata into an Audio322175 screen and opens its stream
 * info dialog. The listener is tied to one AudioItem, which always supplies title and description,
 * while the metadata supplies artist, album and year.
 */
package com.teldeto.btsnewsongsfakelove;

//------------------------------------------------------------

  final class Audio322175TrackInfoListener implements TrackInfoListener {

  //------------------------------------------------------------

  final Audio322175 audio;
  final AudioItem item;

  //------------------------------------------------------------

  Audio322175TrackInfoListener(Audio322175 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  //------------------------------------------------------------

  @Override
  public void onTrackInfo(TrackMetadata trackInfo) {

    // The progress dialog is removed before the info dialog is shown.
    audio.removeDialog(Audio322175.DIALOG_GETTING_TRACK_INFO);

    // Runs before any field is written, so state from an earlier track cannot leak into this one.
    audio.resetTrackInfoState();

    // Title and description always come from the item. Artist, album and year come from trackInfo,
    // or are empty when it is null.
    audio.trackInfoTitle       = item.title;
    if (trackInfo != null) {
      // Copied unchanged, so a null value inside trackInfo stays null instead of becoming an empty
      // string.
      audio.trackInfoArtist      = trackInfo.artist;
      audio.trackInfoAlbum       = trackInfo.album;
      audio.trackInfoYear        = trackInfo.year;
    }
    else {
      audio.trackInfoArtist      = "";
      audio.trackInfoAlbum       = "";
      audio.trackInfoYear        = "";
    }
    // Shoutcast text is always blank here, even when metadata arrived.
    audio.trackInfoShoutcast   = "";
    audio.trackInfoDescription = item.description;

    audio.refreshTrackInfoViews();

    // The flag is set only after every track field is filled.
    audio.showingTrackInfo = true;
    // Called once fields and views are final, immediately before the dialog appears.
    audio.prepareTrackInfoDialog();
    audio.showDialog(Audio322175.DIALOG_STREAM_INFO);
  }

  //------------------------------------------------------------
}
