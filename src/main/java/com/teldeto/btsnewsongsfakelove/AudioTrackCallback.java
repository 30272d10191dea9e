package com.teldeto.btsnewsongsfakelove;

final class AudioTrackCallback implements UrlInfoLoader.TrackCallback {
  final Audio322187 owner;
  final AudioItem item;

  AudioTrackCallback(final Audio322187 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(final TrackMetadata trackData) {
    this.owner.showTrackInfoDialog(this.item, trackData);
  }

  @Override
  public final void onLoadError(final String badHtml, final int errorCode) {
    // Only a bad page and an unreachable server store the HTML in lastBadHtml. Any other error is ignored here.
    if (errorCode == MetadataFetchTask.ERROR_BAD_PAGE || errorCode == MetadataFetchTask.ERROR_UNREACHABLE) this.owner.lastBadHtml = badHtml;
  }

}
