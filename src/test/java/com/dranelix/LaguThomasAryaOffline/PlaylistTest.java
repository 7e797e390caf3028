/*
 * Checks Playlist's stepping, saving, loading and parceling, the playlist manager service's load,
 * expand and cancel broadcasts, and the app's rebuild of a stale saved file. build makes playlists
 * of up to three tracks of asset, remote and live type, and walk records the index each step lands
 * on. send starts the manager through Host, settles, and returns the first broadcast caught by the
 * receiver that listen registers. saveAged rewrites a saved file's timestamp to set its age. Each
 * test gets a new Host, which drops the LocalBroadcastManager and its receivers.
 */
package com.dranelix.LaguThomasAryaOffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.dranelix.LaguThomasAryaOffline.Audio622764_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's extra keys; send appends FILENAME and the names of the resource
     * arrays.
     */
    private static final String X = "com.dranelix.LaguThomasAryaOffline.PlaylistManager.extra.";
    private static final String FILE = "Audio622764_playlist.json";
    private final Host host = new Host();
    /**
     * Broadcasts seen by listen's receiver, in arrival order; send clears it before each start.
     */
    private final List<Intent> got = new ArrayList<>();

    private static Playlist build(int tracks, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        // Arrays.copyOf keeps the first tracks entries, so build(1, ...) gives only the asset "a".
        // The same array serves as uris, titles and descriptions.
        String[] s = Arrays.copyOf(new String[] {"a", "http://h/b.mp3", "http://h/live"}, tracks);
        String[] types = Arrays.copyOf(new String[] {"asset", "remote", "live"}, tracks);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio622764/playlist_0", "T");
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        builder.ownerName = Audio622764.class.getName();
        return builder.addTracks(s, s, s, types).build();
    }

    /** Steps a playlist from the given index; returns the indexes visited, -9 for a refused step. */
    private static String walk(Playlist p, int from, String steps) {
        // From -1 the first step lands on index 0, as the first walk shows.
        p.setCurrentIndex(from);
        StringBuilder out = new StringBuilder();
        for (char c : steps.toCharArray()) {
            // 'p' steps back, 'c' advances as completed, and any other letter (the tests use 'm')
            // advances manually.
            boolean moved = (c == 'p') ? p.previous() : p.advance((c == 'c') ? Playlist.AdvanceReason.COMPLETED : Playlist.AdvanceReason.MANUAL);
            // -9 is never a valid index, so it marks a refused step; the current index stays where
            // it was.
            out.append(moved ? p.getCurrentIndex() : -9).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist p = build(3, null, Playlist.RepeatMode.OFF);
        // With repeat off, completing the last track is refused.
        assertEquals("0 1 2 -9", walk(p, -1, "cccc"));
        // From index 2 a manual advance wraps to 0 even with repeat off, then previous goes back
        // 0, 2, 1.
        assertEquals("0 2 1", walk(p, 2, "mpp"));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK holds index 1 on each completion, while manual steps still move on 1, 2, 0.
        assertEquals("1 1 2 0", walk(p, 1, "ccmm"));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps a completion from the last index 2 to 0.
        assertEquals("0 1", walk(p, 2, "cc"));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        // A fixed order 2, 0, 1 makes the walk predictable: completions go 0, 1, then refuse at
        // the order's end; previous goes 0, 2, then wraps to 1; a manual step from the last
        // position wraps to 2.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals("0 1 -9 0 2 1 2", walk(p, 2, "cccpppm"));
        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        Collections.sort(order);
        // shuffle must produce a permutation of every index, so the sorted order is 0, 1, 2.
        assertEquals(Arrays.asList(0, 1, 2), order);
        assertFalse(p.isValidIndex(3) || p.isCurrent(-1));
        assertNull(p.getItem(5));
        assertNull(p.getUri(-1));
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder(host.app);
        cancelled.cancel();
        // A cancelled builder builds null even after tracks are added.
        assertNull(cancelled.addTracks(new String[] {"a"}, new String[] {"a"}, new String[] {"a"}, new String[] {"asset"}).build());
    }

    @Test
    public void saveThenLoadGivesAnEqualPlaylist() throws Exception {
        Playlist p = build(3, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // Track 1 is the remote one, track 2 the live stream with a uri, track 0 the asset, for
        // which hasUri is false.
        assertTrue(p.getItem(1).isCacheable() && p.getItem(2).type.isLiveStream() && p.getItem(2).hasUri() && !p.getItem(0).hasUri());
        p.items.get(0).artist = "Art";
        p.audioFolder = "music";
        p.playlistSource = Playlist.PlaylistSource.AUTOMATIC;
        // A manual advance gives currentIndex and lastAdvanceReason values that the round trip
        // then has to carry.
        p.advance(Playlist.AdvanceReason.MANUAL);
        p.playerState = AudioService.PlayerState.Paused;
        new Playlist.PlaylistFile(p).save(host.app, "p.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, "p.json");
        // The timestamp is written at save time, so it lies within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - file.timestamp) < 60000);
        Playlist q = new Playlist(file, host.app);
        // Comparing two lists checks every field with equals in one assertion, and a failure
        // prints all of them side by side.
        assertEquals(Arrays.asList(p.id, p.playlistId, p.title, p.ownerName, p.playlistSource, p.audioFolder, p.shuffleMode,
                p.repeatMode, p.lastAdvanceReason, p.playerState, p.currentIndex, p.items, p.shuffleOrder),
                Arrays.asList(q.id, q.playlistId, q.title, q.ownerName, q.playlistSource, q.audioFolder, q.shuffleMode,
                        q.repeatMode, q.lastAdvanceReason, q.playerState, q.currentIndex, q.items, q.shuffleOrder));
        Parcel parcel = Parcel.obtain();
        p.getItem(0).writeToParcel(parcel, 0);
        // The read position must go back to the start, or createFromParcel would read from the end
        // of the written data.
        parcel.setDataPosition(0);
        assertEquals(p.getItem(0), AudioItem.CREATOR.createFromParcel(parcel));
    }

    private Intent send(String action, String filename) {
        got.clear();
        // The extras name the string arrays for files, titles, descriptions and types, and ask for
        // a save after expanding.
        host.app.startService(new Intent(action, null, host.app, Audio622764_PlaylistManager.class).putExtra(X + "FILENAME", filename)
                .putExtra(X + "FILES_RES_ID", R.array.Audio622764_track_files).putExtra(X + "TITLES_RES_ID", R.array.Audio622764_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio622764_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio622764_track_types).putExtra(X + "SAVE_AFTER_EXPANDING", true));
        host.settle();
        // Only the first broadcast is returned; any later ones, such as the saved broadcast after
        // an expand, stay in got.
        return got.isEmpty() ? null : got.get(0);
    }

    private void listen() {
        // The default category is in the filter, so broadcasts that carry it still match.
        IntentFilter filter = new IntentFilter(BROADCAST_ACTION_PLAYLIST_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {BROADCAST_ACTION_PLAYLIST_NOT_LOADED, BROADCAST_ACTION_PLAYLIST_EXPANDED, BROADCAST_ACTION_PLAYLIST_SAVED, BROADCAST_ACTION_ERROR}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    /** Saves a one-track playlist as the activity's file, aged by the given time. */
    private void saveAged(long ageMillis) throws Exception {
        // One asset track, with null shuffle and repeat modes.
        new Playlist.PlaylistFile(build(1, null, null)).save(host.app, FILE);
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The age is set by rewriting the stored timestamp through JSON, without waiting.
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    @Test
    public void managerLoadsFreshFileAndRejectsStaleMissingOrUnreadable() throws Exception {
        listen();
        // A one-second-old file loads; the two-day-old file below comes back as STALE.
        saveAged(1000);
        Intent loaded = send(ACTION_LOAD, FILE);
        assertEquals(BROADCAST_ACTION_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("Audio622764/playlist_0", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(1, getCurrentPlaylist().size());
        saveAged(2 * 86400000L);
        assertEquals("STALE", send(ACTION_LOAD, FILE).getStringExtra(EXTRA_STATUS));
        assertEquals(BROADCAST_ACTION_PLAYLIST_NOT_LOADED, send(ACTION_LOAD, "none.json").getAction());
        assertEquals("NOT_FOUND", got.get(0).getStringExtra(EXTRA_STATUS));
        // A truncated JSON document makes the load report ERROR_LOADING.
        Files.write(host.app.getFileStreamPath(FILE).toPath(), "{\"items\":".getBytes("UTF-8"));
        assertEquals("ERROR_LOADING", send(ACTION_LOAD, FILE).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void managerExpandsFromTheArraysAndSaves() throws Exception {
        listen();
        // An empty playlist with the expected id is made current, so the expand fills it from the
        // arrays.
        setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio622764/playlist_0", "T").build());
        assertEquals(BROADCAST_ACTION_PLAYLIST_EXPANDED, send(ACTION_EXPAND, "e.json").getAction());
        // With SAVE_AFTER_EXPANDING set, the expanded broadcast is followed by a saved one.
        assertEquals(BROADCAST_ACTION_PLAYLIST_SAVED, got.get(1).getAction());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, "e.json");
        Playlist saved = new Playlist(file, host.app);
        assertEquals("Audio622764/playlist_0", saved.id);
        assertEquals(getCurrentPlaylist().items, saved.items);
        // The third entry of the files array is an asset name rather than a full uri.
        assertEquals("song_three.ogg", saved.getUri(2));
        assertTrue(saved.getItem(2).isAsset());

        // Without the arrays' ids the expand ends in an error, not as a crash that reads as loading for good.
        got.clear();
        // This intent carries no extras at all, so none of the array ids are present.
        host.app.startService(new Intent(ACTION_EXPAND, null, host.app, Audio622764_PlaylistManager.class));
        host.settle();
        assertEquals("ERROR_EXPANDING", got.get(0).getStringExtra(EXTRA_STATUS));
        assertFalse(isLoading(host.app));

        // A cancel that comes while the expand waits for the worker ends it with one cancelled error.
        ServiceController<Audio622764_PlaylistManager> manager = Robolectric.buildService(Audio622764_PlaylistManager.class).create();
        // The manager's worker looper is found by its thread name; if several live threads match,
        // the last one wins.
        Looper worker = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().contains("Audio622764_PlaylistManager") && looper.getThread().isAlive()) {
                worker = looper;
            }
        }
        // Pausing the worker keeps the expand queued, so the cancel reaches the service before the
        // expand runs.
        shadowOf(worker).pause();
        got.clear();
        manager.withIntent(new Intent(ACTION_EXPAND, null, host.app, Audio622764_PlaylistManager.class)).startCommand(0, 1);
        manager.withIntent(new Intent(ACTION_CANCEL, null, host.app, Audio622764_PlaylistManager.class)).startCommand(0, 2);
        shadowOf(worker).unPause();
        host.settle();
        // Only the cancelled error is broadcast, and readStatus keeps CANCELLED_EXPANDING.
        assertEquals(1, got.size());
        assertEquals("CANCELLED_EXPANDING", readStatus(host.app).name());
    }

    @Test
    public void appRebuildsAStaleSavedPlaylistAndSavesIt() throws Exception {
        Host.giveMediaInfo(5000);
        // The one-track file is two days old, so the activity has to rebuild the playlist at its
        // start.
        saveAged(2 * 86400000L);
        Audio622764 activity = host.start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Three items come from the resource arrays, not from the stale one-track file, and the
        // re-saved file carries a fresh timestamp.
        assertEquals(3, list.getAdapter().getItemCount());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, FILE);
        assertEquals(3, new Playlist(file, host.app).size());
        assertTrue(System.currentTimeMillis() - file.timestamp < 60000);
    }
}
