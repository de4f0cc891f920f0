/*
 * Renders the launcher screen as plain text under Robolectric. start() prints that text, and
 * screen() is also what the other tests compare against, so a whole screen can be checked as one
 * string. screen() reads, in order: the bracketed support action bar title, each row the
 * RecyclerView holds (the activated one marked " > "), the track title, the current and total
 * times, and whether play and pause are visible.
 */
package com.rennono.RatSounds;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: `mvn -q test -Dtest=AppLauncher` opens the launcher screen as the system does and
 * prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        System.out.println(screen(AppHost.start()));
    }

    /** The screen as a user sees it: its title, each row, and the player's controls. */
    static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        // The cast needs an AppCompatActivity whose support action bar has been set; otherwise
        // getSupportActionBar() returns null and this line throws.
        text.append("[").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append("]\n");
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // Only children the RecyclerView has laid out are listed, so a row scrolled off screen
        // would be missing from the text.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            text.append(row.isActivated() ? " > " : "   ").append(((TextView) row).getText()).append('\n');
        }
        text.append("title: ").append(((TextView) activity.findViewById(R.id.track_title)).getText()).append('\n');
        text.append(((TextView) activity.findViewById(R.id.time_current)).getText()).append(" / ")
                .append(((TextView) activity.findViewById(R.id.time_total)).getText());
        text.append("  play: ").append(shown(activity, R.id.play)).append("  pause: ").append(shown(activity, R.id.pause));
        return text.toString();
    }

    private static String shown(Activity activity, int id) {
        // Anything but VISIBLE, INVISIBLE included, is reported as "gone".
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "gone";
    }
}
