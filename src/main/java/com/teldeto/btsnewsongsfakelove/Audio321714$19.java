package com.teldeto.btsnewsongsfakelove;

import android.widget.Toast;

//------------------------------------------------------------

  final class Audio321714$19 implements Runnable {

  //------------------------------------------------------------

  final Audio322175 audio;

  //------------------------------------------------------------

  Audio321714$19(Audio322175 audio) {
    this.audio = audio;
  }

  //------------------------------------------------------------

  @Override
  public void run() {
    // On failure dialog 3 is closed and a toast is shown. No track field changes and dialog 2 is
    // not shown.
    audio.removeDialog(3);

    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  //------------------------------------------------------------
}
