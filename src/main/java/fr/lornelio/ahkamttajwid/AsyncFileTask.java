/*
 * Runs a FileDeletionJob as an AsyncTask. The job's run gets the first path on a background
 * thread, and its done gets the Boolean on the main thread.
 */
package fr.lornelio.ahkamttajwid;

import android.os.AsyncTask;

/**
 * Runs a file job off the main thread on the path given to execute, then hands its result back
 * on the main thread.
 */
final class AsyncFileTask extends AsyncTask<String, Void, Boolean> {
    private final FileDeletionJob job;

    AsyncFileTask(FileDeletionJob job) {
        this.job = job;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, so execute must get at least one path or this throws
        // ArrayIndexOutOfBoundsException.
        return job.run(paths[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        job.done(result);
    }
}
