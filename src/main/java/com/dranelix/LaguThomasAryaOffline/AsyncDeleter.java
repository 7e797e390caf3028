package com.dranelix.LaguThomasAryaOffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener, on the main thread, whether all were deleted.
 */
public class AsyncDeleter extends AsyncTask<String, Void, Boolean> {

	/**
	 * Told when the deleting is done.
	 */
	public interface DeleteListener {
		/**
		 * @param deleted Whether every file was deleted.
		 */
		void onDoneDeleting(boolean deleted);
	}

	private final DeleteListener listener;

	/**
	 * @param listener Told when the deleting is done.
	 */
	public AsyncDeleter(DeleteListener listener) {
		this.listener = listener;
	}

	/**
	 * Deletes each path.
	 */
	@Override
	protected Boolean doInBackground(String... paths) {
		// With no paths the result is true.
		boolean deleted = true;
		for (String path : paths) {
			// &= does not short-circuit, so every path is tried even after a failure. One failed
			// or missing file makes the result false.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	/**
	 * Tells the listener.
	 */
	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onDoneDeleting(deleted);
	}
}
