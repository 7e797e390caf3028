package com.dranelix.LaguThomasAryaOffline;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<Audio622764> controller;
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /**
     * Gives every data source MediaPlayer opens the same media info.
     *
     * @param durationMillis The duration of each track.
     */
    public static void giveMediaInfo(final int durationMillis) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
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
        bindable(AudioService.class);
        bindable(AudioCacheService.class);
        controller = Robolectric.buildActivity(Audio622764.class).setup();
        settle();
        return controller.get();
    }

    /**
     * Creates the service and hands its binder to bindService.
     */
    private void bindable(Class<? extends Service> cls) {
        ServiceController<? extends Service> service = Robolectric.buildService(cls).create();
        running.put(cls, service);
        ComponentName name = new ComponentName(app, cls);
        IBinder binder = service.get().onBind(new Intent().setComponent(name));
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
    }

    /**
     * The running instance of a service class, or null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        return (controller != null) ? (T) controller.get() : null;
    }

    /**
     * Delivers the started intents and runs every looper until nothing is left to do.
     */
    public void settle() {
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
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            settle();
            if (condition.holds()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private boolean deliver() {
        boolean worked = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            worked = true;
            Class<?> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceClass = (Class<? extends Service>) cls;
            ServiceController<? extends Service> service = running.get(serviceClass);
            if (service == null) {
                service = Robolectric.buildService(serviceClass, intent).create();
                running.put(serviceClass, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            idle();
        }
        // An IntentService that stopped itself once its queue ran dry is destroyed, as on a phone.
        for (Class<?> cls : running.keySet().toArray(new Class<?>[0])) {
            Service service = running.get(cls).get();
            if ((service instanceof IntentService) && shadowOf(service).isStoppedBySelf()) {
                running.remove(cls).destroy();
                worked = true;
            }
        }
        return worked;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ((looper != Looper.getMainLooper()) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
