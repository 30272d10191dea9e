/*
 * Each intent carries the track, an optional asset folder and the sound type. Jobs run one at a
 * time on the IntentService worker thread. The folder prefixes the path only for asset tracks. The
 * result starts as ERROR, and any IOException or RuntimeException on the way leaves it there, so a
 * failed job broadcasts ERROR.
 */
package com.teldeto.btsnewsongsfakelove;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it into the shared
 * folder of that type, registers it with the media store and makes it the default with
 * RingtoneManager, then broadcasts RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Every extra and action name starts with the package and class name, so none can clash with
	 * another component's.
	 */
	private static final String PREFIX = "com.teldeto.btsnewsongsfakelove.SetRingtoneService.";
	private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent carries nothing to set, so no broadcast is sent for it.
		if (intent == null) return;
		final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		final String folder = intent.getStringExtra(AUDIO_FOLDER);
		// Without a type, the track becomes the ringtone.
		final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = ERROR;
		try {
			// Alarms and notifications get their own folders; every other type value falls back to
			// the ringtones folder.
			final String directory = (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
			// For an asset "a.mp3" with the folder "sounds" the source is "sounds/a.mp3". A remote
			// URL is used as it stands. A missing item fails here with a RuntimeException and ends
			// the job with ERROR.
			final String source = (folder != null && !"".equals(folder) && item.isAsset() ? folder + "/" + item.uri : item.uri);
			// The last path segment becomes the file and display name, for an asset path and for a
			// URL alike.
			final String name = new File(source).getName();
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			// Without a title, the file name stands in.
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
			// Only the flag that matches the type is true.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// The file is written directly only below Android Q; from Q on, the media store
			// provides the target.
			final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			// The track is opened first, so one that can't be read registers nothing.
			final InputStream in = (item.isAsset() ? getAssets().open(source) : new URL(source).openStream());
			final Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store owns the shared folders: it makes the file, and the track is
				// written into it.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				// The folder must exist before the file is written; whether mkdirs created it is
				// not checked.
				file.getParentFile().mkdirs();
				// The DATA column tells the store where the written file lives.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			// Both streams close when copying ends or fails, including the input that was opened
			// before registration.
			try (InputStream track = in;
					OutputStream out = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file))) {
				final byte[] buffer = new byte[16384];
				// read returns -1 at the end of the stream, which stops the copy after at most 16
				// KiB per pass.
				for (int n; (n = track.read(buffer)) > 0; ) out.write(buffer, 0, n);
			}
			// The default is changed only after the whole track is written, so a failed copy never
			// becomes the default sound.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		final Intent broadcast = new Intent(result);
		// An intent matches a filter only if the filter lists all of the intent's categories, so
		// receivers must include CATEGORY_DEFAULT in theirs.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast reaches only receivers registered in this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
