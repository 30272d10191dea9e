/*
 * Template for background metadata loads: subclasses implement load, and doInBackground turns its
 * result or exception into either data or a stored failure record. onPostExecute then runs on the
 * main thread and calls onLoaded with the data or onFailed with that record. FileTask is the
 * shared ending for file sources, reporting to a TrackMetadataReceiver with live false.
 */
package com.teldeto.btsnewsongsfakelove;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads a track's metadata in the background and reports it, on the main thread, for the track
 * in item. A cancelled task reports nothing.
 */
public abstract class MetadataLoadTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
	/**	Told of a file's tags, or of their absence.	*/
	interface TrackMetadataReceiver {
		void onMetadataPreComplete(AudioItem who, boolean live, boolean local);

		void onMetadataPostComplete(AudioItem who, TrackMetadata data);

		void onMetadataLoadFailed(AudioItem who, TrackMetadata data);
	}

	/**	The track the metadata is loaded for, handed back to the receiver.	*/
	AudioItem item;
	/**
	 * Set in doInBackground on the worker thread and read in onPostExecute, which AsyncTask runs
	 * after it.
	 */
	private TrackMetadata failure;

	/**	Loads the metadata; an exception, or a failure(...) result, reports a failure.	*/
	abstract TrackMetadata load(Params source) throws Exception;

	abstract void onLoaded(TrackMetadata data);

	abstract void onFailed(TrackMetadata data);

	/**
	 * doInBackground treats any non-zero errorCode as a failure, so a code of 0 would be taken as
	 * good data.
	 */
	static TrackMetadata failure(final int errorCode) {
		final TrackMetadata data = new TrackMetadata();
		data.errorCode = errorCode;
		return data;
	}

	@SafeVarargs
	@Override
	protected final TrackMetadata doInBackground(final Params... sources) {
		try {
			// Only the first param is used. A null result from load would throw on the next line
			// and be reported as ERROR_UNREACHABLE.
			final TrackMetadata data = load(sources[0]);
			if (data.errorCode == 0) return data;
			failure = data;
		} catch (Exception e) {
			e.printStackTrace();
			failure = failure(MetadataFetchTask.ERROR_UNREACHABLE);
		}
		// Returning null tells onPostExecute to report the stored failure instead of data.
		return null;
	}

	@Override
	protected final void onPostExecute(final TrackMetadata data) {
		if (data != null) {
			onLoaded(data);
		} else {
			onFailed(failure);
		}
	}

	/**	The tags the retriever read from its source.	*/
	static TrackMetadata readTags(final MediaMetadataRetriever retriever) throws IOException {
		try {
			final TrackMetadata data = new TrackMetadata();
			data.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			data.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			data.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			data.songTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			return data;
		} finally {
			// The retriever is released even when extraction throws, so it can't be reused after
			// this call.
			retriever.release();
		}
	}

	private static String tag(final MediaMetadataRetriever retriever, final int key) {
		final String value = retriever.extractMetadata(key);
		// Missing tags become empty strings, so receivers need no null checks.
		return (value != null ? value : "");
	}

	/**	Reports to a TrackMetadataReceiver: the file tasks' common end.	*/
	abstract static class FileTask<Params> extends MetadataLoadTask<Params> {
		private final TrackMetadataReceiver receiver;
		private final boolean local;

		FileTask(final TrackMetadataReceiver receiver, final boolean local) {
			this.receiver = receiver;
			this.local = local;
		}

		@Override
		void onLoaded(final TrackMetadata data) {
			receiver.onMetadataPreComplete(item, false, local);
			receiver.onMetadataPostComplete(item, data);
		}

		@Override
		void onFailed(final TrackMetadata data) {
			receiver.onMetadataLoadFailed(item, data);
		}
	}
}
