/*
 * Keeps an audio download cache for the app as an Android service. It holds the current
 * AudioCacheMap in cache and starts FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater by intent. It listens for their local broadcasts, updates item states and
 * rebroadcasts the outcomes to the rest of the app. Maps reach the loader and saver through a
 * static registry keyed by cache filename, and loadingFilename and savingFilename stop a repeat
 * start for the file already in flight. Status changes stamp lastChangeTime, and a save starts on
 * destroy or when the foreground count of running downloads drops to zero.
 */
package com.dranelix.LaguThomasAryaOffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.dranelix.LaguThomasAryaOffline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AdSlot {

	/**
	 * Registry of cache maps by filename, shared by every instance of the service and created on
	 * the first put. A ConcurrentHashMap lets reads and writes from different threads go without
	 * locking.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;

	/**
	 * Assigned in onCreate, so every broadcast helper and receiver below relies on onCreate having
	 * run. Local broadcasts reach only receivers registered in this app's process.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Millisecond time of the last status change or merge. hasUnsavedChanges compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;

	/**
	 * Moved forward only when the saver reports SAVED. A cancelled or failed save leaves it
	 * unchanged, so the changes still count as unsaved.
	 */
	private long lastSaveTime;

	/**
	 * Name of the file the map in cache belongs to. loadCache sets it, and SAVE_CACHE and
	 * LOAD_CACHE fall back to it. It is also stamped on each download intent so downloader events
	 * can be matched to this cache.
	 */
	String currentFilename = "";

	/**
	 * Name whose load is in flight, or "" when none is. startLoader skips a repeat of this name,
	 * and plain loader results for other names are ignored.
	 */
	private String loadingFilename;

	/**
	 * Name whose save is in flight, or "" when none is. startSaver drops a repeat of this name,
	 * and saver results for other names are ignored.
	 */
	private String savingFilename;

	/**
	 * URIs with a download this service queued or saw reported DOWNLOADING. The set is null rather
	 * than empty, so each use checks for null or goes through isPending.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Load to run once the current save ends. The saver receiver starts it on SAVED, CANCELLED or
	 * ERROR and then clears it.
	 */
	private String pendingLoadFilename = "";

	private NotificationManager notificationManager;

	/**
	 * Built once and reused, so progress updates change only the text and the bar of the same
	 * notification.
	 */
	private NotificationCompat.Builder notificationBuilder;


	/**
	 * Count of startForegroundNotification calls not yet matched by a terminal download event.
	 * Example: two queued downloads give 2. The first DOWNLOADED gives 1 and the notification
	 * stays. The second gives 0, which saves if changed and calls stopForeground(true), removing
	 * the notification.
	 */
	private int foregroundCount;


	/**
	 * Size argument given to each AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}


	/**
	 * Each call reuses the same notification id, so concurrent downloads share one notification,
	 * while the counter records how many must end before the service leaves the foreground.
	 */
	private void startForegroundNotification(Notification notification) {
		this.foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A non-null map is stored under filename and a null map removes the entry. Null or empty
	 * names are ignored, and the registry is not created for them.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if(filename!=null && filename.length()>0) {
			if(cacheMaps==null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if(cacheMaps!=null) {
				if(cacheMap!=null) {
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Reads the flag that markNotFound writes. The filename must be non-null. An empty name gives
	 * false without touching preferences.
	 */
	static boolean wasNotFound(Context context, String filename) {
		boolean not_found = false;
		if(filename.length()>0) {
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(settings!=null) {
				not_found = settings.getBoolean("notfound_"+filename, false);
			}
		}
		return not_found;
	}

	/**
	 * Handles AudioCacheLoader results. LOADED with MERGE_AND_DELETE folds another cache file into
	 * the current map. A plain LOADED for currentFilename installs the loaded map. Other plain
	 * results count only when they match loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.dranelix.LaguThomasAryaOffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME");
				if(filename!=null && filename.length()>0) {
					if(intent.getBooleanExtra("com.dranelix.LaguThomasAryaOffline.extra.MERGE_AND_DELETE", false)) {
						// merge the loaded cache into the current one and delete its file
						boolean merged = false;
						// Merging the current file into itself is skipped. The loaded map must
						// already be in the registry, or nothing changes and no LOADED is sent.
						if (!filename.equals(currentFilename)) {
							AudioCacheMap newCacheMap = getCacheMap(filename);
							if (newCacheMap != null) {
								merged = true;
								newCacheMap.deleteCallback = deleteCallback;
								newCacheMap.statusListener = statusListener;
								// merge is called on the loaded map with the current one as its
								// argument. The loaded map then replaces the current map and is
								// registered under currentFilename, not under the merged file's
								// name.
								if(newCacheMap!=cache && cache!=null) newCacheMap.merge(cache);
								cache = newCacheMap;
								putCacheMap(currentFilename, cache);
								// The merged file is deleted in the background with the result
								// ignored, flagged as not found and removed from the registry, so
								// its entries now exist only under currentFilename.
								File oldFile = getFileStreamPath(filename);
								final String oldFilename = oldFile.getAbsolutePath();
				        		if(oldFile.exists()) {
				            		AsyncDeleter deleter = new AsyncDeleter(new AsyncDeleter.DeleteListener() {
				        				@Override
				        				public void onDoneDeleting(boolean deleted) {
				        				}
				        			});
				        			deleter.execute(oldFilename);
				        		}
				        		AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if(cacheMaps!=null) {
									cacheMaps.remove(filename);
								}
							}
						}
						if(merged) {
							// Stamping the change time makes hasUnsavedChanges true, so the next
							// saveIfChanged writes the merged map out. The LOADED broadcast
							// carries the merged file's name.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if(filename.equals(currentFilename)) {
						// With use_existing true, loadCache takes the map now in the registry and
						// merges the map held so far into it, so states set while the load ran are
						// kept.
						loadCache(filename, true);
						if(filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					} else if(filename.equals(loadingFilename)) {
						loadingFilename = "";
					}
				}
			} else if("com.dranelix.LaguThomasAryaOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME");

				// A cancel for any name other than the load in flight is dropped silently.
				if(filename!=null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if("com.dranelix.LaguThomasAryaOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME");
				// For a merge, a missing file is only recorded so wasNotFound reports it later,
				// and no error is broadcast.
				if(intent.getBooleanExtra("com.dranelix.LaguThomasAryaOffline.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				} else if(filename!=null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if("com.dranelix.LaguThomasAryaOffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME");
				// Merge failures stay silent. Only the plain load in flight reports an error.
				if(!intent.getBooleanExtra("com.dranelix.LaguThomasAryaOffline.extra.MERGE_AND_DELETE", false) && filename!=null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * A repeat request for the file already being saved is dropped, not queued. The intent carries
	 * only the filename, so the map is registered under that name first. The saver starts as a
	 * foreground service so it can run when the app is in the background on Android O and later.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if(filename!=null && filename.length()>0 && cacheMap!=null && !filename.equals(savingFilename)) {
			Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			putCacheMap(filename, cacheMap);
			saveIntent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME", filename);
			savingFilename = filename;
			android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
		}
	}

	/**
	 * Returns null for a null or empty name, before any map was registered, or when the name has
	 * no entry.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if(filename!=null && filename.length()>0 && cacheMaps!=null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * apply writes to disk asynchronously, but SharedPreferences updates its in-memory copy at
	 * once, so a later wasNotFound in this process already sees true.
	 */
	private static void markNotFound(Context context, String filename) {
		if(filename!=null && filename.length()>0) {
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(settings!=null) {
				SharedPreferences.Editor editor = settings.edit();
				if(editor!=null) {
					editor.putBoolean("notfound_"+filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results for savingFilename only. Each outcome frees the save slot
	 * and then starts any pending load, so a queued load waits until the running save has ended.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.dranelix.LaguThomasAryaOffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME");
				if(filename!=null && filename.equals(savingFilename)) {
					// Only a successful save moves lastSaveTime forward.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";
					if(pendingLoadFilename!=null && pendingLoadFilename.length()>0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			} else if("com.dranelix.LaguThomasAryaOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME");
				if(filename!=null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if(pendingLoadFilename!=null && pendingLoadFilename.length()>0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			} else if("com.dranelix.LaguThomasAryaOffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME");
				if(filename!=null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if(pendingLoadFilename!=null && pendingLoadFilename.length()>0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;


	/**
	 * Saves the current map under currentFilename, and only when a status changed after the last
	 * successful save.
	 */
	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Tells listeners that the URI already has its file at to_path and that no download was
	 * started.
	 */
	private void broadcastAlreadyInCache(String from_uri, String to_path) {
		Intent intent = new Intent();
		intent.setAction("com.dranelix.LaguThomasAryaOffline.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI", from_uri);
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.TO_PATH", to_path);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent when the downloader reports DOWNLOADING for a URI this cache accepts.
	 */
	private void broadcastDownloading(String from_uri, String to_path) {
		Intent intent = new Intent();
		intent.setAction("com.dranelix.LaguThomasAryaOffline.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI", from_uri);
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.TO_PATH", to_path);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dranelix.LaguThomasAryaOffline.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both times start at 0, so a fresh service reports nothing unsaved until the first status
	 * change. Example: change at 5000 and save at 4000 gives true. A save at 6000 gives false.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime>lastSaveTime;
	}

	/**
	 * The channel id "audio_cache" matches the channel that onCreate creates on Android O and
	 * later. setOnlyAlertOnce keeps repeated progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder==null) {
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}


	/**
	 * A set holds a URI once even when it is added twice, once by downloadItem and again on
	 * DOWNLOADING, so a single removal clears it.
	 */
	private void addPendingDownload(String uri) {
		if(pendingDownloads==null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(uri);
	}

	/**
	 * Handles AudioCacheUpdater results. FileDownloaderReceiver starts the updater when a finished
	 * download belongs to a cache file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.dranelix.LaguThomasAryaOffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

	            String uri = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.KEY");
	            if(uri!=null && uri.length()>0) {
	                String path = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.PATH");
	                // Autoplay is honoured here as well. A PendingIntent that was cancelled is
	                // ignored.
	                if (intent.getBooleanExtra("com.dranelix.LaguThomasAryaOffline.extra.AUTOPLAY", false)) {
	                    PendingIntent autoplayIntent =
	                            (PendingIntent) intent.getParcelableExtra("com.dranelix.LaguThomasAryaOffline.extra.AUTOPLAY_INTENT");
	                    if (autoplayIntent != null) {
	                        try {
	                            autoplayIntent.send();
	                        } catch (PendingIntent.CanceledException x) {
	                        }
	                    }
	                }
	                // Only a pending URI ends a foreground start. For other URIs DOWNLOADED is
	                // rebroadcast with no change to the count.
	                if (isPending(uri)) {

	                    // isPending has already shown the set to be non-null.
	                    pendingDownloads.remove(uri);
	                    if(pendingDownloads!=null && pendingDownloads.isEmpty()) {
	                        pendingDownloads = null;
	                    }

	                    broadcastDownloaded(uri, path);

	                    // The clamp keeps the count from going below zero. URIs can become pending
	                    // through DOWNLOADING events that never raised it, and such URIs still
	                    // reach this decrement.
	                    foregroundCount--;
	                    if (foregroundCount <= 0) {
	                        foregroundCount = 0;
	                        saveIfChanged();
	                        stopForeground(true);
	                    }
	                } else {
	                    broadcastDownloaded(uri, path);
	                }
	            }

			} else if("com.dranelix.LaguThomasAryaOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.KEY");
	            if(uri!=null && uri.length()>0 && isPending(uri)) {

	                pendingDownloads.remove(uri);
	                if(pendingDownloads!=null && pendingDownloads.isEmpty()) {
	                    pendingDownloads = null;
	                }

	                foregroundCount--;
	                if (foregroundCount <= 0) {
	                    foregroundCount = 0;
	                    saveIfChanged();
	                    stopForeground(true);
	                }
				}
			} else if("com.dranelix.LaguThomasAryaOffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.KEY");
	            if(uri!=null && uri.length()>0 && isPending(uri)) {
	
	                pendingDownloads.remove(uri);
	                if(pendingDownloads!=null && pendingDownloads.isEmpty()) {
	                    pendingDownloads = null;
	                }

	                foregroundCount--;
	                if (foregroundCount <= 0) {
	                    foregroundCount = 0;
	                    saveIfChanged();
	                    stopForeground(true);
	                }
	            }
			}
		}
	}

	/**
	 * Handles downloader events. performUpdate is true when the event is for the current cache
	 * file. Otherwise the event is applied only if the current cache already holds the URI; a
	 * cancel or error for a URI this service queued still ends its foreground start.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
                final String filename = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.AUDIO_CACHE_FILENAME");
                // A missing AUDIO_CACHE_FILENAME extra makes this false, so such events depend
                // only on cache.contains(uri), and for a cancel or error on isPending(uri).
                boolean performUpdate = filename!=null && filename.equals(currentFilename);
            // DOWNLOADING marks the state and makes the URI pending but does not raise
            // foregroundCount. downloadItem already did that for downloads it started.
            if("com.dranelix.LaguThomasAryaOffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI");
                if(uri!=null && uri.length()>0 && (performUpdate || cache.contains(uri))) {
                    String path = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.TO_PATH");
                    cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(uri);
                    broadcastDownloading(uri, path);
                }

			}

            // Both branches below can run. When the event names another cache file that the
            // current map also holds, the current map is updated and the event is also forwarded
            // to AudioCacheUpdater for its own file.
            if("com.dranelix.LaguThomasAryaOffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI");
                if(uri!=null && uri.length()>0) {
                    if(performUpdate || cache.contains(uri)) {
                        String path = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.TO_PATH");
                        cache.setDownloaded(uri, true);
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.dranelix.LaguThomasAryaOffline.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent =
									(PendingIntent) intent.getParcelableExtra("com.dranelix.LaguThomasAryaOffline.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException x) {
								}
							}
						}

						// Read before the removal below, which would turn isPending(uri) false.
						boolean isPending = performUpdate || isPending(uri);
                        if(pendingDownloads!=null) {
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);

                        if (isPending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if(!performUpdate) {
                        String to_path = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.TO_PATH");
                        if(filename!=null && filename.length()>0 && uri!=null && uri.length()>0 && to_path!=null && to_path.length()>0) {
                            // The updater gets all of the downloader's extras plus the cache
                            // filename, KEY and PATH. KEY and PATH are the names the updater
                            // receiver reads from its results.
                            Intent updaterIntent = new Intent("com.dranelix.LaguThomasAryaOffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.KEY", uri);
                            updaterIntent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.PATH", to_path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
			}

			if("com.dranelix.LaguThomasAryaOffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI");
				if(uri!=null && uri.length()>0 && (performUpdate || cache.contains(uri))) {

					// Missing extras default to 0, which gives an empty bar.
					long progressBytes = intent.getLongExtra("com.dranelix.LaguThomasAryaOffline.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.dranelix.LaguThomasAryaOffline.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.TO_PATH");
					// get filename
					String text = "";
					if(toPath!=null) {
						int pos = toPath.lastIndexOf('/');
						if(pos<0) pos = toPath.lastIndexOf('\\');
						if(pos>=0) {
							text = toPath.substring(pos+1);
						} else {
							text = toPath;
						}
					}

					Notification notification = getNotificationBuilder()
							.setContentText(text)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();

					// Same id as startForeground, so the foreground notification is updated in
					// place rather than a second one being added.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

            if("com.dranelix.LaguThomasAryaOffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI");
                // A URI that is only pending is accepted too, so a cancel for a download whose
                // cache file is no longer current still ends its foreground start. The state is
                // set only where the current map applies.
                if(uri!=null && uri.length() > 0 && (performUpdate || cache.contains(uri) || isPending(uri))) {
                    if(performUpdate || cache.contains(uri)) cache.setState(uri, CacheItem.CacheState.CANCELLED);

					boolean isPending = performUpdate || isPending(uri);
                    if(isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
					if(isPending) {
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if("com.dranelix.LaguThomasAryaOffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI");
                if(uri!=null && uri.length()>0 && (performUpdate || cache.contains(uri) || isPending(uri))) {
                    if(performUpdate || cache.contains(uri)) cache.setState(uri, CacheItem.CacheState.ERROR);
                    
                    // A downloader message goes out in the FILE extra with no ERROR_MESSAGE.
                    // Without a message a generic error with an empty FILE is sent.
                    String msg = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.ERROR_MESSAGE");
                    if(msg!=null && msg.length()>0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.dranelix.LaguThomasAryaOffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FILE", msg);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

					boolean isPending = performUpdate || isPending(uri);
                    if(isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

					if(isPending) {
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Saves the current map under the given name, which need not be currentFilename.
	 */
	final void startSave(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * This and the setters below do nothing when cache is null, as it is after onDestroy.
	 */
	public final void setItemSize(String uri, int size) {
		if(cache!=null) {
			cache.setDownloadsize(uri, size);
		}
	}

	public final void setItemSizeAndStatus(String uri, int size, CacheState state) {
		if (cache != null) {
			cache.setDownloadsizeAndState(uri, size, state);
		}
	}

	public final void setItemStatus(String uri, CacheState state) {
		if (cache != null) {
			cache.setState(uri, state);
		}
	}

	final void broadcastDownloaded(String uri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.dranelix.LaguThomasAryaOffline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI", uri);
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.TO_PATH", toPath);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Rebroadcasts deletions reported by a map. Success goes out as DELETED with the filename
	 * argument as FROM_URI and key as TO_PATH. Failure goes out as an error message naming the
	 * key.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {

		@Override
		public void onDeleted(final String filename, final String key, boolean ok) {
			if (ok) {
				broadcastDeleted(filename, key);
			} else {
				broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, key));
			}
		}
	};

	/**
	 * Gives the service a map before any load. onCreate attaches statusListener to it.
	 */
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

	/**
	 * Makes filename the current cache. With no registered map, a fresh empty map is installed and
	 * registered at once and the loader is started, so callers see an empty cache until LOADED
	 * arrives. With use_existing, the current entries are merged into the registered map before it
	 * takes over. Either way currentFilename becomes filename.
	 */
	final void loadCache(String filename, boolean use_existing) {
		AudioCacheMap newCache = getCacheMap(filename);
		if(newCache==null) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			cache.statusListener = statusListener;
			putCacheMap(filename, cache);
			startLoader(filename);
		} else {
			newCache.deleteCallback = deleteCallback;
			newCache.statusListener = statusListener;
			if (use_existing && cache != null && newCache != cache) {
				newCache.merge(cache);
			}
			cache = newCache;
		}
		currentFilename = filename;
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or newly
	 * started. Returns false for a null or empty URI, after onDestroy, or when caching is
	 * disabled. A cached entry whose file has gone is downloaded again.
	 */
	public final boolean downloadItem(String uri, boolean overwrite, boolean playAfterDownload, PendingIntent autoplayIntent) {
		if (isPending(uri)) {
			return true;
		}
		if (cache != null && uri != null && uri.length() > 0) {
			if (!overwrite && cache.isCached(uri)) {
				String path = cache.getCachedPath(uri);
				File exists = new File(path);
				if (exists.exists()) {
					cache.setState(uri, CacheState.READY);
					broadcastAlreadyInCache(uri, path);
					return true;
				}
			}
			if (CacheSettings.isEnabled()) {
				// Only a download that is started goes to the foreground, as only it ends in an
				// event that takes it out again.
				Notification notification = getNotificationBuilder().setContentText("").build();
				startForegroundNotification(notification);
				cache.setState(uri, CacheState.QUEUED);
				(new File(cache.getCachePath())).mkdirs();
				String path = cache.generatePath(uri);
				cache.setPath(uri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI", uri);
				intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.TO_PATH", cache.getCachedPath(uri));
				intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.AUTOPLAY", playAfterDownload);
				// FileDownloaderReceiver compares this extra with currentFilename to set
				// performUpdate for this download's events.
				intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.OVERWRITE", false);
				{
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					// HTML responses are listed as unacceptable to the downloader.
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.dranelix.LaguThomasAryaOffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				}

				startService(intent);
				// The URI becomes pending only after the start request, which pairs it with the
				// foreground start made above.
				addPendingDownload(uri);
				return true;
			}
		}
		return false;
	}

	public final String getCachePath() {
		if(cache!=null) {
			return cache.getCachePath();
		}
		return "";
	}

	/**
	 * Ignores a null or empty name and the name already loading. Otherwise it records the name as
	 * loading and clears a matching pending load, so the saver receiver will not start it a second
	 * time.
	 */
	final void startLoader(final String filename) {
		if(filename!=null && filename.length()>0 && !filename.equals(this.loadingFilename)) {
			Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadIntent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME", filename);
			this.loadingFilename = filename;
			startService(loadIntent);
			if(filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
		}
	}

	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.dranelix.LaguThomasAryaOffline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI", uri);
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(intent);
	}

	public final void setItemDownloaded(String uri, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(uri, downloaded);
		}
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.dranelix.LaguThomasAryaOffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FILE", "");

		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.dranelix.LaguThomasAryaOffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FILE", file);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Null-safe for both the set and the URI, so callers can ask before any download exists.
	 */
	final boolean isPending(String uri) {
		return pendingDownloads!=null && uri!=null && pendingDownloads.contains(uri);
	}

	public final boolean queueDownload(String uri) {
		return downloadItem(uri, false, false, null);
	}

	/**
	 * Returns true for any cached URI while caching is enabled, even when the path is empty or the
	 * delete later fails. The outcome arrives as a DELETED or error broadcast. A file that is
	 * already gone is marked not downloaded at once, with no broadcast.
	 */
	public final boolean deleteItem(final String uri) {
		if (cache != null && uri != null && uri.length() > 0 && CacheSettings.isEnabled()) {
			if (cache.isCached(uri)) {

				final String path = cache.getCachedPath(uri);

				if(path!=null && path.length()>0) {
					File file = new File(path);
					if(file.exists()) {
						// The map is held here, as the service may be destroyed before the delete ends.
						final AudioCacheMap map = cache;
						AsyncDeleter deleter = new AsyncDeleter(new AsyncDeleter.DeleteListener() {
							@Override
							public void onDoneDeleting(boolean deleted) {
								if(deleted) {
									map.setDownloaded(uri, false);
									map.setState(uri, CacheItem.CacheState.READY);
									broadcastDeleted(uri, path);
								} else {
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						deleter.execute(path);
					} else {
						cache.setDownloaded(uri, false);
						cache.setState(uri, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	public final CacheItem getItem(String uri) {
		if (cache != null) {
			return cache.getItem(uri);
		}
		return CacheItem.empty();
	}

	/**
	 * Uses cache.contains, the same test the downloader receiver applies to foreign events.
	 */
	public final boolean isDownloaded(String uri) {
		if (cache != null) {
			return cache.contains(uri);
		}
		return false;
	}

	public final boolean isCached(String uri) {
		if(cache!=null) {
			return cache.isCached(uri);
		}
		return false;
	}

	public final String getCachedPath(String uri) {
		if(cache!=null) {
			return cache.getCachedPath(uri);
		}
		return "";
	}

	public final String getFilePath(String uri) {
		if(cache!=null) {
			return cache.getPath(uri);
		}
		return "";
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dranelix.LaguThomasAryaOffline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dranelix.LaguThomasAryaOffline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private StatusListener listener;

	/**
	 * Attached to each map installed as current. Each change stamps lastChangeTime so
	 * hasUnsavedChanges turns true, broadcasts STATUS_CHANGE with the state name and URI, and
	 * forwards to listener when one is set.
	 */
	private StatusListener statusListener = new AdSlot.StatusListener() {
		@Override
		public void onStatusChanged(String uri, CacheState state) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.dranelix.LaguThomasAryaOffline.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.STATUS", state.name());
			intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FILE", uri);

			AudioCacheService.this.broadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(uri, state);
			}
		}
	};

	@Override
    public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
    public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, not onBind, when clients bind again after
		// all of them had unbound.
		return true;
    }

	@Override
    public void onCreate() {
		super.onCreate();

		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel must exist on Android O and later before "audio_cache" notifications can
		// show. It uses low importance, is hidden on the lock screen and has no badge, lights or
		// vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			this.notificationManager.createNotificationChannel(notificationChannel);
		}
		// Replaces a null map or the shared AudioCacheMap.EMPTY with a fresh map before the
		// listener is attached.
		if(cache==null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		cache.statusListener = statusListener;

		// Each receiver is registered once. onDestroy nulls these fields, so the checks pair with
		// it.
		if(downloaderReceiver==null) {
			IntentFilter batchFilter = new IntentFilter("com.dranelix.LaguThomasAryaOffline.FileDownloader.broadcast.DOWNLOADED");
			batchFilter.addAction("com.dranelix.LaguThomasAryaOffline.FileDownloader.broadcast.DOWNLOADING");
			batchFilter.addAction("com.dranelix.LaguThomasAryaOffline.FileDownloader.broadcast.PROGRESS");
			batchFilter.addAction("com.dranelix.LaguThomasAryaOffline.FileDownloader.broadcast.CANCELLED");
			batchFilter.addAction("com.dranelix.LaguThomasAryaOffline.FileDownloader.broadcast.ERROR");
			batchFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			this.broadcastManager.registerReceiver(this.downloaderReceiver, batchFilter);
		}
		
		if(saverReceiver==null) {
			IntentFilter batchFilter = new IntentFilter("com.dranelix.LaguThomasAryaOffline.AudioCacheSaver.broadcast.SAVED");
			batchFilter.addAction("com.dranelix.LaguThomasAryaOffline.AudioCacheSaver.broadcast.CANCELLED");
			batchFilter.addAction("com.dranelix.LaguThomasAryaOffline.AudioCacheSaver.broadcast.ERROR");
			batchFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			this.broadcastManager.registerReceiver(this.saverReceiver, batchFilter);
			this.savingFilename = "";
		}

		if(loaderReceiver==null) {
			IntentFilter loaderFilter = new IntentFilter("com.dranelix.LaguThomasAryaOffline.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.dranelix.LaguThomasAryaOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.dranelix.LaguThomasAryaOffline.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.dranelix.LaguThomasAryaOffline.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
			this.loadingFilename = "";
		}

		if(updaterReceiver==null) {
			IntentFilter filter = new IntentFilter("com.dranelix.LaguThomasAryaOffline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.dranelix.LaguThomasAryaOffline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.dranelix.LaguThomasAryaOffline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
		}
    }

	@Override
	public void onDestroy() {
		// Receivers are unregistered first so no result arrives during teardown. saveIfChanged
		// then runs while cache is still set, and only afterwards is the map detached from this
		// service's callbacks and released.
		if(downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			this.broadcastManager.unregisterReceiver(saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}
		if(loaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		if(updaterReceiver != null) {
			this.broadcastManager.unregisterReceiver(updaterReceiver);
			this.updaterReceiver = null;
		}
		saveIfChanged();
		if(cache!=null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action. START and SET_ITEM only start the service. START_NOT_STICKY
		// keeps the system from recreating the service after killing it.
		final String action = intent.getAction();
		if(action.equals("com.dranelix.LaguThomasAryaOffline.AudioCache.action.START")) {

		} else if(action.equals("com.dranelix.LaguThomasAryaOffline.AudioCache.action.SAVE_CACHE")) {

			String filename = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME");
			// An empty name falls back to currentFilename. When both are empty, startSaver drops
			// the request.
			if(filename==null || filename.length()==0) {
				if(currentFilename!=null && currentFilename.length()>0) {
					filename = currentFilename;
				}
			}
			// With ONLY_IF_CHANGED a save runs only when hasUnsavedChanges. Without it the save
			// always starts.
			if(!intent.getBooleanExtra("com.dranelix.LaguThomasAryaOffline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				startSave(filename);
			}
		} else if(action.equals("com.dranelix.LaguThomasAryaOffline.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME");
			// Same fallback as for saving. startLoader drops a null or empty name.
			if(filename==null || filename.length()==0) {
				if(currentFilename!=null && currentFilename.length()>0) {
					filename = currentFilename;
				}
			}
			startLoader(filename);
		} else if(action.equals("com.dranelix.LaguThomasAryaOffline.AudioCache.action.SET_ITEM")) {
		} else if(action.equals("com.dranelix.LaguThomasAryaOffline.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.dranelix.LaguThomasAryaOffline.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.dranelix.LaguThomasAryaOffline.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent =
					(PendingIntent) intent.getParcelableExtra("com.dranelix.LaguThomasAryaOffline.extra.AUTOPLAY_INTENT");

			downloadItem(uri, overwrite, autoplay, autoplayIntent);
		} else if(action.equals("com.dranelix.LaguThomasAryaOffline.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI");
			deleteItem(uri);
		}

		return START_NOT_STICKY;
	}

	@Override
    public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
    }
}
