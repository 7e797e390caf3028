package com.dranelix.LaguThomasAryaOffline;

import android.os.Handler;

// SKELETON: API contract only, to be filled in (issue 4).
public class BlinkTimer {
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    boolean running;
    final Runnable blinkRunnable;

    public BlinkTimer(Runnable runnable) {
        blinkRunnable = runnable;
    }

    public void reset() {
    }
}
