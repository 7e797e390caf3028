package com.dranelix.LaguThomasAryaOffline;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part under Robolectric: it creates the services the app binds or starts, hands their
 * binders to bindService, delivers the intents the app starts and runs the loopers, as Android
 * would. MediaPlayer is the host's too: every data source it plays is given a duration.
 */
public class Host {

    /**
     * A condition to wait for.
     */
    public interface Condition {
        boolean holds();
    }

    /**
     * The application Robolectric builds for this test; every service, file and preference below
     * goes through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<Audio622764> controller;
    /**
     * One controller per service class, so a started intent reaches the same instance that
     * bindService hands out, not a second one.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Counts every start across all services, so each startCommand gets a new id; the first is 1.
     */
    private int startId;

    /**
     * A new process: the LocalBroadcastManager of an earlier one, with its receivers, is gone.
     */
    public Host() {
        try {
            // LocalBroadcastManager keeps its instance in a static field that outlives one test.
            // Clearing it drops the receivers an earlier test registered. If the field is renamed,
            // the constructor throws IllegalStateException.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives every data source MediaPlayer opens the same media info.
     *
     * @param durationMillis The duration of each track.
     */
    public static void giveMediaInfo(final int durationMillis) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // The second argument is the preparation delay. At 0, prepare finishes without
                // waiting.
                return new ShadowMediaPlayer.MediaInfo(durationMillis, 0);
            }
        });
    }

    /**
     * Starts the launcher activity, with the bound services in place, and runs until nothing is left to deliver.
     *
     * @return The activity.
     */
    public Audio622764 start() {
        // The bindings must be in place before setup, which runs onCreate and onStart. A
        // bindService made earlier gets no binder. AudioService is reachable by both actions.
        bindable(AudioService.class, "com.dranelix.LaguThomasAryaOffline.audio.action.START", "com.dranelix.LaguThomasAryaOffline.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.dranelix.LaguThomasAryaOffline.AudioCache.action.START");
        controller = Robolectric.buildActivity(Audio622764.class).setup();
        settle();
        return controller.get();
    }

    /**
     * Creates the service and hands its binder to bindService for the intents the app binds it with.
     */
    /**
     * Saves the playlist the screen loads at its start, one track per uri and type pair, titled "Track i".
     */
    public void savePlaylist(String... tracks) throws IOException {
        // Uri and type come in pairs, so an odd last element is dropped: five strings give two
        // tracks.
        int n = tracks.length / 2;
        String[] files = new String[n];
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = tracks[2 * i];
            titles[i] = "Track " + i;
            types[i] = tracks[(2 * i) + 1];
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio622764/playlist_0", null);
        builder.ownerName = Audio622764.class.getName();
        // The titles also serve as the third array.
        builder.addTracks(files, titles, titles, types);
        new Playlist.PlaylistFile(builder.build()).save(app, "Audio622764_playlist.json");
    }

    /**
     * Long-presses a row of the track list and picks the entry of its context menu, as a user does.
     */
    public void contextMenu(Audio622764 activity, int row, int entry) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // performLongClick is false when no listener took the press. The row is a laid-out child,
        // not an adapter position.
        if (!list.getChildAt(row).performLongClick()) {
            throw new AssertionError("No context menu on row " + row);
        }
        // The context menu appears as the latest alert dialog, and its items are in its list.
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        String text = activity.getString(entry);
        for (int i = 0; i < menu.getCount(); i++) {
            // Items are matched by their text against the localized entry string.
            if (text.equals(menu.getItemAtPosition(i).toString())) {
                shadowOf(menu).performItemClick(i);
                // Lets the services that the choice started run before returning.
                settle();
                return;
            }
        }
        throw new AssertionError("No " + text + " in the context menu");
    }

    private void bindable(Class<? extends Service> cls, String... actions) {
        ServiceController<? extends Service> service = Robolectric.buildService(cls).create();
        running.put(cls, service);
        ComponentName name = new ComponentName(app, cls);
        // onBind runs once here, and that one binder is handed out for every action.
        IBinder binder = service.get().onBind(new Intent().setComponent(name));
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name, binder);
        }
    }

    /**
     * The running instance of a service class, or null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        // The map is keyed by class, so the cast matches the stored controller.
        return (controller != null) ? (T) controller.get() : null;
    }

    /**
     * Delivers the started intents and runs every looper until nothing is left to do.
     */
    public void settle() {
        // Ends after three rounds in a row with nothing delivered or destroyed. Any work resets
        // the count, so starts queued while idling are picked up next round. This never ends if
        // every round does work.
        for (int quiet = 0; quiet < 3; ) {
            boolean worked = deliver();
            idle();
            quiet = worked ? 0 : quiet + 1;
        }
    }

    /**
     * Settles until the condition holds, for at most the timeout; background threads get time to run.
     *
     * @return Whether the condition held.
     */
    public boolean waitFor(Condition condition, long timeoutMillis) {
        // Wall-clock time, because background threads run in real time while loopers are idled by
        // hand.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            settle();
            if (condition.holds()) {
                return true;
            }
            // The condition is checked before the deadline, so the round that crosses the deadline
            // still counts.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // Gives background threads (downloads, copies) time to progress between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt counts as the condition not holding. The catch clears the interrupt
                // flag.
                return false;
            }
        }
    }

    private boolean deliver() {
        boolean worked = false;
        Intent intent;
        // Each call pops one started intent, so every intent is delivered once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            worked = true;
            Class<?> cls;
            try {
                // A started intent must name its component; an implicit one fails here.
                cls = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceClass = (Class<? extends Service>) cls;
            ServiceController<? extends Service> service = running.get(serviceClass);
            // A service that is not running yet is created from the first intent that starts it.
            if (service == null) {
                service = Robolectric.buildService(serviceClass, intent).create();
                running.put(serviceClass, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // Idling after each start lets an IntentService worker handle this intent before the
            // next one arrives.
            idle();
        }
        // An IntentService that stopped itself once its queue ran dry is destroyed, as on a phone.
        for (Class<?> cls : running.keySet().toArray(new Class<?>[0])) {
            Service service = running.get(cls).get();
            if ((service instanceof IntentService) && shadowOf(service).isStoppedBySelf()) {
                running.remove(cls).destroy();
                // A destroy counts as work, so settle runs another round after it.
                worked = true;
            }
        }
        return worked;
    }

    private static void idle() {
        // The main looper is idled first and last, so work the other loopers post back to it runs
        // within the same call.
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Loopers of threads that have ended are skipped.
            if ((looper != Looper.getMainLooper()) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
