/*
 * Drives playback from the Audio105271 screen and AudioService, then checks Playlist's stepping
 * rules on their own. Screen tests start the app and act through tapRow() and click(), which
 * settle pending work after each action. They then compare AppLauncher.screen() text or read the
 * service's state. run() moves the main looper's clock forward, so playback advances and tracks
 * reach their end. The last two tests build a Playlist from the track resource arrays and call
 * next() and previous() under each repeat and shuffle mode.
 */
package com.rennono.RatSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The title line every full-screen expectation starts with.
     */
    private static final String ROWS = "[Rat Sounds]\n";

    @Test
    public void tapPlaysARowThenPauseResumeSeekShareAndStop() {
        Audio105271 screen = AppHost.start();
        // Row 1 is Chatter. Tapping it starts playback and moves the cursor there.
        tapRow(screen, 1);
        AudioService service = AppHost.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(ROWS + "   Squeak\n > Chatter\n   Scratch\ntitle: Chatter\n0:00 / 0:02  play: gone  pause: shown",
                AppLauncher.screen(screen));
        SeekBar seekbar = screen.findViewById(R.id.seekbar);
        // The seek bar is in milliseconds, since progress 700 later seeks to position 700. So 2400
        // is the track length, shown in whole seconds as 0:02.
        assertEquals(2400, seekbar.getMax());

        run(300);
        click(screen, R.id.pause);
        // The position is taken at pause; after 500 ms paused it must not have moved.
        int pausedAt = service.getCurrentPosition();
        assertTrue(AppLauncher.screen(screen).endsWith("play: shown  pause: gone"));
        run(500);
        // While paused, the current time is INVISIBLE rather than GONE; pressing play makes it
        // VISIBLE again.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals(pausedAt, service.getCurrentPosition());

        click(screen, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(service.getCurrentPosition() >= pausedAt);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Calls the listener as a user drag would, with fromUser true and a target of 700 ms.
        shadowOf(seekbar).getOnSeekBarChangeListener().onProgressChanged(seekbar, 700, true);
        AppHost.settle();
        assertEquals(700, service.getCurrentPosition());

        Menu menu = menu(screen);
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Chatter", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        AppHost.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        // Stop resets the seek bar to 0 and the current time to 0:00, but keeps the 0:02 total.
        assertEquals(0, seekbar.getProgress());
        assertTrue(AppLauncher.screen(screen).endsWith("0:00 / 0:02  play: shown  pause: gone"));
    }

    @Test
    public void nextAndPreviousOnlyMoveTheCursorUntilSomethingPlays() {
        Audio105271 screen = AppHost.start();
        AudioService service = AppHost.service(AudioService.class);
        // With nothing playing, next only moves the cursor, from Squeak to Chatter; the title
        // stays "No track".
        click(screen, R.id.next);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(ROWS + "   Squeak\n > Chatter\n   Scratch\ntitle: No track\n0:00 / 0:00  play: shown  pause: gone",
                AppLauncher.screen(screen));

        // Play then starts the track under the cursor, which is Chatter.
        click(screen, R.id.play);
        assertEquals("Chatter", service.getCurrentItem().title);
        click(screen, R.id.next);
        assertEquals("Scratch", service.getCurrentItem().title);
        // Two previous steps go from Scratch to Chatter, then to Squeak, and playback continues.
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(ROWS + " > Squeak\n   Chatter\n   Scratch\ntitle: Squeak\n0:00 / 0:02  play: gone  pause: shown",
                AppLauncher.screen(screen));
        // previous on the first track, repeat off: it keeps playing
        click(screen, R.id.prev);
        assertEquals("Squeak", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuAreStoredAndHoldOnTheNextStart() {
        Audio105271 screen = AppHost.start();
        SharedPreferences prefs = screen.getSharedPreferences("com.sampledev.RatSounds.AudioActivity", 0);
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // Shuffle on tints its indicator with the play button's colour; off gives a different
        // colour.
        assertEquals(color(screen, R.id.play), color(screen, R.id.indicator_shuffle));
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertFalse(color(screen, R.id.play) == color(screen, R.id.indicator_shuffle));

        // Each click moves repeat from OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
        // ALL_TRACKS and OFF share an icon and differ only in stored mode and toast.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            click(screen, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
            assertEquals(icons[i], shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        }

        Menu menu = menu(screen);
        // The menu sets the same modes as the buttons. The second start must read them back from
        // the stored preferences.
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        Audio105271 again = AppHost.start();
        assertEquals(color(again, R.id.play), color(again, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        menu = menu(again);
        // The check marks only appear once onPrepareOptionsMenu has run on the menu.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AppHost.service(AudioService.class).getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, AppHost.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void theEndOfATrackFollowsRepeatAndShuffle() {
        Audio105271 screen = AppHost.start();
        AudioService service = AppHost.service(AudioService.class);
        // One click sets ONE_TRACK. Scratch (row 2) is 2400 ms long, so 3000 ms reaches its end
        // and it starts over.
        click(screen, R.id.indicator_repeat);
        tapRow(screen, 2);
        run(3000);
        assertEquals("ONE_TRACK repeats", "Scratch", service.getCurrentItem().title);
        // The second click sets ALL_TRACKS. Scratch is last, so its end wraps to Squeak.
        click(screen, R.id.indicator_repeat);
        run(3000);
        assertEquals("ALL_TRACKS wraps", "Squeak", service.getCurrentItem().title);

        click(screen, R.id.indicator_shuffle);
        List<Integer> order = service.getPlaylist().shuffleOrder;
        // Starting at the first track in shuffle order, the track's end moves on to the second in
        // that order, not the next row.
        tapRow(screen, order.get(0));
        run(3000);
        assertEquals(order.get(1).intValue(), service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        // The third click sets repeat back to OFF. Starting at the last track in shuffle order,
        // its end stops playback.
        click(screen, R.id.indicator_repeat);
        tapRow(screen, order.get(2));
        run(3000);
        assertEquals("OFF stops after the last", AudioService.State.Stopped, service.getState());
        assertTrue(AppLauncher.screen(screen).endsWith("play: shown  pause: gone"));
    }

    @Test
    public void anUnplayableTrackStopsAndShowsWhy() throws IOException {
        Audio105271 screen = AppHost.start();
        try (AssetFileDescriptor fd = screen.getAssets().openFd("Audio105271/playlist_0/rat_chatter.wav")) {
            // Registers an IOException for the data source of Chatter's asset, so setting it on
            // the player fails.
            ShadowMediaPlayer.addException(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    new IOException("damaged"));
        }
        tapRow(screen, 1);
        assertEquals(AudioService.State.Stopped, AppHost.service(AudioService.class).getState());
        // The title reports the failure and both times read 0:00.
        assertTrue(AppLauncher.screen(screen).contains("title: Unable to play Chatter\n0:00 / 0:00  play: shown"));
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        Playlist list = playlist(Playlist.ShuffleMode.SEQUENTIAL);
        // Sequential with repeat off: previous on the first track returns false and stays at 0,
        // and next at the last does the same.
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        assertFalse(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only when the track has ended. The index stays at 2 and next returns
        // true, but a MANUAL next returns false.
        assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());
        assertFalse("a manual next does not repeat", list.next(Playlist.AdvanceReason.MANUAL));

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways, from 2 to 0 and from 0 back to 2.
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffleWalksItsOwnOrderBothWays() {
        Playlist list = playlist(Playlist.ShuffleMode.SHUFFLE);
        List<Integer> order = list.shuffleOrder;
        assertEquals(3, order.size());
        // The shuffle order is a permutation of the three indices 0 to 2.
        assertTrue(order.containsAll(List.of(0, 1, 2)));
        list.setCurrentIndex(order.get(0));
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(order.get(1).intValue(), list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(order.get(2).intValue(), list.getCurrentIndex());
        // At the end of the shuffle order, with repeat off, next returns false; previous still
        // steps back along the same order.
        assertFalse(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(list.previous());
        assertEquals(order.get(1).intValue(), list.getCurrentIndex());
    }

    private static Playlist playlist(Playlist.ShuffleMode shuffleMode) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        // Asset folder the track file names are resolved under.
        builder.path = "Audio105271/playlist_0";
        builder.shuffleMode = shuffleMode;
        // The four arrays are parallel: entry i of each describes track i.
        return builder.addTracks(res.getStringArray(R.array.Audio105271_track_files),
                res.getStringArray(R.array.Audio105271_track_titles),
                res.getStringArray(R.array.Audio105271_track_descriptions),
                res.getStringArray(R.array.Audio105271_track_types)).build();
    }

    private static void tapRow(Audio105271 screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        AppHost.settle();
    }

    private static void click(Audio105271 screen, int id) {
        screen.findViewById(id).performClick();
        AppHost.settle();
    }

    private static Menu menu(Audio105271 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static int color(Audio105271 screen, int id) {
        // The cast needs the view to carry a PorterDuffColorFilter; any other filter, or none,
        // throws.
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
    }

    private static void run(long millis) {
        // idleFor advances the main looper's clock and runs the tasks that come due; settle() then
        // handles work they handed on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.settle();
    }
}
