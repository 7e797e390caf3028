package com.dranelix.LaguThomasAryaOffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt: it fetches and shows nothing, so the ad slot stays empty.
 * It keeps the calls the screens make (loadAd, reload) in place.
 */
public final class AdManager {

    /**
     * Holds only static calls and is never instantiated; the empty bodies leave the ad slot as the
     * layout built it.
     */
    private AdManager() {
    }

    /**
     * Would load an ad into the slot; the stand-in leaves the slot empty.
     *
     * @param activity The activity showing the slot.
     * @param layout The ad slot.
     */
    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Would load the shown ads again; the stand-in has none.
     */
    public static void reload() {
    }
}
