package com.dranelix.LaguThomasAryaOffline;

import android.content.Context;

// SKELETON: API contract only, to be filled in (issue 4).
public final class ThemeAttributes {
    public static int getAttrColor(Context context, int attr) {
        return 0;
    }

    public static int getThemeAttrValue(Context context, int attr) {
        return 0;
    }

    public static int getThemeResource(Context context, int themeId) {
        return 0;
    }

    public static int getColorOfTheme(int resourceId) {
        return 0;
    }

    public static int getSecondaryColor(int resourceId, int defaultColor) {
        return defaultColor;
    }
}
