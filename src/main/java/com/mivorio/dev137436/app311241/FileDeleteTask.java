/*
 * Deletes the given paths off the main thread and reports on the main thread whether every path
 * ended up absent.
 */
package com.mivorio.dev137436.app311241;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background; a file that is already gone counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onFinished(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File f = new File(path);
            // A failed delete marks the result false, but the loop goes on with the remaining
            // paths.
            if (f.exists() && !f.delete())
                ok = false;
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback may be null, in which case the result is dropped.
        if (callback != null)
            callback.onFinished(success);
    }
}
