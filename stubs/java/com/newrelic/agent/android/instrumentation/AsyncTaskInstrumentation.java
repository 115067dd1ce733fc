// Stand-in for the New Relic Android agent: com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation; not the real SDK.
package com.newrelic.agent.android.instrumentation;

import android.os.AsyncTask;

/**
 * Runs the task as AsyncTask.execute would.
 */
public final class AsyncTaskInstrumentation {

    private AsyncTaskInstrumentation() {
    }

    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> execute(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        return task.execute(params);
    }
}
