/*
 * Deletes one file on an AsyncTask background thread and passes the result of File.delete to the
 * callback on the main thread; that result is false when nothing was deleted.
 */
package com.rennono.RatSounds;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread and reports back on it. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
