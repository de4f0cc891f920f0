package com.rennono.RatSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void launcherOpensTheAudioScreenWithItsTracksAndIdleControls() {
        Audio105271 screen = AppHost.start();
        assertEquals("[" + screen.getString(R.string.Audio105271_activity_title) + "]\n"
                + " > Squeak\n"
                + "   Chatter\n"
                + "   Scratch\n"
                + "title: No track\n"
                + "0:00 / 0:00  play: shown  pause: gone", AppLauncher.screen(screen));
        int window = screen.getWindow().getDecorView().getWidth();
        int[] at = new int[2];
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.next, R.id.indicator_repeat}) {
            View control = screen.findViewById(id);
            control.getLocationInWindow(at);
            String name = screen.getResources().getResourceEntryName(id);
            assertTrue(name + " has a width", control.getWidth() > 0);
            assertTrue(name + " lies inside the window", at[0] >= 0 && at[0] + control.getWidth() <= window);
        }
    }
}
