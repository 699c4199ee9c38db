/*
 * Reads one boolean from a named private preferences file, returning the default when the key is
 * absent.
 */
package com.evsatix.common.util;

import android.content.Context;

public class PrefsUtils {
    public static boolean getBoolean(Context context, String file, String key, boolean defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }
}
