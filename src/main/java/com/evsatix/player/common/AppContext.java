/*
 * Stores the application object at startup and hands it to ShareContext, so the file-share code
 * has a context before use.
 */
package com.evsatix.player.common;

import android.app.Application;
import android.content.Context;

import com.evsatix.fileshare.util.ShareContext;

public class AppContext extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        ShareContext.init(this);
    }

    public static Context getContext() {
        return context;
    }
}
