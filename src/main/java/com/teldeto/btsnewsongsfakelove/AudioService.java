package com.teldeto.btsnewsongsfakelove;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service that the playlist screens bind and command.
 */
public class AudioService extends Service {
	/**	The playlist most recently loaded by a playlist manager.	*/
	private static volatile Playlist loadedPlaylist;

	/**	Called by a playlist manager, on its worker thread, with a playlist it has read.	*/
	static void onPlaylistLoaded(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**	Called by a playlist manager, on its worker thread, with the playlist it has expanded.	*/
	static void onPlaylistExpanded(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
