package com.selvolin.dev1;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute in the background, then calls the callback on the
 * main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false both for a missing file and for a
        // failed delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread, so the callback can touch views.
        callback.onComplete(success);
    }
}
