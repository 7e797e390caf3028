/*
 * Drives SetRingtoneService from the screen's context menu and directly, against a content
 * provider that takes MediaStore's "media" authority and keeps the inserted rows in a static list.
 * phone() runs before each test: it mounts storage, grants both permissions, clears the rows and
 * registers the provider. Results are read back through RingtoneManager's default URIs, the rows'
 * data paths and the copied files. A loopback HTTP server supplies a remote file and a missing
 * one, and a saved playlist holding a live stream is checked for its toast.
 */
package com.dranelix.LaguThomasAryaOffline;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.media.RingtoneManager.getActualDefaultRingtoneUri;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's extra keys and broadcast action names.
     */
    private static final String SERVICE = "com.dranelix.LaguThomasAryaOffline.SetRingtoneService.";

    /**
     * Stands in for the phone's MediaStore provider, which Robolectric lacks (it only records inserts): keeps the rows,
     * and deletes a row's file together with the row, as the phone's provider does from Android 10 on.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static so the tests can read what the registered instance stored. A row's id is its list
         * position plus one, and a deleted row becomes null so later ids keep their positions.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * The new row's id is the list size, so the first insert ends in /1, which the parseId
         * minus one lookup relies on.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        /**
         * Matches rows only by the data path in args[0], ignoring where; each match deletes the
         * file, nulls the row and is counted.
         */
        @Override public int delete(Uri uri, String where, String[] args) {
            int count = 0;
            for (int i = 0; i < rows.size(); i++) {
                if ((rows.get(i) != null) && args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                    new File(args[0]).delete();
                    rows.set(i, null);
                    count++;
                }
            }
            return count;
        }
        /**
         * Query, update and getType do nothing and return null, 0 and null.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    private final Host host = new Host();

    @Before
    public void phone() {
        // A phone with its storage mounted, where the user has allowed both permissions.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both permissions are granted to the application, so any permission check the service
        // makes passes.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreStandIn.rows.clear();
        // Registering under "media", MediaStore's authority, routes the service's inserts and
        // deletes through the content resolver to this class.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    @Test
    public void contextMenuSetsEachSoundToTheCopiedTrack() throws Exception {
        Audio622764 activity = host.start();
        // The four arrays are parallel: index i gives the sound type, its row flag, its public
        // folder and its menu entry.
        final int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] choices = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        // The ringtone is set a second time, over the copy and the row of the first.
        for (int j = 0; j < 4; j++) {
            // j runs 0 to 3, so i goes 0, 1, 2, 0 and the ringtone is set twice.
            final int i = j % 3;
            // String.valueOf turns a default that is not yet set into "null", so the comparison
            // works before the first set.
            final String before = String.valueOf(getActualDefaultRingtoneUri(host.app, types[i]));
            host.contextMenu(activity, 1, choices[i]);
            // Settles and sleeps for up to 5 s until the default for this type changes.
            assertTrue(host.waitFor(new Host.Condition() {
                @Override
                public boolean holds() {
                    return !before.equals(String.valueOf(getActualDefaultRingtoneUri(host.app, types[i])));
                }
            }, 5000));
            Uri sound = getActualDefaultRingtoneUri(host.app, types[i]);
            assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
            // parseId minus one gives the row's position in the list.
            ContentValues row = MediaStoreStandIn.rows.get((int) ContentUris.parseId(sound) - 1);
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            // Row 1 of the list is song_two.ogg; the copy lands in the type's public folder under
            // the asset's file name.
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "song_two.ogg"), copy);
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets/song_two.ogg").toPath()), Files.readAllBytes(copy.toPath()));
            // The row marks the chosen type true and the next type in the cycle false.
            assertEquals(Arrays.asList(true, false), Arrays.asList(row.getAsBoolean(flags[i]), row.getAsBoolean(flags[(i + 1) % 3])));
        }
    }

    @Test
    public void remoteFileIsDownloadedAndAFailedDownloadReportsError() throws Exception {
        final byte[] tone = {7, 1, 2, 3, 5};
        // Port 0 lets the system pick a free port; the server listens on loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Only /tone.mp3 has a handler, so /missing.mp3 gets the server's 404.
                exchange.sendResponseHeaders(200, tone.length);
                exchange.getResponseBody().write(tone);
                exchange.close();
            }
        });
        server.start();
        final List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // results is never cleared, so the expected counts are cumulative: 1 after the first
            // call, 2 after the second.
            setSound(base + "/tone.mp3", TYPE_NOTIFICATION, results, 1);
            setSound(base + "/missing.mp3", TYPE_ALARM, results, 2);
        } finally {
            server.stop(0);
        }
        // The broadcasts arrive in order: set for the download, then error for the missing file.
        assertEquals(Arrays.asList(SERVICE + "RINGTONE_SET", SERVICE + "ERROR"), results);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone.mp3");
        assertArrayEquals(tone, Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getPath(), MediaStoreStandIn.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        // The only inserted row has id 1.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION).toString());
        // A failed download leaves the alarm default unset.
        assertNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
    }

    @Test
    public void liveStreamGetsTheToast() throws Exception {
        // A saved playlist holding a live stream, which the screen loads at its start.
        host.savePlaylist("http://127.0.0.1/live", "live");
        // The saved playlist's single live-stream track becomes row 0.
        Audio622764 activity = host.start();
        host.contextMenu(activity, 0, R.string.audio_context_menu_notification_sound);
        // The toast names the chosen sound kind through a format string.
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // A live stream inserts no row.
        assertTrue(MediaStoreStandIn.rows.isEmpty());
    }

    /**
     * Starts the service for a remote item, as the screen does, and waits for its answer.
     */
    private void setSound(String url, int type, final List<String> results, final int count) {
        // A remote item, built here instead of coming from the screen's list.
        AudioItem item = new AudioItem();
        item.uri = url;
        item.title = "Tone";
        item.type = AudioItem.Type.REMOTE;
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", item);
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        host.app.startService(intent);
        // Waits until count broadcasts, of either action, have arrived.
        assertTrue(host.waitFor(new Host.Condition() {
            @Override
            public boolean holds() {
                return results.size() == count;
            }
        }, 5000));
    }
}
