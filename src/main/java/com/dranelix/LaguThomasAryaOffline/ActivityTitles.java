package com.dranelix.LaguThomasAryaOffline;

import android.content.Context;

// SKELETON: API contract only, to be filled in (issue 4).
public final class ActivityTitles {
    public static String getTitle(Context context, int index) {
        return "";
    }
}
