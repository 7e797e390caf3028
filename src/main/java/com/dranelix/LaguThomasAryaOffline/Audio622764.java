/*
 * Runs an audio playlist screen: it builds or loads a playlist, binds to a playback service and an
 * audio cache service, and mirrors their state in a seek bar, play and pause buttons, time labels
 * and a track title. The playlist held here is handed to the playback service on play, while
 * shuffle and repeat modes are kept in a private preferences file and read back ahead of the
 * playlist's own modes. Both services are bound in onStart and unbound in onStop, together with
 * local broadcast receivers that feed playback state, position, title and playlist-load events
 * back into the controls. A per-track context menu starts info lookups, sound setting behind
 * write-settings and storage permission prompts, sharing and cache downloads, with pendingType and
 * pendingItemIndex carrying the chosen request across those prompts.
 */
package com.dranelix.LaguThomasAryaOffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio622764 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean isAvailable = true;
    /**
     * Static, so all instances share one checker; isParentReachable delegates to it with the
     * "material" argument as it stands.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text put into the track title by setTrackTitle. It survives recreation under the
     * "StatusText" key, and refreshPlaybackUi and the receivers compare it with the no_track
     * placeholder to tell whether some other text is on screen.
     */
    private String statusText;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy. Nearly every control checks
     * it for null, because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Bound cache service and its bind flag; onStart binds only while cacheBound is false and
     * onStop unbinds only while it is true.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null checks there keep one registration of each at a time.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    // Index of this activity in the activity class array.
    int activityIndex = -1;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;

    /**
     * Sound request waiting on a permission prompt: pendingType holds one of the three
     * REQUEST_WRITE_EXTERNAL_STORAGE_* codes and pendingItemIndex the track index, both -1 when
     * nothing waits. Every refusal, cancel and permission result resets them to -1.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    /**
     * These codes serve both as permission request codes, which onRequestPermissionsResult
     * switches on, and as the sound kind passed to setSoundWithPermission; their values 1 to 3
     * equal the context-menu groups that select ringtone, notification and alarm.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; its value is distinct from 1 to 3, so
     * onActivityResult can tell it apart from the storage permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated shuffle or repeat toggles change the text of the
     * same toast instead of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents: showTrackInfo fills them, onPrepareDialog copies them into
     * trackInfoView, and onSaveInstanceState and onCreate carry them across recreation under
     * matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is in progress or about to start; dialog 3 reads it in
     * onPrepareDialog. A non-null value is saved as "GettingTrackInfo", and on restore it makes
     * onCreate pass a zero maximum age when it loads a saved playlist.
     */
    AudioItem pendingItem;
    /**
     * Running lookup; it is cancelled from the progress dialog's cancel listener and from
     * onDestroy, and showTrackInfo and the failure callbacks null it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info lookup failed; isDifferentFromLast compares against
     * it so that stream is not queried again. Volatile, so a value written by the failure callback
     * is visible to the UI thread whatever thread the callback runs on.
     */
    volatile String lastBadHtml;
    /**
     * True when a saved playlist file exists; it selects loading over building from resources in
     * onCreate, and enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Cache reconciliation started after each cache-service bind and cancelled in onStop.
     */
    private CacheSyncTask syncTask;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, null when the menu has no refresh entry. refreshSpinning records a spin
     * requested before the item existed, and refreshNeeded decides whether onCreateOptionsMenu
     * keeps the item at all.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel; it is saved with the instance
     * state, and onPrepareDialog fills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. It may be the very object the audio service holds, since
     * onServiceConnected adopts the service's instance when the two match, so a change made
     * through one is then seen through the other.
     */
    private Playlist playlist;
    /**
     * Toolbar background from onToolbarSwatchReady, also painted on the music bar.
     */
    private int toolbarColor;
    /**
     * Initial colours until applyThemeColors runs from onCreate and onToolbarSwatchReady;
     * accentColor tints the transport buttons and times, secondaryColor the shuffle and repeat
     * indicators in their off state.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; serviceBinding
     * marks a bind request still in flight so onStart does not issue a second one.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;
    /**
     * Each flag gates one context-menu entry or toolbar action; the ringtone entry also needs a
     * telephony radio.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean trackShareEnabled = true;
    private boolean shareEnabled = true;
    private AdSlot adSlot;
    /**
     * Looked up afresh by refreshPlaybackUi and nulled in onStop; progressRunnable and the
     * position broadcast skip their updates while it is null.
     */
    private SeekBar seekBar;
    /**
     * Phase of the paused-time blink: false means the next tick hides the current time, true means
     * it shows it.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so it posts to the main looper; track-info results are
     * routed through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Binding to the playback service. On connect it reconciles the two playlists and runs any
     * pending auto-play; on disconnect it only clears the bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder carries a reference to the service object; get() supplies the live
            // instance used for direct calls such as getPlaylist and setPlaylist.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Draws the seek bar, times and buttons now that the service state can be read.
            refreshPlaybackUi();

            // A paused track of this playlist starts the blinking current-time display; the
            // running flag keeps the blink from being posted twice.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if ((blinkTimer != null) && (!blinkTimer.running)) {
                    blinkTimer.handler.postDelayed(blinkTimer.blinkRunnable, blinkTimer.intervalMillis);
                    blinkTimer.running = true;
                }
            }

            if (((playlist != null) && (audioService != null))) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes over this playlist without starting playback:
                // play-on-load is switched off and retries reset.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayOnLoad(false);
                } else {
                    // When the service already holds a matching playlist, this screen adopts the
                    // service's instance so its current index and player state show in the list,
                    // and the adapter is pointed at the same object.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setPlayOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play from the launching intent takes precedence over the generic pending
                // flag. Both are consumed here, so refreshPlaylistView does not play again; for
                // example an intent with AutoPlayTrack 2 plays track 2 and leaves autoPlayTrack at
                // -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the effective modes, which read the saved preferences first.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service. On connect it makes the shared cache file current, hands this
     * screen's own cache file to AudioCacheLoader for merging, then starts a CacheSyncTask to
     * bring item states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            AudioCacheService service = cacheService;
            String cacheFilename = "audio_cache.dat";

            if (cacheFilename.length() > 0) {
                // Nothing loaded yet, so the shared file is loaded directly.
                if (service.cache == null) {
                    service.loadCache(cacheFilename, false);
                } else if (!cacheFilename.equals(service.currentFilename)) {
                    if ((service.currentFilename == null) || (service.currentFilename.length() <= 0)) {
                        service.loadCache(cacheFilename, true);
                    } else {
                        AudioCacheService.putCacheMap(service.currentFilename, service.cache);
                        service.startSave(service.currentFilename);
                        service.loadCache(cacheFilename, false);
                    }
                }
            }

            service = cacheService;
            cacheFilename = "Audio622764_cache.dat";

            if (cacheFilename.length() > 0) {
                // The per-screen file is sent to AudioCacheLoader with MERGE_AND_DELETE set,
                // unless the service has recorded it as not found or it is already the current
                // file.
                if (!AudioCacheService.wasNotFound(service, cacheFilename)) {
                    if (!cacheFilename.equals(service.currentFilename)) {
                        Intent intent = new Intent(service, AudioCacheLoader.class);
                        intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FILENAME", cacheFilename);
                        intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.MERGE_AND_DELETE", true);
                        service.startService(intent);
                    }
                }
            }

            // The task keeps its own reference to the activity because doInBackground reads the
            // playlist and both services through it; onStop cancels it.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio622764.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adSlot = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible: with blinkVisible
     * starting false, the first tick hides it, the second shows it, and so on. A null label leaves
     * the phase unchanged.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays; a position of -1 means none is known and
     * shows 0:00. It reposts itself only while isPlaying is true, so the loop ends on pause or
     * stop, and refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected or refreshPlaylistView first sees it with a playlist and a bound service
     * consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Generates a message describing the current song being played if possible.
     *
     * @param item The playlist item to describe.
     * @return A message describing the current song being played.
     */
    private String formatNowPlaying(AudioItem item) {
        // Builds "title (details) uri", where details lists artist, album and year in that order,
        // comma separated, and only those present. Title "Intro", artist "Band", album "Live",
        // with no year and no URI, gives "Intro (Band, Live)". Without a title only the URI is
        // used, and the result always goes through the listening_to format, even for a null item.
        String nowPlaying = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                nowPlaying = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Parentheses appear only when at least one detail is present; a title alone stays
                // bare.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";

                    if (hasArtist) {
                        nowPlaying += artist;

                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // hasUri decides whether the link is appended, and the space separates it from the
                // title part.
                if (item.hasUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlaying = item.uri;
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * Sets the specified sound from the specified playlist item, first checking for elevated permission to write to external
     * storage. If permission isn't currently granted, prompts the user to allow it.
     *
     * @param type The kind of sound (ringtone, notification, or alarm).
     * @param index The index of the playlist item to use as the sound.
     */
    private void setSoundWithPermission(int type, int index) {
        // Recorded first so the rationale dialog and the permission result can find the request
        // after this method returns.
        pendingType = type;
        pendingItemIndex = index;

        // Without storage permission the sound is set later from onRequestPermissionsResult, with
        // pendingType as the request code; this method returns without touching the sound.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the explanation dialog comes first and only
            // OK issues the request; Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // showConfirmDialog passes this one listener to both buttons, so which
                            // tells OK from Cancel.
                            case DialogInterface.BUTTON_POSITIVE: {
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                                ActivityCompat.requestPermissions(Audio622764.this, permissions, pendingType);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                ActivityCompat.requestPermissions(this, permissions, type);
            }

            return;
        }

        // Permission already held: the request code is translated to the RingtoneManager type and
        // the sound set at once. A type outside 1 to 3 matches no case and sets nothing.
        switch (type) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE: {
                setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION: {
                setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM: {
                setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        // Nothing waits any more, so the pending pair returns to -1.
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Loads the current playlist asynchronously.
     *
     * @param cacheDurationMillis The maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long cacheDurationMillis) {

        // Asks the playlist manager service to load the saved playlist file, accepting it only
        // within the given age; onCreate passes one day, or 0 while track info is shown or being
        // fetched. PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
        final String playlistFileName = "Audio622764_playlist.json";
        Intent intent = new Intent("com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.action.LOAD", null, this, Audio622764_PlaylistManager.class);
        intent.putExtra("com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheDurationMillis);
        startService(intent);
    }

    /**
     * Shows information about a track
     *
     * @param item The track.
     * @param metadata The stream metadata, or null if item is not a live stream.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

        // The lookup is over, so the task and pending item are dropped first; a later cancel of
        // the progress dialog then finds no task and does nothing.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Dialog work is posted to the handler, which runs on the main looper, because this
            // method is reached from the lookup listener.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses and discards the progress dialog before the info dialog opens.
                    removeDialog(3);

                    final String NL = System.getProperty("line.separator");

                    // Null or the empty marker means no stream details: the title is the track
                    // title alone and the stream section stays blank. Otherwise the stream name
                    // goes under the title after a blank line, so title "Morning" and stream
                    // "Radio One" give "Morning", an empty line, then "Radio One".
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        trackInfoTitle = metadata.getStreamName();

                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = (item.title + NL + NL + trackInfoTitle);
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines of stream statistics joined by the platform line separator;
                        // online != 0 picks the online status string.
                        trackInfoShoutcast = (getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NL +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NL +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + NL +
                                getString(R.string.metadata_bitrate, metadata.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Album, artist and year are cleared here, so onPrepareDialog hides those
                    // sections after a fresh lookup.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so onPrepareDialog fills the views.
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle indicator for the specified mode.
     *
     * @param shuffleMode The shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Shuffle on tints the indicator with the accent colour; sequential and any other mode
        // reset the shuffle drawable and use the secondary colour. A layout without the indicator
        // skips all of this.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                // SHUFFLE keeps the drawable already set and changes only the tint.
                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * saved preference, then shows msg when it is non-empty. Turning shuffle on reshuffles the
     * local playlist first so its order can be reused below.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist may be this same object or a separate one; both get the mode.
        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copiedOrder = false;

                // Reuse the local shuffle order when it fits the service playlist.
                if ((playlist != null) && (playlist.shuffleOrder != null)
                        && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) || (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
                    // The order is copied into a new list, so later changes to one playlist's list
                    // do not reach the other. It is reused when its length equals the service's
                    // item count or the service has no items: 8 entries against 8 items are
                    // copied, 8 against 7 make the service shuffle on its own.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copiedOrder = true;
                }

                if (!copiedOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The mode is committed synchronously under the key readSavedShuffleMode reads, so the
        // saved mode wins over the playlist's own on later reads.
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Updates the repeat indicator for the specified mode.
     *
     * @param repeatMode The repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttributes.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service, the local playlist, the indicator and the "REPEAT_MODE"
     * preference, then toasts msg when it is non-empty. The service is told through its own
     * setter, not through its playlist object as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OK/Cancel dialog that passes one listener to both buttons and a separate listener for
     * dismissal by back or an outside touch; callers branch on the button id.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this screen's playlist, so playback of another playlist still shows play. Button views are
     * looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the URI is non-null and differs from the last failed live-stream URI; a null URI
     * returns false, which makes dialog 3 show empty stream info instead of starting a lookup.
     */
    private boolean isDifferentFromLast(String uri) {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * Hands the specified playlist to the audio service, keeping the currently playing track selected.
     *
     * @param newPlaylist The playlist to apply.
     */
    private void applyServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. When the service holds a
        // playlist, the current track's position is carried into newPlaylist and the player state
        // copied, unless a differing service playlist does not match newPlaylist, in which case
        // the method returns without handing anything over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // same stays true when the local playlist is the service's object or equals it in
                // all ten compared fields; a null local playlist or any difference runs the index
                // search below.
                Playlist current = playlist;
                boolean same = true;

                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.playlistSource, current.playlistSource)
                                || !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                                || !ObjectUtils.equal(servicePlaylist.ownerName, current.ownerName)
                                || !ObjectUtils.equal(servicePlaylist.audioFolder, current.audioFolder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.lastAdvanceReason, current.lastAdvanceReason)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it is valid and its item is the one the
                    // service is playing. Otherwise the playing item is searched in newPlaylist,
                    // first by equals, then by case-insensitive URI, so "Track.MP3" matches an
                    // entry "track.mp3". With nothing playing or no match the index stays -1, and
                    // only a valid index is applied.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = -1;

                            if (newPlaylist.items != null) {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            // Fall back to matching by URI.
                            if ((index == -1) && (newPlaylist.items != null) && (currentItem.uri != null)) {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                    if (currentItem.uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's player state is copied onto the new playlist so it carries the
                // same state.
                newPlaylist.playerState = audioService.getState();
            }

            // The new playlist becomes the service's playlist, and retries start from zero.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * List tap: negative indexes are ignored, and any other index is played through playTrack.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu for a valid index. Each entry's item id is the track index and its
     * group id selects the action that onContextItemSelected runs: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The info entry and the title header need a non-null item;
     * the ringtone entry also needs a telephony radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (trackShareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens in resource order; onCreate searches the same array for
     * activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the result of the write settings screen.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult().
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen opened by setWriteSettingsThenSound is handled here: once
        // settings may be written, the stored request goes on to the storage permission step,
        // otherwise it is dropped. Every result still reaches the superclass.
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // Both values must still be set, since a refusal along the way resets them to
                    // -1.
                    if ((pendingType != -1) && (pendingItemIndex != -1)) {
                        setSoundWithPermission(pendingType, pendingItemIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingItemIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The {@link android.view.View} that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Dispatches the music-bar buttons by view id.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or 0 without a playlist; with no bound service the tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only while it holds this playlist;
                // otherwise they move the local selection and redraw the list, and with no
                // playlist they report an error.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so each tap toggles between the
                // two.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                // mode.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

                switch (repeatMode) {
                    case OFF:

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                        break;

                    case ONE_TRACK:

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                        break;

                    case ALL_TRACKS:

                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                        break;
                }
            }
        }
    }

    /**
     * Called when an item within a {@link android.content.ContextMenu} is selected.
     *
     * @param item The menu item that was selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu, and the group id picks
        // the action. Handled groups return true; unknown groups and an id of -1 go to the
        // superclass.
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Ringtone, notification and alarm share one path: where writing system settings
                // needs permission it is asked first, then storage permission, before
                // SetRingtoneService is started.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, itemIndex);
                        } else {
                            setWriteSettingsThenSound(REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, itemIndex);
                        }
                    }
                }
                break;

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION, itemIndex);
                        } else {
                            setWriteSettingsThenSound(REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION, itemIndex);
                        }
                    }
                }
                break;

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM, itemIndex);
                        } else {
                            setWriteSettingsThenSound(REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM, itemIndex);
                        }
                    }
                }
                break;

                // Share sends the track's formatNowPlaying text as plain text; a missing playlist
                // or item shows an error toast and nothing is sent.
                case 4: {
                    if (trackShareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);

                            if (audioItem != null) {
                                String nowPlaying = formatNowPlaying(audioItem);
                                String msg = "";

                                if (nowPlaying.length() == 0) {
                                    msg = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                                } else {
                                    msg = nowPlaying;
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            // Send the message.

                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15: {
                    playTrack(itemIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                // Pause acts only when the service holds this playlist and the chosen track is its
                // current one; play-on-load is switched off before the pause intent goes out.
                case 16: {
                    boolean isPlayingCurrent = false;

                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                                isPlayingCurrent = true;
                            }
                        }

                        if (isPlayingCurrent) {
                            audioService.retryCount = 0;
                            audioService.setPlayOnLoad(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                }
                break;

                // Stop follows the same rule as pause.
                case 17: {
                    boolean isPlayingCurrent = false;

                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                                isPlayingCurrent = true;
                            }
                        }

                        if (isPlayingCurrent) {
                            audioService.retryCount = 0;
                            audioService.setPlayOnLoad(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                }
                break;

                // The current track is rewound to 0, and it or any other track has its recorded
                // cache size set to 0 when the cache service is bound; the list redraws only when
                // something changed. Without a bound cache service a track that is not current is
                // left alone.
                case 18: {
                    boolean removed = false;

                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlayingCurrent = false;

                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                                isPlayingCurrent = true;
                            }

                            if (isPlayingCurrent) {
                                audioService.retryCount = 0;
                                audioService.setPlayOnLoad(false);
                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                                }

                                removed = true;
                            } else if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemIndex), 0);

                                removed = true;
                            }

                            if (removed) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
                break;

                // Download into the cache, only for cacheable tracks that are not live streams.
                // With the cache service unbound, a DOWNLOAD intent with autoplay off starts it
                // instead of a direct call.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.dranelix.LaguThomasAryaOffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;

                // Cancels a queued or downloading track by sending CANCEL to FileDownloader with
                // the URI, the current time and the cache file name; it needs a bound cache
                // service with a loaded cache.
                case 13: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            AudioCacheService service = cacheService;
                            String uri = audioItem.uri;

                            if ((service.cache != null) && (uri != null) && (uri.length() > 0)) {
                                CacheItem.CacheState state = service.cache.getState(uri);

                                if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                                    Intent intent = new Intent("com.dranelix.LaguThomasAryaOffline.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI", uri);
                                    intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.TIMESTAMP", System.currentTimeMillis());
                                    intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                }
                break;

                // Deletes the cached copy, by intent when the cache service is unbound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.dranelix.LaguThomasAryaOffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                }
                break;

                // Download then play: a PLAY intent for the service, carrying track index,
                // playlist id, manager prefix, title and a pending intent that reloads the
                // playlist file, is wrapped in a PendingIntent and handed to the cache service as
                // its autoplay intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                            // Fresh request codes keep each PendingIntent distinct; with flags 0,
                            // PendingIntent.getService returns an existing one when request code
                            // and intent match, keeping its old extras.
                            int requestCode = RequestCodes.next();
                            Intent intent = new Intent("com.dranelix.LaguThomasAryaOffline.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.TRACK_INDEX", itemIndex);
                            intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.PLAYLIST_ID", playlist.playlistId);
                            }

                            intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.PLAYLIST_MANAGER_PREFIX", Audio622764_PlaylistManager.getPrefix());

                            String title = audioItem.title;

                            if ((title != null) && (!title.isEmpty())) {
                                intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio622764_PlaylistManager.createLoadIntent(this, "Audio622764_playlist.json");
                            intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(),
                                    loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (pendingIntent != null) {
                                if (cacheService == null) {
                                    Intent cacheIntent = new Intent("com.dranelix.LaguThomasAryaOffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                } else {
                                    cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Track info: the item is remembered and the progress dialog opened, and that
                // dialog's onPrepareDialog starts the lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Called when the activity is created or restored.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle
     *         contains the data it most recently supplied in onSaveInstanceState(Bundle). Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622764_activity_title);

        // The music controls are inflated from a stub; View.NO_ID leaves the inflated root's own
        // id unchanged.
        ViewStub musicBar = (ViewStub) findViewById(R.id.music_controls);

        if (musicBar != null) {
            musicBar.setLayoutResource(R.layout.music_controls);
            musicBar.setInflatedId(View.NO_ID);

            View inflatedBar = musicBar.inflate();

            if (inflatedBar == null) {
                musicBar.setVisibility(View.GONE);
            }
        }

        // The transport buttons and indicators all route clicks to onClick; views absent from the
        // layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            btn.setOnClickListener(this);
        }
        
        btn = (ImageButton) findViewById(R.id.indicator_repeat);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The list has a fixed size and a vertical linear layout; the manager is kept for saving
        // and restoring the scroll position.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Finds this screen in the activity class array by comparing the class name with the
        // package name, a dot and each entry, so an entry "Audio622764" matches this class; -1
        // remains when nothing matches.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            activityIndex = -1;

            String className = getClass().getName();
            String packageName = getPackageName() + ".";

            for (int i = 0, n = activityClasses.length; i < n; i++) {
                if (className.equals(packageName + activityClasses[i])) {
                    activityIndex = i;

                    break;
                }
            }
        }

        // deferInit records that track info was showing or being fetched when the state was saved;
        // it makes a saved playlist load with a zero maximum age.
        boolean deferInit = false;

        if (savedInstanceState != null) {
            // Restore value of members from saved state.

            deferInit = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = deferInit;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The item whose lookup was in progress at save time comes back as pendingItem.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                deferInit = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // While the manager is not loading: a saved playlist is loaded and the refresh action
        // enabled; without one, the playlist is built from the four parallel resource arrays of
        // files, titles, descriptions and types and shown at once.
        if (!Audio622764_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Normally a saved playlist up to one day old is accepted; restoring track info
                // asks for age 0.
                long cacheDurationMillis = (!showingTrackInfo && !deferInit) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(cacheDurationMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio622764/playlist_0";
                builder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;

                Resources res = getResources();

                builder.addTracks(res.getStringArray(R.array.Audio622764_track_files), res.getStringArray(R.array.Audio622764_track_titles), res.getStringArray(R.array.Audio622764_track_descriptions), res.getStringArray(R.array.Audio622764_track_types));
                builder.playlistSource = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.ownerName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is already loading nothing new is requested; only a fresh start
            // recomputes the refresh flags, and an expansion in progress restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                refreshNeeded = playlistExpandable;
            }

            if (Audio622764_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC); // Make it so the volume controls adjust playback volume.

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the accent colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates a dialog to display.
     *
     * @param id The dialog's ID.
     * @return A dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info in a layout kept in trackInfoView; dialog 3 is an
        // indeterminate progress dialog for the lookup. Other ids go to the superclass.
        Dialog dialog = null;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog either way clears the flag so it is not
                                // saved as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
            }
            break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and discards the dialog;
                        // once showTrackInfo or a failure has cleared the task, cancelling does
                        // nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    /**
     * Creates the options menu from the XML menu resource.
     *
     * @param menu The Menu the resources should be put in.
     * @return True if the menu is to be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the toolbar with its icon when enabled, otherwise removed. The
        // refresh item exists only when refreshNeeded, and a spin requested earlier by
        // startRefreshAnimation begins once the item is found.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the ad slot.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity is finishing or being destroyed by the system.
     */
    @Override
    public void onDestroy() {
        // Stops any lookup and drops the references held for it and for the service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when an action item is clicked.
     *
     * @param item The clicked item.
     * @return True if the click was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options menu handling; anything not handled here goes on to the superclass.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;

            // Repeat choices apply only when a playlist exists, and unlike the indicator they show
            // no toast.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;

            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            // Share text prefers the service's current track: its title, unless it is the no_track
            // placeholder, plus the item's URI. Without a service track the playlist's current
            // item is formatted instead, and when the text is still empty the screen title is used
            // in the listening_to format.
            case R.id.share: {
                String nowPlaying = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTitle();

                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.hasUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(currentItem);
                }

                String msg = "";

                if (nowPlaying.length() == 0) {
                    msg = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                } else {
                    msg = nowPlaying;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

                // Send the message.

                startActivity(shareIntent);
                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity is going into the background but has not (yet) been killed.
     */
    @Override
    public void onPause() {
        // The scroll position and playback markers are saved on every pause so restoreListPosition
        // can return to them.
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Prepares a dialog for display. Called every time a dialog is about to be shown to the user.
     *
     * @param id Dialog to prepare.
     * @param dialog The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing. For dialog 2 it copies the stored track-info strings into the
        // view, hiding each optional section, heading, rule and text, whose string is empty; for
        // dialog 3 it starts the matching lookup for pendingItem.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (tv != null) {
                        // An empty title shows the track_has_no_title text.
                        tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the pending layout pass,
                            // restoring the offset saved in onSaveInstanceState.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            // Live streams use a stream lookup unless their URI is the last one that failed, which
            // shows empty stream info at once. Other tracks use an asset lookup when bundled as
            // assets, otherwise a remote lookup by URI. Each failure clears the task, closes the
            // progress dialog through the handler and toasts no_track_info_available.
            case 3: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLast(item.uri)) {
                            pendingItem = item;

                            TrackInfoTask.TrackInfoResultListener listener = new TrackInfoTask.TrackInfoResultListener() {
                                @Override
                                public void onTrackInfoReady(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onBadTrackInfo() {

                                    trackInfoTask = null;
                                    pendingItem = null;

                                    // Remembering the failed URI makes the next info request for
                                    // this stream skip the lookup.
                                    lastBadHtml = item.uri;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);

                                                Toast.makeText(Audio622764.this, R.string.no_track_info_available, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };

                            ShoutcastTrackInfoTask task = new ShoutcastTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoTask.TrackInfoResultListener listener = new TrackInfoTask.TrackInfoResultListener() {
                            @Override
                            public void onTrackInfoReady(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onBadTrackInfo() {

                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            Toast.makeText(Audio622764.this, R.string.no_track_info_available, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String filename = item.uri;

                                // Asset paths get the playlist's audio folder as a prefix when it
                                // is non-empty: folder "songs" and file "a.mp3" open
                                // "songs/a.mp3".
                                String audioFolder = playlist.audioFolder;

                                if ((audioFolder != null) && (!"".equals(audioFolder))) {
                                    filename = audioFolder + "/" + filename;
                                }

                                task.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            Toast.makeText(Audio622764.this, R.string.no_track_info_available, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No pending item: an invalid-track toast is posted.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(Audio622764.this, R.string.error_audio_track_is_invalid, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Prepares the menu for display.
     *
     * @param menu The menu to prepare.
     * @return True if the menu should be displayed; False to prevent display.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the effective modes: any shuffle mode other than
        // SEQUENTIAL checks "on", and any repeat mode other than ALL_TRACKS and ONE_TRACK checks
        // "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                MenuItem subItem = null;

                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = submenu.findItem(R.id.shuffle_mode_on);
                }

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                MenuItem subItem = null;
                int subId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:

                        subId = R.id.repeat_mode_all;

                        break;

                    case ONE_TRACK:

                        subId = R.id.repeat_mode_single;

                        break;

                    case OFF:
                    default:

                        subId = R.id.repeat_mode_off;

                        break;
                }

                subItem = submenu.findItem(subId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * @param requestCode The request code passed in requestPermissions
     * @param permissions The requested permissions.
     * @param grantedResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
        // Codes 1 to 3 set the matching sound for pendingItemIndex when the first result is a
        // grant; an empty result array sets nothing. Every result clears the pending request,
        // including codes passed to the superclass.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE: {
                if ((grantedResults.length > 0) && (grantedResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION: {
                if ((grantedResults.length > 0) && (grantedResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM: {
                if ((grantedResults.length > 0) && (grantedResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
            }
            break;
        }

        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Called after onStop when the current activity is being re-displayed to the user.
     */
    @Override
    protected void onRestart() {
        // On return from stopped, a screen with a saved playlist reloads ads and follows the
        // manager's recorded status: EXPANDED starts another expansion, SAVED reloads the file up
        // to a day old, and other statuses do nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reload();

            PlaylistStatus status = Audio622764_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state can later be
     * restored on recreating.
     *
     * @param outState The Bundle where the data is stored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back. The pending item is written only when present, and
        // the scroll offset only while the info dialog shows and its scroll view exists; otherwise
        // onCreate reads 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is becoming visible to the user. Binds the audio service and registers the receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while one is outstanding; BIND_AUTO_CREATE creates
        // the service when it is not running.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                Intent intent = new Intent("com.dranelix.LaguThomasAryaOffline.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.PLAYER_TYPE", 0);

                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.dranelix.LaguThomasAryaOffline.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio broadcasts: state, now-playing text, position, track change and error.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranelix.LaguThomasAryaOffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dranelix.LaguThomasAryaOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dranelix.LaguThomasAryaOffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dranelix.LaguThomasAryaOffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dranelix.LaguThomasAryaOffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranelix.LaguThomasAryaOffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dranelix.LaguThomasAryaOffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Redrawn now in case the service is already bound; otherwise onServiceConnected redraws.
        refreshPlaybackUi();
    }

    /**
     * Called when the activity is no longer visible. Saves the playlist, unbinds the audio service and unregisters
     * the receivers.
     */
    @Override
    public void onStop() {
        // Undoes onStart. The playlist is saved first unless the manager is already saving.
        super.onStop();

        if (playlistExpandable && (!Audio622764_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound; its loop checks for
        // cancellation before each item.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Cached views are dropped so later calls look them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Applies the toolbar colors to the music controls.
     *
     * @param backColor The toolbar background color, or -1 if none.
     * @param headColor The color for the controls, or -1 to use the theme's.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int headColor) {
        // A backColor of -1 keeps the music bar's background; a headColor of -1 lets
        // applyThemeColors read the theme.
        if (backColor != -1) {
            toolbarColor = backColor;

            LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);

            if (musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(headColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the content view for the activity.
     */
    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the specified sound from the specified playlist item.
     *
     * @param index The index of the playlist item to use as the sound.
     * @param type The kind of sound (ringtone, notification, or alarm).
     */
    private void setSoundFromItem(int index, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and telephony for ringtones; the first failure shows its toast. Otherwise
        // SetRingtoneService gets the item, the playlist's audio folder and the RingtoneManager
        // type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.dranelix.LaguThomasAryaOffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dranelix.LaguThomasAryaOffline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.dranelix.LaguThomasAryaOffline.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a toast message.
     *
     * @param message The message to display.
     */
    private void showToast(String message) {
        // Null and empty messages are ignored; the shared toast is created once with LENGTH_SHORT
        // and shown again with each new text.
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void setTotalTime(String time) {
        // The label is looked up once and cached for later calls.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void playTrack(int index) {
        // Selects index in the local playlist, then plays it only when the adapter has an item
        // there and a service is bound: the service gets this playlist with retries reset and
        // play-on-load off, and a play intent names the track index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the cached title view lets refreshPlaybackUi replace the title with the
            // service's.
            titleView = null;

            // When not bound, the same play intent is used to bind; onServiceConnected then
            // redraws, so the redraw here is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String time) {
        // The label is looked up once and cached for later calls.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622764_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets the name of the specified sound.
     *
     * @param type The type of sound (ringtone, notification, or alarm).
     * @return The name of the specified sound.
     */
    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException.
        final int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
            }
            break;

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
            }
            break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return getString(resId);
    }

    /**
     * Sets the text of the track title view and remembers it as the status text.
     *
     * @param title The text to show.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text can still be saved and
        // shown later.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Requests a playlist expansion. The manager gets a playlist built with this screen's id,
        // owner and effective modes but no tracks, plus the resource ids of the track arrays, the
        // playlist file name and a request to save afterwards; the refresh spinner runs until
        // PLAYLIST_EXPANDED or an expansion error.
        Intent intent = new Intent("com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622764_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio622764/playlist_0";
        builder.playlistSource = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerName = getClass().getName();

        Audio622764_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622764_track_files);
        intent.putExtra("com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622764_track_titles);
        intent.putExtra("com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622764_track_descriptions);
        intent.putExtra("com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622764_track_types);
        intent.putExtra("com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.FILENAME", "Audio622764_playlist.json");
        intent.putExtra("com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Points the list at the current playlist, creating the adapter on first use, and restores
        // the saved scroll position. With a bound service it then runs a pending auto-play only
        // when the service is stopped or paused on another playlist, so a paused track of this
        // playlist is not restarted.
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                if ((audioService.isStopped()) || (audioService.isPaused() && (!isPlayingCurrentPlaylist))) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is consumed even when the service state kept it from
                // playing.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                if ((audioService.isStopped()) || (audioService.isPaused() && (!isPlayingCurrentPlaylist))) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Shared file holding the saved shuffle and repeat modes; restoreListPosition and
        // saveListPosition use getPreferences instead, a file tied to this activity.
        return getSharedPreferences("com.dranelix.LaguThomasAryaOffline.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // The saved preference comes first. readSavedRepeatMode defaults to OFF when no mode was
        // stored, so the playlist and service fallbacks apply only when it returns null, that is,
        // without a preferences object.
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // Same order as getEffectiveRepeatMode, with SEQUENTIAL as the stored default and the last
        // fallback.
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        // Parses the stored name with valueOf, which throws IllegalArgumentException for a name
        // that is not a RepeatMode constant.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        // Parses the stored name with valueOf, which throws IllegalArgumentException for a name
        // that is not a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        return shuffleMode;
    }

    private void restoreListPosition() {
        // Scrolls to the row saved under "listIndex", or the top when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }
    private void saveListPosition() {
        // Saves the first fully visible row, 0 when no row is fully visible, and with a playlist
        // also its player state name and current index.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks if the audio service is playing the current playlist.
     *
     * @return True if the audio service is playing the current playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // True whenever the bound service's playlist matches this one, whether the service is
        // playing, paused or stopped.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no write-settings permission, so the answer is true; from 23 on
        // Settings.System.canWrite decides.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        // True unless a telephony manager reports PHONE_TYPE_NONE; a missing manager counts as
        // telephony present.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {

        // Only MEDIA_MOUNTED counts, so read-only storage returns false here, unlike the check in
        // CacheSyncTask.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the item exists; otherwise refreshSpinning
        // asks onCreateOptionsMenu to start it once the menu is built.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            // Start it once the menu item exists.
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the action view and clears any deferred spin request.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    private void refreshPlaybackUi() {
        // Redraws the playback controls from the service. Without a service, or when it holds
        // another playlist, everything resets: disabled bar, play shown, zero times, no_track
        // title and a steady current-time label. Otherwise it reads duration, position and title,
        // starts the one-second poll while playing and installs the seek listener.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinkTimer();

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                int totalTimeMillis = audioService.getDuration();

                seekBar.setMax(totalTimeMillis);

                // The service title replaces the shown one only when the view is not cached yet,
                // no text was set, or the placeholder is showing, so other text such as an error
                // message stays.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }

                int millis = audioService.getPosition();

                // A value of -1 from getPosition or getDuration means unknown and shows 0:00.
                if (millis != -1) {
                    seekBar.setProgress(millis);
                    setCurrentTime(TimeFormatter.format(millis));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                totalTimeMillis = audioService.getDuration();

                if (totalTimeMillis != -1) {
                    setTotalTime(TimeFormatter.format(totalTimeMillis));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service holds this playlist;
                    // progress is in the same milliseconds as the bar's max taken from
                    // getDuration.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {

                }
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // Hands the playlist to the manager through its static current slot, then asks the manager
        // service to write it to the playlist file.
        Intent intent = new Intent("com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.action.SAVE", null, this, Audio622764_PlaylistManager.class);

        intent.putExtra("com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.FILENAME", "Audio622764_playlist.json");

        Audio622764_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void resetBlinkTimer() {
        // Stops the blink and forces the current time visible, so the label is not left hidden by
        // the last blink.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.reset();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void applyThemeColors(int headColor) {
        // A headColor of -1 reads the accent from the toolbar theme attribute, keeping the
        // previous accent when the attribute is 0. The secondary colour starts as the accent and
        // is derived from the theme when one is set; play, pause, previous, next, title and both
        // times take the accent, shuffle and repeat the secondary colour until their update
        // methods repaint them.
        if (headColor == -1) {
            final int accent_themeId = ThemeAttributes.getThemeAttrValue(this, R.attr.toolbar_theme);

            if (accent_themeId != 0) {
                int accent_resourceId = ThemeAttributes.getThemeResource(this, accent_themeId);

                accentColor = ThemeAttributes.getColorOfTheme(accent_resourceId);
            }
        } else {
            accentColor = headColor;
        }

        secondaryColor = accentColor;

        // Get the style resource.

        final int themeId = ThemeAttributes.getThemeAttrValue(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            int resourceId = ThemeAttributes.getThemeResource(this, themeId);

            secondaryColor = ThemeAttributes.getSecondaryColor(resourceId, accentColor);
        }

        // Set the accent color.

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the secondary color.

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    private void setWriteSettingsThenSound(final int requestCode, int itemIndex) {
        // Records the request, then asks to allow writing system settings; OK opens the system
        // write-settings screen for this package, whose result returns to onActivityResult with
        // REQUEST_WRITE_SETTINGS. Cancel or dismissal drops the request.
        pendingType = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dranelix.LaguThomasAryaOffline"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dranelix.LaguThomasAryaOffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dranelix.LaguThomasAryaOffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts. Loaded and expanded playlists are taken from the
     * manager's static current playlist, given the effective shuffle and repeat modes, and applied
     * to the service and the list; a not-loaded result starts an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service follows this screen when it
                // is bound and holds no playlist or one matching the old playlist. A service with
                // no playlist gives true, so it receives the new one below.
                boolean isPlayingCurrentPlaylist = true;

                if (audioService == null) {
                    isPlayingCurrentPlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist != null) && (!servicePlaylist.matches(playlist))) {
                        isPlayingCurrentPlaylist = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist = Audio622764_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // A loaded playlist is written back at once with the modes just applied.
                    savePlaylist();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if ((blinkTimer != null) && (!blinkTimer.running)) {
                            blinkTimer.handler.postDelayed(blinkTimer.blinkRunnable, blinkTimer.intervalMillis);
                            blinkTimer.running = true;
                        }
                    }
                }
            } else if ("com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrentPlaylist = true;

                if (audioService == null) {
                    isPlayingCurrentPlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist != null) && (!servicePlaylist.matches(playlist))) {
                        isPlayingCurrentPlaylist = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist = Audio622764_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Stops the spinner even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if (!"com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dranelix.LaguThomasAryaOffline.Audio622764.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStr = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.STATUS");

                if (errorStr != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStr);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Used by the broadcast receiver to handle broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so playback started
            // from another screen does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // State changes redraw the controls: Playing refreshes everything, Preparing shows the
            // new title with a zero time, Paused starts the blink, and Stopped zeroes the time and
            // clears any text other than the placeholder. The list redraws after every state.
            if ("com.dranelix.LaguThomasAryaOffline.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.STATE");

                AudioService.PlayerState state = AudioService.PlayerState.valueOf(playbackStateName);

                switch (state) {
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                    }
                    break;

                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                    }
                    break;

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            if (!blinkTimer.running) {
                                blinkTimer.handler.postDelayed(blinkTimer.blinkRunnable, blinkTimer.intervalMillis);
                                blinkTimer.running = true;
                            }
                        }
                    }
                    break;

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinkTimer();

                        // Only non-placeholder text is cleared; the no_track placeholder stays.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                    }
                    break;

                    default:
                    break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranelix.LaguThomasAryaOffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position in milliseconds, 0 when the extra is absent; skipped while no seek
                    // bar is cached.
                    int millis = intent.getIntExtra("com.dranelix.LaguThomasAryaOffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(millis);
                    setCurrentTime(TimeFormatter.format(millis));
                }
            } else if ("com.dranelix.LaguThomasAryaOffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.NOW_PLAYING_TEXT");

                // Empty text shows the placeholder; while stopped, non-empty text becomes an empty
                // title when text other than the placeholder is shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.dranelix.LaguThomasAryaOffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dranelix.LaguThomasAryaOffline.broadcast.ERROR".equals(action)) {
                // Error broadcasts put their message in the title line.
                String msg = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.ERROR_MESSAGE");

                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute; doInBackground and onPostExecute reach the playlist,
         * services and list through it.
         */
        Audio622764 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reconciles the cache state of each playlist item off the UI thread. Downloaded
            // pinned items whose file is gone, or whose storage is unusable, lose their downloaded
            // mark; unpinned DOWNLOADED items are marked downloaded again when the file exists and
            // reset to NONE otherwise. With a bound service it also queues auto-downloads and sets
            // PLAYING, STREAMING, PAUSED or STOPPED marks; the result tells whether anything
            // changed.
            boolean didChange = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts as usable for checking that cached files exist.
                boolean isValidExternal = (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
                boolean isAutoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;

                    // When the service holds another playlist an empty item is used; isCurrent
                    // only matters together with isPlayingCurrentPlaylist, which is false in that
                    // case.
                    if (isPlayingCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int max = activity.playlist.size();

                    for (int i = 0; (i < max) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            // Current means both URIs are present and equal after normalizeUri,
                            // ignoring case; any null gives false.
                            boolean isCurrent = ((currentItem == null) || (item.uri == null)) || (currentItem.uri == null) ? false : (AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)));

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // The file check needs usable storage, a recorded file path and an
                                // existing file at getCachedPath; pinned items change only when it
                                // fails.
                                if (cacheItem.pinned) {
                                    if (!(isValidExternal && ((activity.cacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && new File(activity.cacheService.getCachedPath(uri)).exists()))) {
                                        didChange = true;

                                        activity.cacheService.setItemDownloaded(uri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    didChange = true;

                                    if (isValidExternal && ((activity.cacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && new File(activity.cacheService.getCachedPath(uri)).exists())) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, a QUEUED cacheable item that is not a
                                // live stream is queued again; a PLAYING or STREAMING mark on any
                                // item that is not the service's current track becomes STOPPED.
                                if (isAutoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && (!item.type.isLiveStream())) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlayingCurrentPlaylist || !isCurrent) {
                                        didChange = true;
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }

                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayingCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    didChange = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                                    didChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run.
                    int max = activity.playlist.size();

                    for (int i = 0; (i < max) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    if (!(isValidExternal && ((activity.cacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && new File(activity.cacheService.getCachedPath(uri)).exists()))) {
                                        didChange = true;

                                        activity.cacheService.setItemDownloaded(uri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    didChange = true;

                                    if (isValidExternal && ((activity.cacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && new File(activity.cacheService.getCachedPath(uri)).exists())) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed to a Boolean for onPostExecute.
            return didChange;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only after an uncancelled run that changed something.
            Boolean didChange = (Boolean) result;

            if ((!isCancelled()) && didChange) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
