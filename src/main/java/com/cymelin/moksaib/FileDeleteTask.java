/*
 * Deletes one path in doInBackground and hands the outcome to the callback from onPostExecute.
 */
package com.cymelin.moksaib;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the UI thread; the callback runs on the UI thread and is told true when
 * the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onComplete(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);

        // delete() returns false both when deletion fails and when the file is missing; the
        // exists() check counts a missing path as success, so an absent file gives true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onComplete(result);
    }
}
