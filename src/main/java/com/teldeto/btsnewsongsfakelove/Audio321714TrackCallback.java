/*
 * Receives the outcome of a UrlInfoLoader request for one AudioItem and passes it to an
 * Audio322175 screen. A loaded track goes to showTrackInfo with that item, and two error codes
 * keep the failing page's HTML in lastBadHtml.
 */
package com.teldeto.btsnewsongsfakelove;

//------------------------------------------------------------

  final class Audio321714TrackCallback implements UrlInfoLoader.TrackCallback {

  //------------------------------------------------------------

  final Audio322175 audio;
  /**
   * Fixed at construction, so each request needs its own callback instance to report the right
   * item.
   */
  final AudioItem item;

  //------------------------------------------------------------

  Audio321714TrackCallback(Audio322175 audio, AudioItem item) {
    this.audio = audio;
    this.item  = item;
  }

  //------------------------------------------------------------

  @Override
  public final void onTrackLoaded(TrackMetadata trackData) {
    // Hands the loaded track to Audio322175 together with the item this callback was created for.
    audio.showTrackInfo(item, trackData);
  }

  //------------------------------------------------------------

  @Override
  public final void onLoadError(String badHtml, int errorCode) {
    // Only a bad page and an unreachable server store the HTML. Any other code leaves the previous
    // lastBadHtml in place.
    if (errorCode == MetadataFetchTask.ERROR_BAD_PAGE || errorCode == MetadataFetchTask.ERROR_UNREACHABLE) {
      // The screen field is overwritten each time, so only the most recent qualifying failure's
      // HTML is kept.
      audio.lastBadHtml = badHtml;
    }
  }

  //------------------------------------------------------------
}
