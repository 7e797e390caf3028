package com.dranelix.LaguThomasAryaOffline;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player screen: what it shows on opening, the shuffle and repeat buttons, the track rows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * JUnit makes a new instance per test method, so each test gets a fresh Host and broadcast
     * manager.
     */
    private final Host host = new Host();

    /**
     * The screen opens idle with its title and one row per track; shuffle and repeat taps change the
     * indicators with a toast, and the choice is shown again after the activity is recreated.
     */
    @Test
    public void opensIdleAndKeepsShuffleAndRepeatAcrossRecreate() {
        // No media info is given here; nothing is played, so the screen stays idle.
        Audio622764 activity = host.start();

        assertEquals("Lagu Thomas Arya", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Three children only if all rows fit in the laid-out list.
        assertEquals(3, list.getChildCount());
        assertEquals("Song One | The first short song.", Launcher.rowText(list.getChildAt(0)));
        assertEquals("Song Three | The third short song.", Launcher.rowText(list.getChildAt(2)));
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
        // Off, the indicators have the secondary colour, unlike the accent-coloured play button.
        assertNotEquals(filter(activity, R.id.play), filter(activity, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(activity, R.id.indicator_repeat));

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertShuffleOnRepeatOne(activity);

        // recreate replaces the activity with a new instance. settle lets it rebind and load
        // before the indicators are read again.
        host.controller.recreate();
        host.settle();
        // controller.get() now returns the new instance.
        assertShuffleOnRepeatOne(host.controller.get());
    }

    /**
     * The current track's row is marked (bold title on a tint), the others are not.
     */
    @Test
    public void marksOnlyTheCurrentRow() {
        // Tracks get a duration, so selecting one can prepare it.
        Host.giveMediaInfo(5000);
        Audio622764 activity = host.start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);

        // Only row 1 is selected, so only row 1 may be marked.
        list.getChildAt(1).performClick();
        host.settle();

        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            Typeface face = ((TextView) row.findViewById(R.id.track_row_title)).getTypeface();
            // A null typeface counts as not bold.
            assertEquals("row " + i, i == 1, (face != null) && ((face.getStyle() & Typeface.BOLD) != 0));
            assertEquals("row " + i, i == 1, row.getBackground() instanceof ColorDrawable);
        }
    }

    /**
     * A long press on a row opens the track's context menu, and its choice reaches the activity.
     */
    @Test
    public void longPressMenuChoiceReachesTheActivity() {
        Audio622764 activity = host.start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);

        // true only when the row handled the long press.
        assertTrue(list.getChildAt(0).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) {
            titles.append(((MenuItem) items.getItemAtPosition(i)).getTitle()).append(';');
        }
        assertEquals("Song One", shadowOf(menu).getTitle().toString());
        assertEquals("Track info;Set as ringtone;Set as notification sound;Set as alarm sound;Share;", titles.toString());
        // The menu is a dialog of the window: a tap on its Share row goes to Audio622764.onContextItemSelected.
        shadowOf(items).performItemClick(4);

        // Pops the activity start that Share made. Its action is ACTION_SEND itself, so it is not
        // wrapped in a chooser.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains("Song One"));
    }

    /**
     * TimeFormatter: "m:ss" below an hour, "h:mm:ss" from an hour on.
     */
    @Test
    public void formatsTimesAroundTheHour() {
        // 999 ms is cut down to 0:00, not rounded up.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        // 36069000 ms is 10 h (36000000) plus 1 min (60000) plus 9 s (9000).
        assertEquals("10:01:09", TimeFormatter.format(36069000));
    }

    private static void assertShuffleOnRepeatOne(Audio622764 activity) {
        // On means the same colour filter as the play button.
        assertEquals(filter(activity, R.id.play), filter(activity, R.id.indicator_shuffle));
        assertEquals(filter(activity, R.id.play), filter(activity, R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(activity, R.id.indicator_repeat));
    }

    private static String text(Audio622764 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Object filter(Audio622764 activity, int id) {
        return ((ImageButton) activity.findViewById(id)).getColorFilter();
    }

    private static int icon(Audio622764 activity, int id) {
        // The resource id the drawable was created from, so the plain and repeat-one icons can be
        // told apart.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
