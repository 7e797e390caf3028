package com.dranelix.LaguThomasAryaOffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCacheMap holds under FILENAME to that file in the app's
 * files folder and broadcasts SAVED; or CANCELLED (the service was destroyed first) or ERROR. Each
 * broadcast carries FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set from the main thread when the service is destroyed, read on the worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Goes to the foreground before the work is queued, as a service started with
		// startForegroundService has to promptly.
		goForeground(this, R.id.audio_cache_saver_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A service started with startForegroundService must go to the foreground (SDK 26 on); the
	 * notification goes when the service ends. The updater, started the same way, uses it too.
	 */
	static void goForeground(Service service, int notificationId) {
		// Below SDK 26 nothing is shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On SDK 26 and later the "audio_cache" channel has to exist already for this
			// notification.
			service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
					.setContentTitle(service.getString(R.string.app_name))
					.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.build());
		}
	}

	@Override
	public void onDestroy() {
		// Set before super.onDestroy; only a save not yet started is skipped.
		cancelled = true;
		super.onDestroy();
	}

	/**
	 * Saves the map the intent names.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME");
		// The map is saved as it stands when this runs, not when the request was made; later
		// changes need another save.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// Checked before writing; a save already under way is not stopped.
		if (cancelled) {
			broadcast("com.dranelix.LaguThomasAryaOffline.AudioCacheSaver.broadcast.CANCELLED", filename);
		} else if (map == null) {
			// null means no map is held under this name.
			broadcast("com.dranelix.LaguThomasAryaOffline.AudioCacheSaver.broadcast.ERROR", filename);
		} else {
			try {
				// save copies the entries first, so other threads can keep changing the map while
				// the file is written.
				map.save(this, filename);
				broadcast("com.dranelix.LaguThomasAryaOffline.AudioCacheSaver.broadcast.SAVED", filename);
			} catch (IOException e) {
				broadcast("com.dranelix.LaguThomasAryaOffline.AudioCacheSaver.broadcast.ERROR", filename);
			}
		}
	}

	/**
	 * Sends the result with FILENAME.
	 */
	private void broadcast(String action, String filename) {
		Intent intent = new Intent(action);
		// Receivers' filters must list CATEGORY_DEFAULT for this intent to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
}
