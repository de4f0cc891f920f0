/*
 * Reads the tags of an asset track off the main thread: doInBackground points a
 * MediaMetadataRetriever at the descriptor's byte range, and onPostExecute hands the first three
 * entries of the result to the listener.
 */
package com.rennono.RatSounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset; the descriptor is closed when done.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select the track's bytes inside the packed asset file rather than
            // the whole file the descriptor belongs to.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A retriever failure yields emptyTags() instead of an exception, so onPostExecute
            // still runs and the listener is still called.
            return emptyTags();
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Not called once the task is cancelled. */
    @Override
    protected void onPostExecute(String[] tags) {
        this.listener.onTagsLoaded(tags[0], tags[1], tags[2]);
    }
}
