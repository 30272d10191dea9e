package com.teldeto.btsnewsongsfakelove;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file's name to that file, then
 * broadcasts SAVED, CANCELLED or ERROR. Started in the foreground, it goes to the foreground.
 */
public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "com.teldeto.btsnewsongsfakelove.AudioCacheSaver.broadcast.";
	private static final String EXTRA_FILENAME = "com.teldeto.btsnewsongsfakelove.extra.FILENAME";

	private volatile boolean cancelled = false;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**	The notification a cache service shows while it works in the foreground.	*/
	static Notification foregroundNotification(final Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOngoing(true)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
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
