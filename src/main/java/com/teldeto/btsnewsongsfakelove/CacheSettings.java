/*
 * Compile-time switches for the audio cache. canUseCache and isCacheEnabled read the same
 * constant, so they always agree.
 */
package com.teldeto.btsnewsongsfakelove;

/**	The audio cache's switches.	*/
public class CacheSettings {
	/**	Remote tracks may be downloaded into the cache.	*/
	private static final boolean CACHE_ENABLED = true;
	/**	Queued downloads are shown as such in the list.	*/
	private static final boolean QUEUE_ENABLED = true;

	static boolean canUseCache() {
		return CACHE_ENABLED;
	}

	static boolean isCacheEnabled() {
		return CACHE_ENABLED;
	}

	static boolean isQueueEnabled() {
		return QUEUE_ENABLED;
	}
}
