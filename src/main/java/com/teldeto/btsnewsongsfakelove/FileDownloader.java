/*
 * IntentService that downloads one URL into a file per intent. It writes to a ".part" sibling and
 * renames it into place only once the download is complete. Cancel intents are taken on the main
 * thread in onStartCommand, and the worker checks for them before starting and after each buffer
 * read. Every outcome goes out as a local broadcast whose action is PREFIX plus the result name
 * and whose extras copy the request's, so receivers can match it by FROM_URI.
 */
package com.teldeto.btsnewsongsfakelove;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time. Broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the extras it was given;
 * FileDownloader.action.CANCEL stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.teldeto.btsnewsongsfakelove.FileDownloader.action.CANCEL";
	private static final String PREFIX = "com.teldeto.btsnewsongsfakelove.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.teldeto.btsnewsongsfakelove.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.teldeto.btsnewsongsfakelove.extra.TO_PATH";
	private static final String EXTRA_OVERWRITE = "com.teldeto.btsnewsongsfakelove.extra.OVERWRITE";
	private static final String EXTRA_ACCEPT_HEADER = "com.teldeto.btsnewsongsfakelove.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.teldeto.btsnewsongsfakelove.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.teldeto.btsnewsongsfakelove.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.teldeto.btsnewsongsfakelove.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.teldeto.btsnewsongsfakelove.extra.ERROR_MESSAGE";

	/**	URLs whose download is to stop; written on the main thread.	*/
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A cancel queued behind the download would come too late, so it is taken here.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onHandleIntent removes the URI once it acts on the cancel, whether before or during
			// the download; the set is synchronized because the two threads share it.
			cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
		}
		// The cancel intent is still queued and later reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		final File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
		// A cancel that arrived before this download began ends it here, without touching the
		// network.
		if (cancelledUris.remove(fromUri)) {
			send(intent, "CANCELLED");
			return;
		}
		if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
			send(intent, "DOWNLOADED");
			return;
		}
		send(intent, "DOWNLOADING");
		// Bytes go to the target path plus ".part", so a partly written file never sits at the
		// target path.
		final File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) connection.setRequestProperty("Accept", accept);
			final int status = connection.getResponseCode();
			// Any status other than 200, such as 206 or 404, becomes an IOException and so an
			// ERROR broadcast.
			if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status + " for " + fromUri);
			final String mimeType = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			// Only the media type before any parameters is compared: "text/html; charset=UTF-8" is
			// matched as "text/html".
			if (mimeType != null && unacceptable != null && unacceptable.contains(mimeType.split(";")[0].trim())) {
				throw new IOException("Unacceptable type " + mimeType + " for " + fromUri);
			}
			// This is -1 when the server sends no length; PROGRESS passes it on unchanged as
			// TOTAL_BYTES.
			final long total = connection.getContentLengthLong();
			long done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				final byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					// Checked between reads, so a cancel takes effect within one 16 KB buffer; the
					// partial file is closed and deleted before CANCELLED is sent.
					if (cancelledUris.remove(fromUri)) {
						out.close();
						part.delete();
						send(intent, "CANCELLED");
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					// A copy of the request carries the running byte count, so the original
					// intent's extras stay unchanged for the final broadcast.
					send(new Intent(intent).putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total), "PROGRESS");
				}
			}
			// The rename publishes the finished file; if it fails, the catch below deletes the
			// part and reports ERROR.
			if (!part.renameTo(target)) throw new IOException("Unable to write " + target);
			send(intent, "DOWNLOADED");
		} catch (IOException e) {
			// Also reached for a malformed URL, a refused type or a failed read; the exception
			// message goes out as ERROR_MESSAGE.
			part.delete();
			send(new Intent(intent).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()), "ERROR");
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private void send(final Intent request, final String result) {
		// The action is, for example, PREFIX + "PROGRESS". Only the request's extras are copied,
		// not its action.
		final Intent broadcast = new Intent(PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
