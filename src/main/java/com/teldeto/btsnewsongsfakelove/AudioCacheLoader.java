/*
 * IntentService that loads a cache file on its worker thread. AudioCacheMap.read parses the file,
 * and the map is registered with AudioCacheService.putCache unless the service is being destroyed.
 * The outcome goes out as a local broadcast whose action is PREFIX plus the result word, carrying
 * the filename and the caller's MERGE_AND_DELETE flag.
 */
package com.teldeto.btsnewsongsfakelove;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file for AudioCacheService: registers the map it read with putCache, then
 * broadcasts LOADED; FILE_NOT_FOUND, CANCELLED or ERROR otherwise. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {
	private static final String PREFIX = "com.teldeto.btsnewsongsfakelove.AudioCacheLoader.broadcast.";
	private static final String EXTRA_FILENAME = "com.teldeto.btsnewsongsfakelove.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.teldeto.btsnewsongsfakelove.extra.MERGE_AND_DELETE";

	/**
	 * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled = false;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			final AudioCacheMap map = AudioCacheMap.read(this, filename);
			// Checked after the read, so a map read during shutdown is dropped rather than
			// registered, and the broadcast action becomes PREFIX plus "CANCELLED".
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.putCache(filename, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		final Intent broadcast = new Intent(PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// Echoed from the request, false when absent, so the receiver gets its own flag back
		// alongside the result.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
