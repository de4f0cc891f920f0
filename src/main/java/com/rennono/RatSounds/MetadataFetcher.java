/*
 * Reads the album, artist and year of one remote uri on a background thread with
 * MediaMetadataRetriever, and delivers them to the listener on the main thread.
 */
package com.rennono.RatSounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track.
 */
class MetadataFetcher extends MetadataTask<String, String[]> {
    private final Listener listener;

    MetadataFetcher(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any runtime failure of the retriever, such as an unreadable source, yields three
            // empty tags instead; the retriever is released either way.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return emptyTags();
        } finally {
            release(retriever);
        }
    }

    /** Not called once the task is cancelled. */
    @Override
    protected void onPostExecute(String[] tags) {
        this.listener.onTagsLoaded(tags[0], tags[1], tags[2]);
    }
}
