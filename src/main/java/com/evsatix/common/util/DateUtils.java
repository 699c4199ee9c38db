/*
 * Formats a date as local-time year-month-day hours:minutes:seconds with US digits, making a new
 * formatter on each call.
 */
package com.evsatix.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
