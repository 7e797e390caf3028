package com.dranelix.LaguThomasAryaOffline;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: API contract only, to be filled in (issue 8).
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
