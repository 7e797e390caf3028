/*
 * Plays the playlist through the player screen of Audio622764, with AudioService running on
 * ShadowMediaPlayer and every track lasting 5000 ms. Tests act as a user would, by tapping rows,
 * clicking buttons or choosing menu items, and each helper settles the host afterwards so that the
 * service and the views have caught up before any assertion. elapse advances the main looper's
 * clock, which drives track progress and completion. The players list records every shadow player
 * created, so its size counts how many times the service tried to open a track.
 */
package com.dranelix.LaguThomasAryaOffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.dranelix.LaguThomasAryaOffline.AudioService.PlayerState.Paused;
import static com.dranelix.LaguThomasAryaOffline.AudioService.PlayerState.Playing;
import static com.dranelix.LaguThomasAryaOffline.AudioService.PlayerState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing the playlist through the player screen: AudioService on ShadowMediaPlayer (5 s tracks).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Host host;
    private Audio622764 activity;
    private AudioService service;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void start() {
        Host.giveMediaInfo(5000);
        // Every MediaPlayer that the service creates is recorded here; players.size() counts
        // opening attempts, including retries.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        host = new Host();
        activity = host.start();
        service = host.service(AudioService.class);
    }

    private void tap(int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private void elapse(long millis) {
        // Advances the main looper clock by millis, which moves the shadow players forward and
        // fires their completion.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean marked(int row) {
        // The selected row is the one whose background is a ColorDrawable.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).getBackground() instanceof ColorDrawable;
    }

    private void assertPlaying(String title) {
        assertEquals(Playing, service.getState());
        assertEquals(title, service.getTitle());
        assertEquals(title, text(R.id.track_title));
    }

    @Test
    public void tapPlaysTrackThenPausePlayAndStop() {
        tap(0);
        assertPlaying("Song One");
        // A 5000 ms track gives 5 seconds, 0 minutes and 0 hours, which TimeFormatter shows as
        // "0:05".
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        elapse(2000);
        assertEquals("0:02", text(R.id.time_current));
        click(R.id.pause);
        assertEquals(Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        int position = service.getPosition();
        assertTrue(position >= 2000);
        elapse(1000);
        // The position stays frozen while paused, even though a further second has passed.
        assertEquals(position, service.getPosition());

        click(R.id.play);
        assertPlaying("Song One");
        assertTrue(service.getPosition() >= position);
        // Resuming reuses the same player rather than creating a new one.
        assertEquals(1, players.size());

        menu(R.id.stop);
        assertEquals(Stopped, service.getState());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPrevMoveWhilePlayingOnlyTheSelectionWhenStopped() {
        tap(0);
        click(R.id.next);
        assertPlaying("Song Two");
        click(R.id.prev);
        // From Song Two, prev goes to Song One and then wraps to the last track, Song Three.
        click(R.id.prev);
        assertPlaying("Song Three");

        menu(R.id.stop);
        // While stopped, next only moves the selection, wrapping from index 2 to 0, and does not
        // start playback.
        click(R.id.next);
        assertEquals(Stopped, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(marked(0));
        assertFalse(marked(2));
    }

    @Test
    public void playOnANewScreenPlaysTheFirstTrack() {
        click(R.id.play);
        assertPlaying("Song One");
        assertTrue(marked(0));
    }

    @Test
    public void completionFollowsRepeatModeAndShuffleOrder() {
        tap(0);
        // 5100 ms is past the 5000 ms track length, so completion fires.
        elapse(5100);
        assertPlaying("Song Two");
        tap(2);
        elapse(5100);
        // With repeat off, completing the last track, at index 2, stops playback.
        assertEquals(Stopped, service.getState());

        menu(R.id.repeat_mode_all);
        tap(2);
        elapse(5100);
        assertPlaying("Song One");

        menu(R.id.repeat_mode_single);
        elapse(5100);
        assertPlaying("Song One");
        // Repeat single restarts the same track, so the position is back near its start.
        assertTrue(service.getPosition() < 1000);

        menu(R.id.repeat_mode_off);
        click(R.id.indicator_shuffle);
        List<Integer> order = service.getPlaylist().shuffleOrder;
        tap(order.get(0));
        elapse(5100);
        // With shuffle on, completion moves to the next index in shuffleOrder, not in list order.
        assertEquals((int) order.get(1), service.getPlaylist().getCurrentIndex());
        assertEquals(Playing, service.getState());
    }

    @Test
    public void dragOnSeekBarSeeks() {
        tap(1);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser is true, as in a drag; the service's position and the bar may differ from 3000
        // by less than 100 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.settle();
        assertTrue(Math.abs(service.getPosition() - 3000) < 100);
        assertTrue(Math.abs(bar.getProgress() - 3000) < 100);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void failedStreamIsRetriedThenErrorsAndCachedFileIsPlayed() throws Exception {
        String url = "http://127.0.0.1:9/song.mp3";
        AudioItem item = service.getPlaylist().getItem(0);
        item.uri = url;
        item.type = AudioItem.Type.REMOTE;
        // Port 9 together with the registered exception makes every attempt to open this stream
        // fail.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("down"));
        tap(0);
        // One tap created four players, so a failing stream is opened four times in all before the
        // error is shown.
        assertEquals(4, players.size());
        assertEquals(Stopped, service.getState());
        assertEquals(activity.getString(R.string.error_audio_track_is_invalid), text(R.id.track_title));

        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        cache.setPath(url, "song.mp3");
        cache.setDownloaded(url, true);
        File file = new File(cache.getCachedPath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // A downloaded cache entry with a real file now exists, so the same tap plays the local
        // file instead of streaming.
        tap(0);
        assertPlaying("Song One");
        assertFalse(service.isStreaming());
        // The fifth player, at index 4, is the one for the second tap, and its source is the
        // cached file's path.
        assertEquals(DataSource.toDataSource(file.getPath()), players.get(4).getDataSource());

        // An asset that can't be opened is not tried again.
        service.getPlaylist().getItem(1).uri = "missing.ogg";
        tap(1);
        // Only one more player, from 5 to 6, so a missing asset is not retried.
        assertEquals(6, players.size());
        assertEquals(Stopped, service.getState());
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItThenPlaysUnlessPlayOnLoadIsDropped() throws Exception {
        Playlist shown = service.getPlaylist();
        new Playlist.PlaylistFile(shown).save(activity, "Audio622764_playlist.json");
        Intent load = Audio622764_PlaylistManager.createLoadIntent(activity, "Audio622764_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, activity, AudioService.class)
                .putExtra("com.dranelix.LaguThomasAryaOffline.extra.TRACK_INDEX", 2)
                .putExtra("com.dranelix.LaguThomasAryaOffline.extra.PLAYLIST_ID", shown.playlistId)
                .putExtra("com.dranelix.LaguThomasAryaOffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1, load, 0));
        // With no playlist held, the play intent's PLAYLIST_LOAD_INTENT must load the saved file
        // before track 2 can play.
        service.setPlaylist(null);
        activity.startService(play);
        host.settle();
        assertPlaying("Song Three");
        assertTrue(shown.matches(service.getPlaylist()));

        menu(R.id.stop);
        service.setPlaylist(null);
        service.onStartCommand(play, 0, 1);
        // Turned off after the command but before settling, so the playlist loads and playback
        // never starts.
        service.setPlayOnLoad(false);
        host.settle();
        assertEquals(Stopped, service.getState());
    }
}
