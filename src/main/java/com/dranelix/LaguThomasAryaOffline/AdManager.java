package com.dranelix.LaguThomasAryaOffline;

import android.app.Activity;
import android.widget.LinearLayout;

// SKELETON: API contract only, to be filled in (issue 4).
public final class AdManager {
    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    public static void reload() {
    }
}
