package com.dranelix.LaguThomasAryaOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache file other than the service's current one: SET_DOWNLOADED marks KEY
 * as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves that file, then broadcasts
 * SAVED; or CANCELLED (the service was destroyed first) or ERROR. Each broadcast carries the extras it
 * was given, KEY and PATH among them. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set from the main thread when the service is destroyed, read on the worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Goes to the foreground, as a service started with startForegroundService must.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Shares the "audio_cache" channel with the saver but uses its own notification id.
		AudioCacheSaver.goForeground(this, R.id.audio_cache_updater_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	/**
	 * Records the download and saves the cache file.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Other actions are ignored and broadcast nothing.
		if ("com.dranelix.LaguThomasAryaOffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			String filename = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.KEY");
			String path = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.PATH");
			// Checked once, before any work; an update already under way is not stopped.
			if (cancelled) {
				broadcast("com.dranelix.LaguThomasAryaOffline.AudioCacheUpdater.broadcast.CANCELLED", intent);
				return;
			}
			try {
				// The map held in memory for that file, if any, is the one changed, so memory and
				// file agree.
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				// With no map in memory, the file is loaded if it exists; otherwise the map starts
				// empty and the save below creates the file.
				if (map == null) {
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
					// getFileStreamPath names the file openFileInput opens, so a missing file is
					// not an error here.
					if (getFileStreamPath(filename).exists()) {
						map.load(this, filename);
					}
				}
				// The map keeps paths relative to the cache folder.
				String folder = map.getCachePath() + File.separator;
				// Example: a path of the cache folder plus "/ab.mp3" is stored as "ab.mp3". A path
				// outside the folder is stored as given.
				map.setPath(key, path.startsWith(folder) ? path.substring(folder.length()) : path);
				map.setDownloaded(key, true);
				// The path and flag are set before the state, so a listener told of DOWNLOADED
				// already sees them.
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				// The file is saved even when the map is the service's, so the file and memory
				// agree.
				map.save(this, filename);
				broadcast("com.dranelix.LaguThomasAryaOffline.AudioCacheUpdater.broadcast.SAVED", intent);
			} catch (IOException | IllegalArgumentException e) {
				broadcast("com.dranelix.LaguThomasAryaOffline.AudioCacheUpdater.broadcast.ERROR", intent);
			}
		}
	}

	/**
	 * Sends the result with the extras of the request.
	 */
	private void broadcast(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is echoed, so receivers can match the reply to it by KEY and
		// PATH.
		intent.putExtras(request.getExtras());
		broadcastManager.sendBroadcast(intent);
	}
}
