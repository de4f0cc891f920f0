/*
 * Runs on the IntentService worker thread, one request at a time: it opens the named index file,
 * reads it into a fresh map sized by AudioCacheService.getDefaultCacheSize, and only after a
 * complete read hands that map to AudioCacheService. Every request ends with exactly one local
 * broadcast whose action suffix reports the outcome.
 */
package com.rennono.RatSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file from the app's files dir, registers the map with
 * AudioCacheService.registerCache under the file name and broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with the file name and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.RatSounds.extra.FILENAME");
        String result;
        try (InputStream in = new BufferedInputStream(new FileInputStream(getFileStreamPath(filename)))) {
            // With no eviction listener, entries beyond the capacity are still evicted during the
            // read and their files deleted, but nobody is told.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.readFrom(in);
            // Registered only after readFrom returns, so a half-read file never becomes visible to
            // the service.
            AudioCacheService.registerCache(filename, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // unreadable file, unknown state name, or a name with a path separator
            result = "ERROR";
        }

        Intent done = new Intent("com.example.RatSounds.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.example.RatSounds.extra.FILENAME", filename);
        done.putExtra("com.example.RatSounds.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.RatSounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
