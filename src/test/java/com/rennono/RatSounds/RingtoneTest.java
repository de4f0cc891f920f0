/*
 * Drives the audio screen's long-press menu under Robolectric and checks what each choice does to
 * the default alarm, notification and ringtone sounds, and to the share intent it starts. Each
 * test starts from a fresh screen with external storage mounted. It then arranges permissions,
 * phone type or storage state through shadows, opens a row's context menu with longPress and
 * selects an entry with pick, which always settles before any assertion. Storage and
 * write-settings answers reach the screen through receiveResult, so the sound can only be set
 * after that result arrives. Tests that edit a playlist item put it back in a finally block.
 */
package com.rennono.RatSounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Single-entry array that must match both the names in the screen's permission request and the
     * names in the prompt's result extras.
     */
    private static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Asset folder of the playlist; the first test expects row 0 to be rat_squeak.wav and row 1 to
     * be rat_chatter.wav.
     */
    private static final String FOLDER = "Audio105271/playlist_0/";

    private Application app;
    private Audio105271 screen;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage is the starting state of every test; the no-storage test switches it off
        // and then back on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = AppHost.start();
    }

    @Test
    public void alarmAndNotificationSoundsBecomeCopiesOfTheLongPressedTrack() throws IOException {
        // Storage is granted up front, so neither choice goes through the permission prompt.
        shadowOf(app).grantPermissions(STORAGE);
        pick(longPress(0, R.string.audio_context_menu_alarm_sound));
        pick(longPress(1, R.string.audio_context_menu_notification_sound));

        // Each default URI is read back through the content resolver and compared byte for byte
        // with its asset, so the default must point at a readable file with the track's exact
        // contents.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(bytes(app.getAssets().open(FOLDER + "rat_squeak.wav")), bytes(app.getContentResolver().openInputStream(alarm)));
        assertArrayEquals(bytes(app.getAssets().open(FOLDER + "rat_chatter.wav")), bytes(app.getContentResolver().openInputStream(notification)));
        // Setting the alarm and notification sounds must leave the phone ringtone unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void withoutAPhoneRingtoneIsNotOfferedAndCannotBeSet() {
        shadowOf(app).grantPermissions(STORAGE);
        // The entry is taken while the telephony shadow still reports a phone, so it can still be
        // picked after the phone type changes.
        MenuItem ringtone = longPress(0, R.string.audio_context_menu_ringtone);
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);

        // With PHONE_TYPE_NONE the rebuilt menu has no ringtone entry, so longPress finds no title
        // match and returns null.
        assertNull(longPress(0, R.string.audio_context_menu_ringtone));
        pick(ringtone);     // chosen from the menu opened while the device still had a phone
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void withoutStoragePermissionTheSystemIsAskedAndOnlyAGrantSetsTheSound() {
        // Storage is not granted here, so choosing the alarm sound must start a permission request
        // instead of setting the sound.
        pick(longPress(0, R.string.audio_context_menu_alarm_sound));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // The denial comes back as RESULT_OK with a denied code in the results extra, and the
        // alarm must still be unset afterwards.
        answerStoragePrompt(PackageManager.PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        pick(longPress(0, R.string.audio_context_menu_alarm_sound));
        // The shadow grant comes before the reply, so the reported answer and the app's own
        // permission state agree when the result is handled.
        shadowOf(app).grantPermissions(STORAGE);
        answerStoragePrompt(PackageManager.PERMISSION_GRANTED);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogLeadsToTheSettingsScreenOrDropsTheRequest() {
        shadowOf(app).grantPermissions(STORAGE);
        // MODE_ERRORED makes the write-settings app op read as refused, which must lead to the
        // confirm dialog instead of setting the sound.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        pick(longPress(0, R.string.audio_context_menu_notification_sound));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button must drop the request, so no settings activity is started.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        pick(longPress(0, R.string.audio_context_menu_notification_sound));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen must open on this app's own entry, addressed by a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // The app op is allowed before the settings screen returns with RESULT_CANCELED. The sound
        // still ends up set, so the screen must decide from the permission itself and not from the
        // result code.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppHost.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void noExternalStorageAndLiveStreamsAreRefusedWithTheSoundsType() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // With storage removed, the choice must be refused with a toast that names the sound type,
        // here the notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(longPress(0, R.string.audio_context_menu_notification_sound));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioItem item = screenPlaylist().getItem(0);
        // The private playlist item is switched to a live stream so that the alarm choice is
        // refused for that reason instead.
        item.trackType = AudioItem.TrackType.LIVE_STREAM;
        try {
            pick(longPress(0, R.string.audio_context_menu_alarm_sound));
        } finally {
            item.trackType = AudioItem.TrackType.FILE;
        }
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Neither refusal may leave a default behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheTrackAsPlainText() throws Exception {
        AudioItem item = screenPlaylist().getItem(0);
        // Album, artist and year are set so that the shared text takes the form title (album,
        // artist, year), here "Squeak (Nest, Rat, 2020)".
        item.album = "Nest";
        item.artist = "Rat";
        item.year = "2020";
        try {
            pick(longPress(0, R.string.audio_context_menu_share));
        } finally {
            // Resetting the tags in finally leaves the item as it was, even if pick throws.
            item.album = item.artist = item.year = null;
        }
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(screen.getString(R.string.listening_to, "Squeak (Nest, Rat, 2020)"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Long-presses a row as a user would and returns the menu entry with this title, or null. */
    private MenuItem longPress(int row, int title) {
        // The row's context menu is built directly on its view, and titles are matched against the
        // resolved string; row counts among the RecyclerView's attached child views.
        RecyclerView rows = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Selects the entry on the screen, then settles so the work it started has run before the test
     * asserts.
     */
    private void pick(MenuItem item) {
        screen.onContextItemSelected(item);
        AppHost.settle();
    }

    /** The user's answer to the system's storage prompt, coming back as Android sends it. */
    private void answerStoragePrompt(int result) {
        // The permission prompt appears as an activity started for result, and answering that same
        // intent routes the reply back to the screen's request.
        Intent prompt = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        AppHost.settle();
    }

    private void setWriteSettings(int mode) {
        // The mode is keyed by this process's uid and the app's package name, which is the pair a
        // check the app makes on itself looks up.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Reads the screen's private playlist field by reflection; the test edits the object it
     * returns.
     */
    private Playlist screenPlaylist() throws ReflectiveOperationException {
        Field field = Audio105271.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(screen);
    }

    private static byte[] bytes(InputStream in) throws IOException {
        // try-with-resources on the passed stream closes it after reading, even when reading
        // fails.
        try (in) {
            return in.readAllBytes();
        }
    }
}
