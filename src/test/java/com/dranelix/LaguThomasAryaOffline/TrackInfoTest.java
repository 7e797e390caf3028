/*
 * Robolectric tests that pick "Track info" from the row context menu of Audio622764 and check
 * either the info dialog's fields or the "no track info" toast, for shipped tracks, remote files
 * and live streams. Live-stream tests run a loopback HttpServer that serves a status page at
 * /7.html. A latch shared with its handler can hold the reply until the test lets it go, and a
 * volatile flag records when the reply has been sent. stopServer counts the latch down before
 * stopping the server.
 */
package com.dranelix.LaguThomasAryaOffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Track info from the context menu: shipped tracks, remote files and live streams.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    private HttpServer server;
    /**
     * Count of one, and awaited only by handlers built with hold set, so a single countDown frees
     * every waiting reply.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's handler thread and polled from the test thread, hence volatile.
     */
    private volatile boolean answered;

    @After
    public void stopServer() {
        // Frees a handler still blocked on the latch so its thread does not wait forever after the
        // test.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts a loopback server whose /7.html is the page; returns a stream URL on it. */
    private String serve(final String page, final boolean hold) throws IOException {
        // Port 0 lets the system pick a free port, which is read back when building the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (hold) {
                        // With hold set, the reply waits until the test or teardown counts the
                        // latch down.
                        release.await();
                    }
                } catch (InterruptedException e) {
                    // handle may only throw IOException, so the interruption is wrapped in one.
                    throw new IOException(e);
                }
                byte[] body = page.getBytes("UTF-8");
                // The content length is the UTF-8 byte count, not the character count.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
                // Set only after the body is written and the exchange closed, so a test seeing it
                // knows the reply was fully sent.
                answered = true;
            }
        });
        server.start();
        // Only /7.html has a handler; the URL names the same host and port with path /stream.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Saves a playlist of the tracks (uri, type pairs) for the screen to load, then starts it. */
    private Audio622764 startWith(String... tracks) throws IOException {
        host.savePlaylist(tracks);
        return host.start();
    }

    /** Long-presses a row and picks "Track info". */
    private void trackInfo(Audio622764 activity, int row) {
        host.contextMenu(activity, row, R.string.audio_context_menu_track_info);
    }

    /** The info dialog once it shows, else null. */
    private Dialog infoDialog(long waitMillis) {
        host.waitFor(new Host.Condition() {
            @Override
            public boolean holds() {
                // A toast also ends the wait, so failure cases return early instead of running out
                // the full time.
                return (info() != null) || (ShadowToast.getTextOfLatestToast() != null);
            }
        }, waitMillis);
        return info();
    }

    private static Dialog info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Skips AlertDialogs and any dialog lacking title_text, so some other dialog is not taken
        // for the info dialog.
        return ((dialog != null) && dialog.isShowing() && !(dialog instanceof AlertDialog)
                && (dialog.findViewById(R.id.title_text) != null)) ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden views read as null, so assertNull checks that a field is hidden.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void shippedTrackShowsItsTitleAndDescription() {
        Host.giveMediaInfo(5000);
        Audio622764 activity = host.start();
        trackInfo(activity, 1);
        Dialog dialog = infoDialog(5000);
        assertEquals("Song Two", text(dialog, R.id.title_text));
        assertEquals("The second short song.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsItsServerStatus() throws IOException {
        // The page "5,1,9,100,4,128,Band - Song, live" yields listeners 5, peak 9, max 100, unique
        // 4 and bitrate 128, and everything after the sixth comma, its own comma included, becomes
        // the song shown under the title.
        Audio622764 activity = startWith(serve("<html><body>5,1,9,100,4,128,Band - Song, live</body></html>", false), "live");
        trackInfo(activity, 0);
        Dialog dialog = infoDialog(10000);
        assertEquals("Track 0\n\nBand - Song, live", text(dialog, R.id.title_text));
        assertEquals("The stream is online.\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void silentServerGivesToastThenEmptyInfoAtOnce() throws IOException {
        String url = serve("", false);
        // Stopping the server before use leaves a URL whose port has no server, so the lookup gets
        // no page.
        server.stop(0);
        server = null;
        Audio622764 activity = startWith(url, "live");
        trackInfo(activity, 0);
        assertNull(infoDialog(10000));
        assertEquals(activity.getString(R.string.no_track_info_available), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        trackInfo(activity, 0);
        // info() is read without waiting, so the second pick must show the dialog at once, with
        // the title only and no status.
        Dialog dialog = info();
        assertEquals("Track 0", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void pageWithoutAllFieldsIsNoInfo() throws IOException {
        // Five fields, no bitrate or song, must count as no info.
        Audio622764 activity = startWith(serve("<html><body>5,1,9,100,4</body></html>", false), "live");
        trackInfo(activity, 0);
        assertNull(infoDialog(10000));
        assertEquals(activity.getString(R.string.no_track_info_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteFileThatCantBeReadIsNoInfo() throws IOException {
        // The retriever shadow throws for bad.mp3 only, so good.mp3 still opens a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:1/bad.mp3"), new IllegalArgumentException());
        Audio622764 activity = startWith("http://127.0.0.1:1/good.mp3", "remote", "http://127.0.0.1:1/bad.mp3", "remote");
        trackInfo(activity, 0);
        assertEquals("Track 0", text(infoDialog(5000), R.id.title_text));
        trackInfo(activity, 1);
        host.waitFor(new Host.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        }, 5000);
        assertEquals(activity.getString(R.string.no_track_info_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledLookupShowsNothing() throws IOException {
        Audio622764 activity = startWith(serve("<html><body>5,1,9,100,4,128,Song</body></html>", true), "live");
        trackInfo(activity, 0);
        // Cancels the dialog shown while the held lookup is pending.
        ShadowDialog.getLatestDialog().cancel();
        release.countDown();
        // Waits until the late reply is actually sent, so the checks below see what happens once
        // it arrives after the cancel.
        host.waitFor(new Host.Condition() {
            @Override
            public boolean holds() {
                return answered;
            }
        }, 10000);
        assertNull(infoDialog(500));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
