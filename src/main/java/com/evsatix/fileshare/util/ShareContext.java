package com.evsatix.fileshare.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The app's context for the file-share code, and this device's pid. */
public class ShareContext {
    private static Context context;
    private static String pid;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    /** This device's id: made on first use and kept in the preferences. */
    public static synchronized String getPid() {
        if (pid == null) {
            SharedPreferences prefs = context.getSharedPreferences("share", Context.MODE_PRIVATE);
            pid = prefs.getString("pid", null);
            if (pid == null) {
                pid = UUID.randomUUID().toString();
                prefs.edit().putString("pid", pid).apply();
            }
        }
        return pid;
    }
}
