/*
 * An AsyncTask whose doInBackground deletes each path off the main thread; onPostExecute then
 * hands the combined result to the callback on the main thread.
 */
package com.dormevel.com;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths on a background thread and reports on the main thread whether every one
 * was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= tries every path even after a failure; one false makes the
            // result false, and no paths at all gives true.
            success &= new File(path).delete();
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
