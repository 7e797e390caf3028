package com.dranelix.LaguThomasAryaOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME, in the app's files folder) into a new map, puts it with
 * AudioCacheService.putCacheMap and broadcasts LOADED; or FILE_NOT_FOUND, CANCELLED (the service was
 * destroyed while it read) or ERROR. Each broadcast carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set from the main thread when the service is destroyed, read on the worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Set before super.onDestroy so a read still running sees it when it ends; the read itself
		// is not stopped.
		cancelled = true;
		super.onDestroy();
	}

	/**
	 * Loads the file the intent names.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME");
		try {
			// A fresh map, so a failed or partial read never touches a map in use. With no delete
			// callback, files of entries dropped past the capacity are deleted without anyone
			// being told.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			map.load(this, filename);
			// Checked only after the whole file is read; a cancelled load's map is dropped.
			if (cancelled) {
				broadcast("com.dranelix.LaguThomasAryaOffline.AudioCacheLoader.broadcast.CANCELLED", intent);
			} else {
				// The map is in place before LOADED, so the receiver finds it with getCacheMap.
				AudioCacheService.putCacheMap(filename, map);
				broadcast("com.dranelix.LaguThomasAryaOffline.AudioCacheLoader.broadcast.LOADED", intent);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so it has to be caught before the general
			// case.
			broadcast("com.dranelix.LaguThomasAryaOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
		} catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException comes from a state name in the file that CacheState lacks.
			broadcast("com.dranelix.LaguThomasAryaOffline.AudioCacheLoader.broadcast.ERROR", intent);
		}
	}

	/**
	 * Sends the result with the request's FILENAME and MERGE_AND_DELETE.
	 */
	private void broadcast(String action, Intent request) {
		Intent intent = new Intent(action);
		// Receivers' filters must list CATEGORY_DEFAULT, since every category of an intent has to
		// be in a filter for it to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME", request.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME"));
		// MERGE_AND_DELETE is only passed through; it is false when the request lacked it.
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.MERGE_AND_DELETE", request.getBooleanExtra("com.dranelix.LaguThomasAryaOffline.extra.MERGE_AND_DELETE", false));
		broadcastManager.sendBroadcast(intent);
	}
}
