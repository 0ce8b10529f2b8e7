/*
 * An AsyncTask that runs an optional Runnable on the main thread once the background work
 * finishes. A null callback is skipped.
 */
package app.script;

import android.os.AsyncTask;

public abstract class CallbackTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    Runnable callback;
    public CallbackTask(Runnable callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (callback != null) callback.run();
    }
}
