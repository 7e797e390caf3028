package com.dranelix.LaguThomasAryaOffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Started and bound service that plays the tracks of a playlist with a MediaPlayer. Every state
 * change, track change, seek and error goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * The states of the player. The names go out in the STATE extra of STATE_CHANGED.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /**
     * How many times a failed stream is tried again before the ERROR broadcast goes out.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * The running service, reached by onPlaylistLoaded and onPlaylistExpanded.
     */
    private static volatile WeakReference<AudioService> running = new WeakReference<AudioService>(null);

    /**
     * How many times the current track has been tried again since it was asked for. The screen
     * sets it to 0 before each play request; the service sets it to 0 when it moves to another
     * track by itself. While it is below MAX_RETRIES a stream that fails is tried again.
     */
    public int retryCount;

    /**
     * Built on the thread that creates the service, the main thread, so the posts from
     * onPlaylistLoaded and onPlaylistExpanded touch the service's fields only there.
     */
    private final Handler handler = new Handler();
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private int playerType;
    private boolean playOnLoad;
    private String pendingPlaylistId;
    /**
     * -1 names no track. playIndex ignores any index outside the playlist, so a pending -1 plays
     * nothing.
     */
    private int pendingIndex = -1;

    /**
     * Hands a playlist loaded by the playlist manager to the running service, which plays the track
     * a PLAY intent asked for while the playlist was loading. Called on the manager's worker thread.
     *
     * @param loaded The loaded playlist.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once so the null check and the post use the same instance, even if onDestroy clears
        // the reference meanwhile.
        final AudioService service = running.get();

        if ((service != null) && (loaded != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the post runs. A later PLAY for another playlist,
                    // setPlayOnLoad(false) or an onPlaylistExpanded for this id in between drops
                    // the play. The loaded playlist replaces the service's one.
                    if ((service.playOnLoad) && (service.pendingPlaylistId != null) && service.pendingPlaylistId.equals(loaded.playlistId)) {
                        service.playOnLoad = false;
                        service.setPlaylist(loaded);
                        // A play started by a load is a new request, so retries start from 0.
                        service.retryCount = 0;
                        service.playIndex(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * Tells the running service that a playlist was rebuilt from the resources instead of loaded:
     * a play waiting for that playlist's file is dropped. Called on the manager's worker thread.
     *
     * @param base The playlist that was expanded.
     */
    public static void onPlaylistExpanded(final Playlist base) {
        final AudioService service = running.get();

        if ((service != null) && (base != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if ((service.pendingPlaylistId != null) && service.pendingPlaylistId.equals(base.playlistId)) {
                        // Only the flag is cleared. pendingPlaylistId stays, but onPlaylistLoaded
                        // plays nothing while playOnLoad is false.
                        service.playOnLoad = false;
                    }
                }
            });
        }
    }

    /**
     * Makes this the running service that onPlaylistLoaded and onPlaylistExpanded reach.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // A newer instance takes the reference. onDestroy clears it only while it still points
        // here, so an older instance destroyed late leaves the newer one reachable.
        running = new WeakReference<AudioService>(this);
    }

    /**
     * Releases the player.
     */
    @Override
    public void onDestroy() {
        releasePlayer();

        if (running.get() == this) {
            running = new WeakReference<AudioService>(null);
        }

        super.onDestroy();
    }

    /**
     * @return A binder that refers to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * Handles the PLAY, PAUSE, STOP, PREV and NEXT intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch. The constant-first equals
        // calls never touch a null action.
        String action = (intent != null) ? intent.getAction() : null;

        if (getPlayAction().equals(action)) {
            // Without the extra, the last player type stays. It goes out with every STATE_CHANGED.
            playerType = intent.getIntExtra("com.dranelix.LaguThomasAryaOffline.extra.PLAYER_TYPE", playerType);
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            move(false);
        } else if (getNextAction().equals(action)) {
            move(true);
        }

        // Not restarted after the process is killed, so playback never resumes by itself.
        return START_NOT_STICKY;
    }

    /**
     * @return The action of the intent that plays a track.
     */
    public String getPlayAction() {
        return "com.dranelix.LaguThomasAryaOffline.audio.action.PLAY";
    }

    /**
     * @return The action of the intent that pauses the playing track.
     */
    public String getPauseAction() {
        return "com.dranelix.LaguThomasAryaOffline.audio.action.PAUSE";
    }

    /**
     * @return The action of the intent that stops the player.
     */
    public String getStopAction() {
        return "com.dranelix.LaguThomasAryaOffline.audio.action.STOP";
    }

    /**
     * @return The action of the intent that moves to the previous track.
     */
    public String getPrevAction() {
        return "com.dranelix.LaguThomasAryaOffline.audio.action.PREV";
    }

    /**
     * @return The action of the intent that moves to the next track.
     */
    public String getNextAction() {
        return "com.dranelix.LaguThomasAryaOffline.audio.action.NEXT";
    }

    /**
     * @return The state of the player.
     */
    public PlayerState getState() {
        return state;
    }

    /**
     * @return True while a track plays.
     */
    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    /**
     * @return True while a track is paused.
     */
    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * @return True while no track is playing, preparing or paused.
     */
    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * @return True if the current track is played from its URL rather than from a file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * @return True if the player has a current track.
     */
    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * @return The title of the current track, its uri when it has no title, or the no_track text.
     */
    public String getTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }

        if ((currentItem.title != null) && (currentItem.title.length() > 0)) {
            return currentItem.title;
        }

        return currentItem.uri;
    }

    /**
     * @return The track the player plays, prepares or has paused, or null.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return The position in the current track in milliseconds, or -1 before it is prepared.
     */
    public int getPosition() {
        // Only a prepared player is asked. While Preparing or Stopped it has no position to give.
        if ((player != null) && ((state == PlayerState.Playing) || (state == PlayerState.Paused))) {
            return player.getCurrentPosition();
        }

        return -1;
    }

    /**
     * @return The duration of the current track in milliseconds, or -1 before it is prepared.
     */
    public int getDuration() {
        if ((player != null) && ((state == PlayerState.Playing) || (state == PlayerState.Paused))) {
            return player.getDuration();
        }

        return -1;
    }

    /**
     * @return The playlist the service plays, or null.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * @param playlist The playlist to play; the current track plays on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * @param repeatMode The repeat mode of the playlist.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * @return The playlist's repeat mode, OFF without a playlist.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * @return The playlist's shuffle mode, SEQUENTIAL without a playlist.
     */
    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Seeks in the current track when it is prepared; POSITION_CHANGED follows when the seek completes.
     *
     * @param millis The position in milliseconds.
     */
    public void seekTo(int millis) {
        // A seek while preparing or stopped is dropped, and no POSITION_CHANGED follows.
        if ((player != null) && ((state == PlayerState.Playing) || (state == PlayerState.Paused))) {
            player.seekTo(millis);
        }
    }

    /**
     * @param playOnLoad False drops the play that waits for a playlist to load.
     */
    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    /**
     * Plays the track the intent names, resumes the paused track, or plays the current one. A PLAY
     * for a playlist the service doesn't hold sends the intent that loads it and waits for it.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra("com.dranelix.LaguThomasAryaOffline.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.extra.PLAYLIST_ID");

        // A PLAY naming another playlist never plays at once. Without a load intent it is dropped;
        // with one, the index waits for onPlaylistLoaded.
        if ((playlistId != null) && ((playlist == null) || (!playlistId.equals(playlist.playlistId)))) {
            PendingIntent loadIntent = intent.getParcelableExtra("com.dranelix.LaguThomasAryaOffline.extra.PLAYLIST_LOAD_INTENT");

            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                playOnLoad = true;

                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The wait is dropped. pendingPlaylistId stays, but onPlaylistLoaded needs
                    // playOnLoad.
                    playOnLoad = false;
                }
            }

            return;
        }

        if (playlist == null) {
            return;
        }

        if (index == -1) {
            if (state == PlayerState.Paused) {
                resume();
            } else {
                // With no track picked, the first track in the play order plays.
                if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }

                playIndex(playlist.getCurrentIndex());
            }
        } else if ((currentItem != null) && (playlist.isValidIndex(index)) && AudioItem.areSame(currentItem, playlist.getItem(index))
                && (state != PlayerState.Stopped)) {
            // The requested track is already the player's: a paused one resumes, a playing one goes on.
            playlist.setCurrentIndex(index);

            if (state == PlayerState.Paused) {
                resume();
            }
        } else {
            // Another track, or the same one on a stopped player, starts from the beginning in a
            // new player.
            playIndex(index);
        }
    }

    /**
     * Makes the track at the index current and plays it.
     */
    private void playIndex(int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            playlist.setCurrentIndex(index);
            startTrack(playlist.getItem(index));
        }
    }

    /**
     * Moves to the next or previous track: it plays unless the player is stopped, when only the
     * playlist's current track moves.
     */
    private void move(boolean forward) {
        if (playlist == null) {
            return;
        }

        // A manual advance wraps at the end, so moved is false only for an empty playlist.
        boolean moved = forward ? playlist.advance(Playlist.AdvanceReason.MANUAL) : playlist.previous();

        if (moved) {
            retryCount = 0;

            if (state == PlayerState.Stopped) {
                broadcast(new Intent("com.dranelix.LaguThomasAryaOffline.broadcast.TRACK_CHANGED"));
                // The screen redraws its list, marking the new current track, on STATE_CHANGED.
                setState(state);
            } else {
                startTrack(playlist.getCurrentItem());
            }
        }
    }

    /**
     * Opens the track in a new player and prepares it; onPrepared starts it.
     */
    private void startTrack(AudioItem item) {
        releasePlayer();

        // A null item, from an empty playlist or no current track, stops the player and the
        // service.
        if (item == null) {
            stop();
            return;
        }

        // A retry or a ONE_TRACK repeat of the same item sends no TRACK_CHANGED.
        boolean changed = !AudioItem.areSame(item, currentItem);
        currentItem = item;

        if (changed) {
            broadcast(new Intent("com.dranelix.LaguThomasAryaOffline.broadcast.TRACK_CHANGED"));
        }

        player = new MediaPlayer();
        // The listeners go on before prepareAsync so that onPrepared or onError reaches this
        // service.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        setState(PlayerState.Preparing);

        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException e) {
            // failed() may call startTrack again for a stream, and retryCount grows each time.
            // From retryCount 0 with MAX_RETRIES 3, a stream gets at most 4 attempts.
            failed();
        }
    }

    /**
     * Gives the player the track: an asset by its file descriptor, a remote file the download
     * cache holds by its cached file, anything else by its URL.
     */
    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;

        if (item.type == AudioItem.Type.ASSET) {
            String folder = (playlist != null) ? playlist.audioFolder : null;
            // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3". An empty or null
            // folder opens the uri at the top of the assets.
            String path = ((folder != null) && (folder.length() > 0)) ? (folder + "/" + item.uri) : item.uri;
            // A missing asset throws IOException here. streaming is still false, so failed() stops
            // without a retry.
            AssetFileDescriptor fd = getAssets().openFd(path);

            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // setDataSource has taken what it needs once it returns, so the descriptor is
                // closed at once, also when it throws.
                fd.close();
            }

            return;
        }

        if (item.type == AudioItem.Type.REMOTE) {
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");

            if ((cache != null) && (cache.isCached(item.uri))) {
                String path = cache.getCachedPath(item.uri);

                // A cache entry whose path is empty or whose file is gone falls through to the URL
                // and counts as streaming.
                if ((path != null) && (path.length() > 0) && new File(path).exists()) {
                    player.setDataSource(path);
                    return;
                }
            }
        }

        // Live streams, uncached remote tracks and remote tracks with no cache map land here. Only
        // these are retried.
        streaming = true;
        player.setDataSource(item.uri);
    }

    /**
     * A track that can't be played: a stream is tried again while retryCount allows, otherwise the
     * player stops and ERROR goes out.
     */
    private void failed() {
        if ((streaming) && (retryCount < MAX_RETRIES)) {
            retryCount++;
            startTrack(currentItem);
            return;
        }

        stop();

        Intent intent = new Intent("com.dranelix.LaguThomasAryaOffline.broadcast.ERROR");
        intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.ERROR_MESSAGE", getString(R.string.error_audio_track_is_invalid));
        broadcast(intent);
    }

    /**
     * Pauses the playing track.
     */
    private void pause() {
        // A PAUSE while Preparing is ignored; the track still starts when prepared.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    /**
     * Plays the paused track on.
     */
    private void resume() {
        // There is no state check: callers reach this only in Paused, when player is set.
        player.start();
        setState(PlayerState.Playing);
    }

    /**
     * Releases the player and forgets the current track.
     */
    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlayerState.Stopped);
        // Ends the started service; a client still bound keeps it alive.
        stopSelf();
    }

    /**
     * Releases the player, if any.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Sets the state, keeps it on the playlist and broadcasts it.
     */
    private void setState(PlayerState newState) {
        state = newState;

        if (playlist != null) {
            // Kept on the playlist so that a saved playlist stores the state.
            playlist.playerState = newState;
        }

        Intent intent = new Intent("com.dranelix.LaguThomasAryaOffline.broadcast.STATE_CHANGED");
        intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.STATE", newState.name());
        intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    /**
     * Sends a local broadcast.
     */
    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Starts the prepared track and tells its title.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            player.start();
            setState(PlayerState.Playing);

            Intent intent = new Intent("com.dranelix.LaguThomasAryaOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.NOW_PLAYING_TEXT", getTitle());
            broadcast(intent);
        }
    }

    /**
     * Follows the playlist's repeat mode and shuffle order; at the end of the list it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // Moving on by itself, the service gives the next track fresh retries. Under ONE_TRACK
            // the same track restarts in a new player.
            retryCount = 0;

            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                startTrack(playlist.getCurrentItem());
            } else {
                // The end of the list without ALL_TRACKS, or no playlist, stops the player and the
                // service.
                stop();
            }
        }
    }

    /**
     * A track that fails while it prepares or plays.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            failed();
        }

        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * Tells the position reached by a seek.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == player) {
            Intent intent = new Intent("com.dranelix.LaguThomasAryaOffline.broadcast.POSITION_CHANGED");
            intent.putExtra("com.dranelix.LaguThomasAryaOffline.extra.SEEK_POSITION", mp.getCurrentPosition());
            broadcast(intent);
        }
    }
}
