package com.dranelix.LaguThomasAryaOffline;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the subclass's layout, makes the layout's toolbar the action bar and tells
 * the subclass the toolbar's colour once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent to go up to.
     */
    public static class ParentChecker {

        /**
         * Checks whether the activity has a parent activity to go up to: one named as its parent in the manifest.
         *
         * @param activity The activity.
         * @param style The navigation style of the activity; Up works the same in every style.
         * @return True if the activity has a parent activity.
         */
        public boolean isReachable(Activity activity, String style) {
            // Only the manifest's parent entry is checked; the style argument never changes the
            // answer.
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    /**
     * Sets the layout of the activity with one of the setContentView(...) methods.
     */
    protected abstract void setContentView();

    /**
     * @return The kind of activity, as analytics would name it.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * @return The title of the activity, as analytics would name it.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * @return True if the activity colours its own window.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return The package-relative class names of the app's activities, the possible parents of this one.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * @return True if the activity shows the details of an item of another activity.
     */
    protected abstract boolean isDetailActivity();

    /**
     * @return True if the activity has a parent to go up to, so the toolbar shows Up.
     */
    protected abstract boolean isParentReachable();

    /**
     * @return True if the layout's toolbar (R.id.toolbar) is to be the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the layout of the subclass and, when the toolbar is enabled, makes the layout's toolbar the action bar,
     * with Up shown only when the parent is reachable.
     *
     * @param savedInstanceState The saved state, or null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be in place before R.id.toolbar can be looked up below.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            // A layout without R.id.toolbar gets no action bar from it, and Up is not set.
            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();

                // getSupportActionBar can still return null; Up is shown only when a parent is
                // reachable.
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Hands the toolbar's colour to onToolbarSwatchReady, now that the subclass has built its views.
     *
     * @param savedInstanceState The saved state, or null.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after the subclass's onCreate, so its views and the toolbar's background are in
        // place.
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            if (toolbar != null) {
                Drawable background = toolbar.getBackground();
                // Only a plain colour background gives a colour; a gradient, image or missing
                // background gives -1. Opaque white is also -1 (0xFFFFFFFF), so the callback sees
                // a white toolbar and no colour alike.
                int backColor = (background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor() : -1;

                // The head colour is always -1 here, so subclasses fall back to the toolbar
                // theme's colour.
                onToolbarSwatchReady(backColor, -1);
            }
        }
    }

    /**
     * Sets the title shown in the toolbar.
     *
     * @param resId The string resource of the title.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes the options menu the subclass has filled.
     *
     * @param inflater The inflater the subclass used.
     * @param menu The menu.
     * @param flag Kept for the subclass's call; the base adds no items of its own.
     * @return True if the menu is to be displayed.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Gives the platform's default answer; the inflater and flag are not used here.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the toolbar's colour is known.
     *
     * @param backColor The toolbar's background colour, or -1 if it has none.
     * @param headColor The colour for the views drawn on the toolbar's colour, or -1 to use the toolbar theme's.
     */
    protected void onToolbarSwatchReady(int backColor, int headColor) {
    }

    /**
     * Called when the ad slot is to be loaded again. The base has no ad of its own.
     */
    public void onDelayedAdLoad() {
    }
}
