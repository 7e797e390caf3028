/*
 * Runs the launcher activity under Robolectric with native graphics, prints a text summary of what
 * it shows and renders its window into a PNG. The start test fixes each track's duration, lets
 * Host start the activity and settle, then hands it to describe. describe reads the toolbar, the
 * laid-out rows through the recursive rowText, the track line, the play and seek controls, and the
 * two play modes from shared preferences.
 */
package com.dranelix.LaguThomasAryaOffline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way a phone would, under Robolectric: mvn -q test -Dtest=Launcher. It prints what
 * the screen shows and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // Set before start, so the tracks opened while the activity sets up already report 5000
        // ms.
        Host.giveMediaInfo(5000);
        Audio622764 activity = new Host().start();

        System.out.println(describe(activity));

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup has produced; a zero width
        // or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        // The quality of 100 has no effect for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    /**
     * What the screen shows: the title, the track rows and the state of the controls.
     */
    static String describe(Audio622764 activity) {
        StringBuilder text = new StringBuilder();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        text.append("Title: ").append(toolbar.getTitle()).append('\n');
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only the rows the RecyclerView has laid out as children are listed, not every adapter
        // item.
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append("  ").append(rowText(list.getChildAt(i))).append('\n');
        }
        text.append("Track: ").append(((TextView) activity.findViewById(R.id.track_title)).getText())
                .append("  ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText()).append('\n');
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // "pause" is printed whenever the play button is not visible; the modes fall back to
        // SEQUENTIAL and OFF while no value is stored.
        text.append("Controls: ").append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                .append(", seek bar ").append(seekBar.isEnabled() ? "on" : "off")
                .append(", shuffle ").append(activity.getSharedPreferences("com.dranelix.LaguThomasAryaOffline.AudioActivity", 0).getString("PLAYLIST_MODE", "SEQUENTIAL"))
                .append(", repeat ").append(activity.getSharedPreferences("com.dranelix.LaguThomasAryaOffline.AudioActivity", 0).getString("REPEAT_MODE", "OFF"));
        return text.toString();
    }

    /**
     * Flattens a view into text: a TextView gives its own text, a ViewGroup joins its children's
     * non-empty texts depth first with " | ", any other view gives "". A row holding "Song One"
     * and "The first short song." gives "Song One | The first short song.".
     */
    static String rowText(View row) {
        if (row instanceof TextView) {
            return ((TextView) row).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (row instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) row;
            for (int i = 0; i < group.getChildCount(); i++) {
                String part = rowText(group.getChildAt(i));
                // Empty parts are skipped so that no stray separator appears.
                if (part.length() > 0) {
                    text.append((text.length() > 0) ? " | " : "").append(part);
                }
            }
        }
        return text.toString();
    }
}
