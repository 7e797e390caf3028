package com.dranelix.LaguThomasAryaOffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Gives the titles of the app's activities, listed by package-relative class name in R.array.activity_000_classes.
 */
public final class ActivityTitles {

    /**
     * Holds only static calls and is never instantiated.
     */
    private ActivityTitles() {
    }

    /**
     * Gets the title of an activity: its label in the manifest.
     *
     * @param context The context.
     * @param index The index of the activity in R.array.activity_000_classes.
     * @return The title, or "" when the index names no activity of the manifest.
     */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);

        // An index outside the array gives "" rather than throwing, the same answer as a class the
        // manifest does not declare.
        if ((index < 0) || (index >= classes.length)) {
            return "";
        }

        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        try {
            // The array holds names relative to the package, so the full class name is the package
            // name, a dot and the array entry.
            return pm.getActivityInfo(new ComponentName(packageName, packageName + "." + classes[index]), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
