/*
 * Posts runnables to the main looper's queue, so they run on the UI thread in posting order.
 */
package com.evsatix.fileshare.core;

import android.os.Handler;
import android.os.Looper;

public class UiThreadRunner {
    private static final UiThreadRunner INSTANCE = new UiThreadRunner();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static UiThreadRunner getInstance() {
        return INSTANCE;
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
