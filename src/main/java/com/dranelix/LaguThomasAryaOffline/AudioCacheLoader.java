package com.dranelix.LaguThomasAryaOffline;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: API contract only, to be filled in (issue 8).
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
