/*
 * Every call is keyed by the track's URL. An implementation defines how downloads, cached paths
 * and state changes behave behind these calls.
 */
package com.teldeto.btsnewsongsfakelove;

import android.app.PendingIntent;

/**
 * The calls a client makes on the audio cache: downloads of remote tracks by URL, their state and
 * the paths of the cached files.
 */
public interface AudioCacheController {
	/**	Told of every change of an item's state.	*/
	interface StatusListener {
		/**
		 * The key is the URL whose state changed; AudioCacheMap.setState calls this with its key
		 * and the new state.
		 */
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	boolean download(String url);

	boolean downloadWithOptions(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

	void cancelDownload(String url);

	boolean deleteCached(String url);

	CacheItem getItem(String url);

	boolean isCached(String url);

	boolean isInCache(String url);

	String getCachedPath(String url);

	void updateStatus(String url, CacheItem.CacheState state);

	void setFlag(String url, boolean flag);

	void updateProgress(String url, int percentComplete);
}
