package com.rennono.RatSounds;

import static org.junit.Assert.assertEquals;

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
    }
}
