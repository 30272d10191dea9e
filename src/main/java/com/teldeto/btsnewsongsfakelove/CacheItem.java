/*
 * Holds the per-track cache status that several threads read and write, so every changing field is
 * volatile. empty() hands out one shared instance.
 */
package com.teldeto.btsnewsongsfakelove;

/**	One entry of the audio cache, keyed by the URL of its track.	*/
public class CacheItem {
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * Every empty() caller gets this same object, so a change to its fields would be seen by all
	 * of them.
	 */
	private static final CacheItem EMPTY = new CacheItem("");

	/**	The URL the cache is keyed by.	*/
	final String key;
	volatile CacheState state = CacheState.NONE;
	/**	Set while the track's file is downloaded into the cache.	*/
	volatile boolean flagged;
	/**	The name of the cached file in the cache's directory, null before a download.	*/
	volatile String localName;
	volatile int progress;

	CacheItem(final String key) {
		this.key = key;
	}

	static CacheItem empty() {
		return EMPTY;
	}
}
