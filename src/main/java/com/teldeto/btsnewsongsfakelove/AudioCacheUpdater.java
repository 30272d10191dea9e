/*
 * Handles one action on its worker thread. It uses the registered map for the filename, or else
 * reads the file, or else starts a new empty map when the file is absent. It then records the key
 * as downloaded and writes the file back. Other actions and null intents return without a
 * broadcast.
 */
package com.teldeto.btsnewsongsfakelove;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the named cache file (in memory when that map is
 * registered, otherwise on disk) and saves the file; broadcasts SAVED, CANCELLED or ERROR with the
 * extras it was given.
 */
public class AudioCacheUpdater extends CacheFileService {
	private static final String ACTION_SET_DOWNLOADED = "com.teldeto.btsnewsongsfakelove.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String PREFIX = "com.teldeto.btsnewsongsfakelove.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.teldeto.btsnewsongsfakelove.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.teldeto.btsnewsongsfakelove.extra.KEY";
	private static final String EXTRA_PATH = "com.teldeto.btsnewsongsfakelove.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
		final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(EXTRA_KEY);
		final String path = intent.getStringExtra(EXTRA_PATH);
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if (filename != null && key != null && path != null) {
			try {
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null) {
					try {
						// A registered map is updated in place, so the change is visible to its
						// holders at once; otherwise only the file changes.
						map = AudioCacheMap.read(this, filename);
					} catch (FileNotFoundException e) {
						map = new AudioCacheMap(null);
					}
				}
				// Only the file's name is stored, so getPath later resolves it against
				// AudioCacheMap.directory, not against PATH's own parent.
				map.setFilename(key, new File(path).getName());
				map.setDownloaded(key, true);
				// setState comes last, so a status listener on a registered map sees the name and
				// flag already set.
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent(PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All of the request's extras are copied, so receivers get the filename, KEY and PATH back
		// with the result.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
