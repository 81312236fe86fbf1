/*
 * Runs file deletions as an AsyncTask and hands one combined result to a callback.
 */
package com.m.arrafifrajendra.lagutimuroffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether none of them is left.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A path fails only if delete returns false and the file still exists, so an already
        // missing file counts as success. A non-empty directory cannot be deleted and makes the
        // result false.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread; the callback is called without a null check.
        callback.onResult(success);
    }
}
