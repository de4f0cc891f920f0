/*
 * Shared base for AsyncTasks that read track tags. Subclasses fetch in the background and use
 * these static helpers to read tags, supply defaults and release a MediaMetadataRetriever, then
 * report through Listener.
 */
package com.rennono.RatSounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info readers; the screen keeps the running one so it can cancel it.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Listener {
        void onTagsLoaded(String album, String artist, String year);
    }

    /**
     * Album, artist and year of the retriever's source, "" for a missing tag.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The order album, artist, year matches the argument order of Listener.onTagsLoaded.
        return new String[]{tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static String[] emptyTags() {
        return new String[]{"", "", ""};
    }

    /**
     * Release failures are printed and swallowed, so callers can call this from a finally block.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
