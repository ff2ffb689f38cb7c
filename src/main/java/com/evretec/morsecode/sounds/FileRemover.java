package com.evretec.morsecode.sounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result on it.
 */
public class FileRemover extends AsyncTask<String, Void, Boolean> {
    private final RemoveCallback callback;

    public FileRemover(RemoveCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onRemoved(deleted);
        }
    }

    public interface RemoveCallback {
        void onRemoved(boolean deleted);
    }
}
