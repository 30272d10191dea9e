package com.teldeto.btsnewsongsfakelove;

//------------------------------------------------------------

  final class Audio321714$18 implements Runnable {

  //------------------------------------------------------------

  final Audio322175 audio;
  final AudioItem item;

  //------------------------------------------------------------

  Audio321714$18(Audio322175 audio, AudioItem item) {
    this.audio = audio;
    this.item  = item;
  }

  //------------------------------------------------------------

  @Override
  public void run() {
    // Used when no track info is available, so only the item's title and description are filled.
    audio.removeDialog(3);

    Audio322175.access$5300(audio);

    // Unlike in Audio321714$17, access$5500 runs here before the fields are set.
    Audio322175.access$5500(audio);

    audio.trackInfoTitle       = item.title;
    audio.trackInfoArtist      = "";
    audio.trackInfoAlbum       = "";
    audio.trackInfoYear        = "";
    audio.trackInfoShoutcast   = "";
    audio.trackInfoDescription = item.description;

    Audio322175.access$5100(audio);

    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

  //------------------------------------------------------------
}
