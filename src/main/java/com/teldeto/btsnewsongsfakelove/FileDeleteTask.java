/*
 * AsyncTask that deletes each given path on a worker thread. It then tells the listener, on the
 * main thread, whether every delete succeeded.
 */
package com.teldeto.btsnewsongsfakelove;

import android.os.AsyncTask;

import java.io.File;

/**	Deletes files in the background and reports, on the main thread, whether all of them went.	*/
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteResultListener {
		void onDeleteFinished(boolean success);
	}

	private final DeleteResultListener listener;

	FileDeleteTask(final DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean success = true;
		for (String path : paths) {
			// &= still tries the remaining paths after a failure; any false delete, such as one
			// for a missing file, makes the whole result false.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		if (listener != null) listener.onDeleteFinished(success);
	}
}
