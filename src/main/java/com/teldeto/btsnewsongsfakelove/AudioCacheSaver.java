/*
 * IntentService that saves a registered map. It looks the map up by filename in AudioCacheService
 * and writes it with AudioCacheMap.write. The outcome goes out as a local broadcast of PREFIX plus
 * the result word, carrying the filename.
 */
package com.teldeto.btsnewsongsfakelove;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file's name to that file, then
 * broadcasts SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends CacheFileService {
	private static final String PREFIX = "com.teldeto.btsnewsongsfakelove.AudioCacheSaver.broadcast.";
	private static final String EXTRA_FILENAME = "com.teldeto.btsnewsongsfakelove.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCache(filename);
		// ERROR is the default, so both an unregistered filename and a failed write report ERROR.
		String result = "ERROR";
		// A cancelled service broadcasts CANCELLED without writing, even when a map is registered.
		if (cancelled) {
			result = "CANCELLED";
		} else if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent(PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
