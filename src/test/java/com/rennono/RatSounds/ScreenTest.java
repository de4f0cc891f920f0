/*
 * Checks the launcher screen's first render and how it releases its service bindings when stopped.
 * The first test compares the text rendering from AppLauncher.screen with the expected track list
 * and idle player state. It then checks that each transport control has a width and fits
 * horizontally inside the decor view. The second test launches the screen and makes both bound
 * services report a disconnect. Stopping the screen must still unbind every connection.
 */
package com.rennono.RatSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ServiceConnection;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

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
        // The decor view's width is the bound: with a width of 480, a control at x 400 that is 96
        // wide ends at 496 and fails.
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

    @Test
    public void stoppingTheScreenReleasesItsServiceBindingsAlsoAfterTheServicesDisconnected() {
        ActivityController<? extends Activity> controller = AppHost.launch();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<ServiceConnection> bound = new ArrayList<>(app.getBoundServiceConnections());
        // Launching binds exactly two service connections.
        assertEquals(2, bound.size());
        for (ServiceConnection connection : bound) {
            // Calling the callback directly stands in for the services going away; the argument is
            // not used by the test.
            connection.onServiceDisconnected(null);
        }
        controller.pause().stop();
        // Comparing sets ignores order: every connection bound at launch must have been unbound,
        // even though each one had already reported a disconnect.
        assertEquals(new HashSet<>(bound), new HashSet<>(app.getUnboundServiceConnections()));
        assertTrue(app.getBoundServiceConnections().isEmpty());
    }
}
