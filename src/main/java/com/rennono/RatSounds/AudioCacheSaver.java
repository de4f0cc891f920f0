/*
 * Persists one registered cache map on the IntentService worker thread: onStartCommand enters the
 * foreground with the shared work notification, and onHandleIntent looks up the map by file name,
 * streams it through writeTo into a private file of that name, then leaves the foreground and
 * broadcasts the outcome. workNotification is also used by AudioCacheUpdater, so both workers show
 * the same notification.
 */
package com.rennono.RatSounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCacheFor) to that file in the
 * app's files dir and broadcasts SAVED or ERROR with the file name. Started as a foreground
 * service, so it shows a small notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache workers, on AudioCacheService's "audio_cache" channel. */
    static Notification workNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService needs startForeground soon after, before the job's turn comes.
        startForeground(NOTIFICATION_ID, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.RatSounds.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.getCacheFor(filename);
        // A file name with no registered map gives ERROR without opening the file, so an index
        // saved earlier stays as it was.
        if (cache != null) {
            // MODE_PRIVATE truncates and rewrites the file, and writeTo holds the map's lock for
            // the whole write.
            try (OutputStream out = new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
                cache.writeTo(out);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // result stays ERROR
            }
        }
        // Runs after every job, whatever the result, and removes the notification before the
        // broadcast goes out.
        stopForeground(true);

        Intent done = new Intent("com.example.RatSounds.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.example.RatSounds.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
