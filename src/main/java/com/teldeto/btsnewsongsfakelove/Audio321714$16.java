package com.teldeto.btsnewsongsfakelove;

//------------------------------------------------------------

  final class Audio321714$16 implements UrlInfoLoader.TrackCallback {

  //------------------------------------------------------------

  final Audio322175 audio;
  final AudioItem item;

  //------------------------------------------------------------

  Audio321714$16(Audio322175 audio, AudioItem item) {
    this.audio = audio;
    this.item  = item;
  }

  //------------------------------------------------------------

  @Override
  public final void onTrackLoaded(TrackMetadata trackData) {
    // Hands the loaded track to Audio322175 together with the item this callback was created for.
    Audio322175.access$3300(audio, item, trackData);
  }

  //------------------------------------------------------------

  @Override
  public final void onLoadError(String badHtml, int errorCode) {
    // Only codes -3 and -1 store the HTML. Any other code leaves the previous lastBadHtml in
    // place.
    if (errorCode == -3 || errorCode == -1) {
      audio.lastBadHtml = badHtml;
    }
  }

  //------------------------------------------------------------
}
