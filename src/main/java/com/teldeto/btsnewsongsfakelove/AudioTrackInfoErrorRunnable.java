/*
 * Closes dialog 3 on the owner activity and shows a long toast saying track information could not
 * be fetched.
 */
package com.teldeto.btsnewsongsfakelove;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
  final Audio322187 owner;

  AudioTrackInfoErrorRunnable(final Audio322187 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
