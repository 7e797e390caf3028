package com.dranelix.LaguThomasAryaOffline;

import android.os.AsyncTask;

// SKELETON: API contract only, to be filled in (issue 8).
public class AsyncDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteListener {
		void onDoneDeleting(boolean deleted);
	}

	public AsyncDeleter(DeleteListener listener) {
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return false;
	}
}
