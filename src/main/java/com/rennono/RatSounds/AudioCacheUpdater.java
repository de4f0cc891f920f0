/*
 * Runs each request on the IntentService worker inside the same foreground notification as
 * AudioCacheSaver. It prefers the live map registered for the file, so whoever holds that map sees
 * the change, and otherwise builds a fresh map from the file, or from nothing when the file is
 * missing. The item is then marked and the whole map written back.
 */
package com.rennono.RatSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED, its only action: records a finished download in a cache file other than the
 * service's current one. Takes the map registered under AUDIO_CACHE_FILENAME or else reads that
 * file, marks KEY downloaded with PATH's file name, writes the file and broadcasts SAVED or ERROR
 * with all the extras it got.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.RatSounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.RatSounds.extra.KEY");
        String path = intent.getStringExtra("com.example.RatSounds.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCacheFor(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // Only a missing file is tolerated; any other read error skips the update, leaving
                // the file as it was.
                try (InputStream in = new BufferedInputStream(new FileInputStream(getFileStreamPath(filename)))) {
                    cache.readFrom(in);
                } catch (FileNotFoundException e) {
                    // no index yet: this item starts it
                }
            }
            // Only the file name is stored, since AudioCacheMap builds paths from its own
            // directory.
            cache.setFileName(key, AudioCacheService.stripDirectory(path));
            cache.setCached(key, true);
            // On a registered map this reports DOWNLOADED to its status listener, unless the item
            // was already in that state.
            cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
                cache.writeTo(out);
            }
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            // result stays ERROR
        }
        stopForeground(true);

        Intent done = new Intent("com.example.RatSounds.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all of the request's extras, so the broadcast carries the file name,
        // key and path it was given.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
