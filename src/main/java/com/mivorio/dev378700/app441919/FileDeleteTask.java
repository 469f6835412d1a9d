/*
 * Deletes the given paths on an AsyncTask worker thread, then hands one combined result to an
 * optional callback on the UI thread.
 */
package com.mivorio.dev378700.app441919;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files on a worker thread and reports on the UI thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        /** success: every file is gone. */
        void onFileDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already absent counts as deleted. A failure does not stop the loop,
            // but any single failure makes the whole result false.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback lets the deletions run with no report.
        if (callback != null) {
            callback.onFileDeleted(success);
        }
    }
}
