/*
 * Turns a byte count into a short label with a 1024 step between units, stopping at TB.
 */
package com.evsatix.player.utils;

import java.util.Locale;

public class FileSizeFormatter {
    private static final String[] UNITS = {"KB", "MB", "GB", "TB"};

    /** Bytes as a short text: 512B, 1.5KB, 20.0MB. */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        double value = size / 1024.0;
        int unit = 0;
        // 1536 gives 1.5 and stays at KB; 20971520 gives 20480 KB, then 20.0MB; past TB the loop
        // stops, so 2048 TB prints as 2048.0TB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot on every device.
        return String.format(Locale.US, "%.1f%s", value, UNITS[unit]);
    }
}
