package com.teldeto.btsnewsongsfakelove;

//------------------------------------------------------------

  final class Audio321714$17 implements TrackInfoListener {

  //------------------------------------------------------------

  final Audio322175 audio;
  final AudioItem item;

  //------------------------------------------------------------

  Audio321714$17(Audio322175 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  //------------------------------------------------------------

  @Override
  public void onTrackInfo(TrackMetadata trackInfo) {

    // Dialog 3 is removed before dialog 2 is shown.
    audio.removeDialog(3);

    Audio322175.access$5300(audio);

    // Title and description always come from the item. Artist, album and year come from trackInfo,
    // or are empty when it is null.
    audio.trackInfoTitle       = item.title;
    if (trackInfo != null) {
      audio.trackInfoArtist      = trackInfo.artist;
      audio.trackInfoAlbum       = trackInfo.album;
      audio.trackInfoYear        = trackInfo.year;
    }
    else {
      audio.trackInfoArtist      = "";
      audio.trackInfoAlbum       = "";
      audio.trackInfoYear        = "";
    }
    audio.trackInfoShoutcast   = "";
    audio.trackInfoDescription = item.description;

    Audio322175.access$5100(audio);

    // The flag is set only after every track field is filled.
    audio.showingTrackInfo = true;
    Audio322175.access$5500(audio);
    audio.showDialog(2);
  }

  //------------------------------------------------------------
}
