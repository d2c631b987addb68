/*
 * Deletes each given path on a background thread and reports on the main thread. The result is
 * true only if every delete succeeded, and true when no paths are given.
 */
package com.mivorio.dev897117.app1027671;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells its callback whether all were deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // &= keeps going after a failure, so every path is still tried; e.g. results true,
            // false, true give false.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteResult(result);
    }
}
