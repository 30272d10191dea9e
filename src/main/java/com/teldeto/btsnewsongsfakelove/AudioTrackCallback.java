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
  public final void onLoadError(final String description, final int httpStatus) {
    // Only these two codes store the description in lastBadHtml. Any other error is ignored here.
    if (httpStatus == -3 || httpStatus == -1) this.owner.lastBadHtml = description;
  }

}
