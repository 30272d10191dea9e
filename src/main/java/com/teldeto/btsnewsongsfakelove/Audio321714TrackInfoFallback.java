/*
 * Runnable that shows an Audio322175 screen's track info dialog from the AudioItem alone. It
 * closes the progress dialog, clears the track state, fills title and description, blanks the
 * other fields, and then opens the stream info dialog.
 */
package com.teldeto.btsnewsongsfakelove;

//------------------------------------------------------------

  final class Audio321714TrackInfoFallback implements Runnable {

  //------------------------------------------------------------

  final Audio322175 audio;
  final AudioItem item;

  //------------------------------------------------------------

  Audio321714TrackInfoFallback(Audio322175 audio, AudioItem item) {
    this.audio = audio;
    this.item  = item;
  }

  //------------------------------------------------------------

  @Override
  public void run() {
    // Used when no track info is available, so only the item's title and description are filled.
    audio.removeDialog(Audio322175.DIALOG_GETTING_TRACK_INFO);

    // Reset comes first, so no value from an earlier track survives into this dialog.
    audio.resetTrackInfoState();

    // Unlike in Audio321714TrackInfoListener, prepareTrackInfoDialog runs here before the fields are set.
    audio.prepareTrackInfoDialog();

    audio.trackInfoTitle       = item.title;
    audio.trackInfoArtist      = "";
    audio.trackInfoAlbum       = "";
    audio.trackInfoYear        = "";
    audio.trackInfoShoutcast   = "";
    audio.trackInfoDescription = item.description;

    // Views are refreshed only after all six fields are assigned, so they never show a mix of old
    // and new values.
    audio.refreshTrackInfoViews();

    audio.showingTrackInfo = true;
    // showingTrackInfo is set before showDialog, so code reacting to the dialog already sees it as
    // true.
    audio.showDialog(Audio322175.DIALOG_STREAM_INFO);
  }

  //------------------------------------------------------------
}
