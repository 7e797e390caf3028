package com.dranelix.LaguThomasAryaOffline;

import android.os.Handler;

/**
 * Runs a Runnable every intervalMillis while running. The owner starts it by posting blinkRunnable to handler and
 * setting running; reset() stops it.
 */
public class BlinkTimer {
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    boolean running;
    final Runnable blinkRunnable;

    /**
     * @param tick The Runnable to run on each tick.
     */
    public BlinkTimer(final Runnable tick) {
        blinkRunnable = new Runnable() {
            @Override
            public final void run() {
                // A tick that runs after running was cleared neither calls tick nor posts again,
                // so clearing the flag alone ends the loop.
                if (running) {
                    tick.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    /**
     * Stops the timer: the pending tick is removed and running cleared.
     */
    public void reset() {
        handler.removeCallbacks(blinkRunnable);
        running = false;
    }
}
