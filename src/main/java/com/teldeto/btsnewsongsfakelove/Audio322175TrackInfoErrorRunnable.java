/*
 * Runnable for the failure path of a track info request on an Audio322175 screen. The screen is
 * both the dialog owner and the Context for the error toast.
 */
package com.teldeto.btsnewsongsfakelove;

import android.widget.Toast;

//------------------------------------------------------------

  final class Audio322175TrackInfoErrorRunnable implements Runnable {

  //------------------------------------------------------------

  final Audio322175 audio;

  //------------------------------------------------------------

  Audio322175TrackInfoErrorRunnable(Audio322175 audio) {
    this.audio = audio;
  }

  //------------------------------------------------------------

  @Override
  public void run() {
    // On failure the progress dialog is closed and a toast is shown. No track field changes and the
    // info dialog is not shown.
    audio.removeDialog(Audio322175.DIALOG_GETTING_TRACK_INFO);

    // The screen serves as the toast's Context, so it must still be usable when this runnable
    // executes.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  //------------------------------------------------------------
}
