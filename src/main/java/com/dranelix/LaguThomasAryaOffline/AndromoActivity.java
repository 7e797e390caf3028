package com.dranelix.LaguThomasAryaOffline;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

// SKELETON: API contract only, to be filled in (issue 4).
public abstract class AndromoActivity extends AppCompatActivity {

    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected void setToolbarTitle(int resId) {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    protected void onToolbarSwatchReady(int backColor, int headColor) {
    }

    public void onDelayedAdLoad() {
    }
}
