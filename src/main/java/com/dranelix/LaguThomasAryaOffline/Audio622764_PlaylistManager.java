/*
 * Runs playlist loading, expanding and saving as queued intents on the IntentService worker
 * thread, and reports each outcome through LocalBroadcastManager. Progress is kept as a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can query it
 * through readStatus and the isLoading, isSaving and isExpanding helpers. The static
 * currentPlaylist connects the actions: LOAD fills it, EXPAND builds a larger playlist from it and
 * replaces it, and SAVE writes it out. CANCEL is acted on in onStartCommand on the main thread
 * while the worker may be busy, which is why the fields that both threads touch are volatile.
 */
package com.dranelix.LaguThomasAryaOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622764_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ACTION_ERROR = "com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * These extra keys are private, so intents that carry them can only be built inside this
     * class, as createLoadIntent does.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Key in the PREFS_NAME preferences file under which the status enum name is stored.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String PREFIX = "com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.";
    public static final String PREFS_NAME = "com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager";
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent. It is never cleared, and stopSelf follows right after it is set.
     */
    private volatile boolean cancelled;
    /**
     * Holds the builder of the expand in progress, so that cancel and onDestroy can call cancel on
     * it from another thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Holds the file wrapper of the current load or save, so that a cancel can mark its state
     * CANCELLED.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * In-memory copy of the persisted status. broadcastError and the NOT_LOADED broadcast read it
     * for EXTRA_STATUS, and onDestroy uses it to avoid cutting off a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared across service instances and readable through getCurrentPlaylist.
     * EXPAND and SAVE take it as their input.
     */
    private static Playlist currentPlaylist = null;

    public Audio622764_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audio622764_PlaylistManager");
    }

    // Returns null when the stored playlist is missing, unreadable, cancelled or older than maxAgeMillis.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A fresh wrapper is made for each load and published in the field before load runs, so a
        // cancel that arrives during the load reaches it.
        this.loader = new Playlist.PlaylistFile();
        try {
            // The time is captured before the load, so time spent reading the file is not counted
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled load returns null without changing the status. onHandleIntent then sees
            // the cancellation and records CANCELLED_LOADING.
            if (this.loader.isCancelled() || this.loader.state == Playlist.PlaylistFile.State.FAILED) {
                if (this.loader.state == Playlist.PlaylistFile.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = now - this.loader.timestamp;
            // A maxAgeMillis of zero or less turns the age check off. A negative age means a
            // timestamp in the future, and it is also treated as stale. For example, with a limit
            // of 86,400,000 and a file saved 90,000,000 ms ago, the age exceeds the limit and the
            // result is STALE.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = new Playlist(this.loader, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist here. onHandleIntent sets
            // currentPlaylist only after this method returns.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    private void savePlaylist(Playlist playlist, String path) {
        // A null playlist or a null or empty path fails at once. broadcastError leaves out the
        // filename extra when path is null.
        if (playlist == null || path == null || "".equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The wrapper is stored in the field like a load. onDestroy skips cancelling it while the
        // status is SAVING.
        this.loader = new Playlist.PlaylistFile(playlist);
        try {
            this.loader.save(this, path);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(path);
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }

    static Intent createLoadIntent(Context context, String sourcePath) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio622764_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, sourcePath);
        // A max age of 0 turns the staleness check off. Without this extra, onHandleIntent falls
        // back to one day.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The status is stored in both places, so code in this service and code that only has a
     * Context see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, this.status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored
        // string is not a PlaylistStatus name.
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    private void broadcastPlaylistSaved(String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, path);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS comes from this.status, so every caller sets the failure status before it calls
     * this method.
     */
    private void broadcastError(String path, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (path != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, path);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Only the persisted status is consulted, so this works from any component without a
        // reference to the service.
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading, so a caller waiting for a load also waits while an expand
        // is running.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, because an expand can end by saving the result.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every result path in onHandleIntent
        // broadcasts through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.IntentService, android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL can reach a load or
        // expand that is in progress on the worker. super still queues the CANCEL intent, and
        // onHandleIntent then ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Only a pending or running load is cancelled, and never while the status is SAVING, so a
        // save that has started is not interrupted.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.state == Playlist.PlaylistFile.State.PENDING || this.loader.state == Playlist.PlaylistFile.State.RUNNING)) {
            this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // An expand that has already finished or been cancelled is left alone.
        if (this.expander != null && (this.expander.state == Playlist.PlaylistBuilder.BuilderSource.PENDING || this.expander.state == Playlist.PlaylistBuilder.BuilderSource.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing the limit defaults to one day. createLoadIntent sets it
                // to 0 to turn the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the null result, because loadPlaylist also
                // returns null when it is cancelled. This order reports CANCELLED_LOADING rather
                // than PLAYLIST_NOT_LOADED.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadedPlaylist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // EXTRA_STATUS tells receivers why the load failed: NOT_FOUND, STALE or
                    // ERROR_LOADING as set by loadPlaylist.
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // The static is copied into a local, so a concurrent setCurrentPlaylist cannot
                // change the base partway through the expand.
                Playlist playlistBase = currentPlaylist;
                if (playlistBase == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String basePlaylistId = playlistBase.id;
                // The four resource IDs default to 0 when the extra is absent. getStringArray would
                // throw Resources.NotFoundException for it, so the expand then ends in ERROR_EXPANDING.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test. If the save flag is also true,
                // savePlaylist later rejects the null path with ERROR_SAVING.
                boolean saveExpanded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistBase.id);
                    return;
                } else {
                    Resources res = getResources();
                    // A zero ID skips building, which leaves expanded null so the expand ends in
                    // ERROR_EXPANDING.
                    if ((res != null) && (filesResId != 0) && (titlesResId != 0) && (descriptionsResId != 0) && (trackTypesResId != 0)) {
                        this.expander = new Playlist.PlaylistBuilder(playlistBase.id, playlistBase.title);
                        String[] filePaths = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Position, options, mode and extras are taken from the base as
                        // references, so the expanded playlist keeps the base's playback settings.
                        this.expander.position = playlistBase.position;
                        this.expander.options = playlistBase.options;
                        this.expander.mode = playlistBase.mode;
                        this.expander.extras = playlistBase.extras;
                        expanded = this.expander.addTracks(filePaths, titles, descriptions, trackTypes).build();
                    }
                }
                // Cancellation is checked after build, because cancel can arrive during addTracks
                // from onStartCommand. It takes priority over a built result.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the base playlist. currentPlaylist is switched to the
                    // expanded one just after.
                    AudioService.onPlaylistExpanded(playlistBase);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveExpanded) {
                        savePlaylist(expanded, filename);
                        return;
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or expanded, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}
