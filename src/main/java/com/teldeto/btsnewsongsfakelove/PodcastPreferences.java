/*
 * Always returns the streaming type; the context is never read, so no stored setting changes it.
 */
package com.teldeto.btsnewsongsfakelove;

import android.content.Context;

/**	The app's playback preferences.	*/
public class PodcastPreferences {
	/**	The screens play through the audio service, which streams every track.	*/
	static PlayerType getPlayerType(final Context context) {
		return PlayerType.STREAM;
	}
}
