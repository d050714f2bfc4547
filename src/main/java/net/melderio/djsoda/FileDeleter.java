/*
 * Deletes one file on a background thread, then passes the result of File.delete to an optional
 * callback on the main thread.
 */
package net.melderio.djsoda;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its callback whether that worked.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false means nothing was deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback just deletes without reporting.
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
