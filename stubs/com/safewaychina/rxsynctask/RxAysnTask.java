// Stand-in for the rxsynctask library, which no registry here serves: a background task with a hook
// before it and one for its result, with only the members this app calls.
package com.safewaychina.rxsynctask;

public abstract class RxAysnTask {
    /** Runs off the main thread. */
    public abstract Object runInBackground(Object... param);

    /** Runs on the publishing thread, before the task. */
    public void onBefore() {
    }

    /** Runs on the main thread with the task's result. */
    public void onResult(boolean isCancelled, Object result) {
    }
}
