/*
 * Base for IntentService subclasses that show an ongoing foreground notification for as long as
 * the service exists. onDestroy flips cancelled so that work still running on the worker thread
 * can notice it and stop.
 */
package com.teldeto.btsnewsongsfakelove;

import android.app.IntentService;
import android.support.v4.app.NotificationCompat;

/**
 * The base of the services that write cache files for AudioCacheService. Started in the
 * foreground, they go to the foreground while they live; once destroyed, a job still running
 * reports itself cancelled.
 */
public abstract class CacheFileService extends IntentService {
	/**
	 * Written by onDestroy on the main thread and read by the worker thread, so it is volatile.
	 */
	volatile boolean cancelled = false;

	CacheFileService(final String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOngoing(true)
				.build());
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		stopForeground(true);
		super.onDestroy();
	}
}
