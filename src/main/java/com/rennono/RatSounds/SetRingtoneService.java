/*
 * Runs on IntentService's worker thread, one intent at a time. It reads the item, asset folder and
 * sound type from extras, copies the bundled asset into shared storage through a new media-store
 * row, and makes that row the system default for the type. Success and every failure are reported
 * only as local broadcasts: RINGTONE_SET, or ERROR with a MESSAGE extra. A screen must register
 * with LocalBroadcastManager to learn the outcome. Extra names and actions all share PREFIX.
 */
package com.rennono.RatSounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track's asset to the public ringtone, notification or alarm folder, adds it to the
 * media store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.sampledev.RatSounds.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Only bundled assets can be copied, so live streams and remote items stop here with an
        // error broadcast.
        if (item.trackType.isLiveStream() || item.isRemote()) {
            sendError("Only the app's own sounds can be set: " + item.title);
            return;
        }
        // Any type other than alarm or notification, not only TYPE_RINGTONE, lands in the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // Drops any folders from the item's path, so "sounds/squeak.mp3" gives "squeak.mp3", which
        // is used as both file name and display name.
        String name = new File(item.uri).getName();
        // The asset path is folder + "/" + uri, or uri alone when the folder is null or empty. For
        // example, folder "sounds" and uri "squeak.mp3" open "sounds/squeak.mp3". A missing asset
        // throws IOException, which is reported as an error below.
        try (InputStream in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            ContentValues values = new ContentValues();
            // From API 29 the media store chooses the file's location from RELATIVE_PATH.
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the media store makes the file; the sound is written through it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Before API 29 the full file path goes in the DATA column, and mkdirs creates the
                // public folder if it is absent.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Exactly one IS_ flag is true for the three known types; for any other type value all
            // three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // Insert only creates the row. The sound's bytes are written into it next, through the
            // returned uri.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                sendError("Unable to add " + item.title + " to the media store");
                return;
            }
            // Copied in 8 KB chunks. Both streams close through try-with-resources before the
            // default is set.
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            // Needs permission to write system settings. Without it a SecurityException is raised,
            // and like an I/O failure it becomes an ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (IOException | SecurityException e) {
            sendError("Unable to set " + item.title + ": " + e.getMessage());
        }
    }

    private void sendError(String message) {
        broadcast(new Intent(PREFIX + "ERROR").putExtra(PREFIX + "MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Once a category is set, a receiver's IntentFilter matches only if it also lists
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
