package com.dranelix.LaguThomasAryaOffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, sending ACCEPT_HEADER and refusing a
 * response whose type is in UNACCEPTABLE_MIME_TYPES; an existing file is replaced only with OVERWRITE.
 * It broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each echoing the request's
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. The action CANCEL stops a
 * download of FROM_URI for the cache file AUDIO_CACHE_FILENAME requested no later than its TIMESTAMP,
 * whether it is queued or running.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.dranelix.LaguThomasAryaOffline.FileDownloader.action.CANCEL";

	private LocalBroadcastManager broadcastManager;

	/**
	 * The CANCEL intents seen so far. Added to on the main thread, read on the worker thread.
	 */
	private final List<Intent> cancelRequests = Collections.synchronizedList(new ArrayList<Intent>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A CANCEL is taken here, on the main thread: onHandleIntent handles one intent at a time, so a
	 * CANCEL queued behind a running download would only arrive after it ended. It is still queued,
	 * where onHandleIntent skips it, so the service stops once its queue is done.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequests.add(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Downloads the file the intent asks for.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// A download cancelled while queued sends CANCELLED without opening a connection.
		if (isCancelled(intent)) {
			broadcast("com.dranelix.LaguThomasAryaOffline.FileDownloader.broadcast.CANCELLED", intent);
			return;
		}
		File file = new File(intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.TO_PATH"));
		// This return comes before the try, so the existing file is never deleted.
		if (file.exists() && (!intent.getBooleanExtra("com.dranelix.LaguThomasAryaOffline.extra.OVERWRITE", false))) {
			broadcastError(intent, "File exists: " + file);
			return;
		}
		broadcast("com.dranelix.LaguThomasAryaOffline.FileDownloader.broadcast.DOWNLOADING", intent);

		HttpURLConnection connection = null;
		OutputStream out = null;
		boolean written = false;
		boolean done = false;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI")).openConnection();
			String accept = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Only 200 is accepted. Any other code sends ERROR before the file is opened, so a
			// file kept for OVERWRITE stays as it was.
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// The type without its parameters: "text/html; charset=utf-8" is text/html.
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dranelix.LaguThomasAryaOffline.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the response type is lowercased, so entries of the list match only when written
			// in lower case.
			if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				broadcastError(intent, "Unacceptable type: " + type);
				return;
			}
			// An unknown length is -1, which goes out as TOTAL_BYTES 0.
			long total = Math.max(connection.getContentLength(), 0);
			long progress = 0;
			long lastProgressTime = 0;
			InputStream in = connection.getInputStream();
			out = new FileOutputStream(file);
			// From here any failure or cancel deletes the file, even one that existed before the
			// OVERWRITE.
			written = true;
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				// Checked after each read and before writing, so a cancel stops within one
				// 8192-byte buffer and the bytes just read are dropped.
				if (isCancelled(intent)) {
					break;
				}
				out.write(buffer, 0, count);
				progress += count;
				// At most two progress broadcasts a second.
				long now = System.currentTimeMillis();
				// lastProgressTime starts at 0, so the first chunk always sends PROGRESS.
				if ((now - lastProgressTime) >= 500) {
					lastProgressTime = now;
					Intent progressIntent = result("com.dranelix.LaguThomasAryaOffline.FileDownloader.broadcast.PROGRESS", intent);
					progressIntent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.PROGRESS_BYTES", progress);
					progressIntent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.TOTAL_BYTES", total);
					broadcastManager.sendBroadcast(progressIntent);
				}
			}
			in.close();
			out.close();
			out = null;
			// A cancel seen in the loop leaves done false, so the finally block deletes the
			// partial file.
			if (isCancelled(intent)) {
				broadcast("com.dranelix.LaguThomasAryaOffline.FileDownloader.broadcast.CANCELLED", intent);
			} else {
				done = true;
				broadcast("com.dranelix.LaguThomasAryaOffline.FileDownloader.broadcast.DOWNLOADED", intent);
			}
		} catch (IOException e) {
			broadcastError(intent, e.toString());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			// A download that did not end leaves no part of the file behind.
			if (written && (!done)) {
				file.delete();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * @return Whether a CANCEL seen so far matches the download: same FROM_URI and AUDIO_CACHE_FILENAME,
	 *         and sent no earlier than the download was asked for.
	 */
	private boolean isCancelled(Intent request) {
		String uri = request.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI");
		String filename = request.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.AUDIO_CACHE_FILENAME");
		// A missing timestamp counts as 0 on both sides. Cancels are never removed: a CANCEL at
		// 1000 stops every request for the same uri and cache file whose TIMESTAMP is 1000 or
		// less, later ones too; a CANCEL at 999 does not stop a request at 1000.
		long time = request.getLongExtra("com.dranelix.LaguThomasAryaOffline.extra.TIMESTAMP", 0);
		// Iterating a synchronized list needs its lock, and add takes the same one.
		synchronized (cancelRequests) {
			for (Intent cancel : cancelRequests) {
				if (TextUtils.equals(uri, cancel.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI"))
						&& TextUtils.equals(filename, cancel.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.AUDIO_CACHE_FILENAME"))
						&& (cancel.getLongExtra("com.dranelix.LaguThomasAryaOffline.extra.TIMESTAMP", 0) >= time)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return A result broadcast that echoes the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY
	 *         and AUTOPLAY_INTENT.
	 */
	private Intent result(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI", request.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI"));
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.TO_PATH", request.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.TO_PATH"));
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.AUDIO_CACHE_FILENAME"));
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.AUTOPLAY", request.getBooleanExtra("com.dranelix.LaguThomasAryaOffline.extra.AUTOPLAY", false));
		Parcelable autoplayIntent = request.getParcelableExtra("com.dranelix.LaguThomasAryaOffline.extra.AUTOPLAY_INTENT");
		// AUTOPLAY_INTENT is copied only when the request carries one.
		if (autoplayIntent != null) {
			intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		return intent;
	}

	/**
	 * Sends a result broadcast.
	 */
	private void broadcast(String action, Intent request) {
		broadcastManager.sendBroadcast(result(action, request));
	}

	/**
	 * Sends ERROR with the message.
	 */
	private void broadcastError(Intent request, String message) {
		Intent intent = result("com.dranelix.LaguThomasAryaOffline.FileDownloader.broadcast.ERROR", request);
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}
}
