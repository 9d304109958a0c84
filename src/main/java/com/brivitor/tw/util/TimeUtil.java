/*
 * Formats the current time as text with one fixed pattern and computes differences between such
 * texts in seconds, or between millisecond values in days.
 */
package com.brivitor.tw.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Time marks taken on screens, and the seconds between two of them (statistics durations). */
public class TimeUtil {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Now, as "yyyy-MM-dd HH:mm:ss". */
    public static String getCurrentTime() {
        // A new SimpleDateFormat on each call, because the class keeps mutable state and is not
        // thread-safe. Locale.US keeps the digits ASCII.
        return new SimpleDateFormat(PATTERN, Locale.US).format(new Date());
    }

    /** Whole seconds from start to now (both from getCurrentTime); 0 when either is missing. */
    public static long elapsedSeconds(String now, String start) {
        if (now == null || start == null) {
            return 0;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
            // Times 10:00:00 and 10:01:30 on the same day give 90. If start is after now, the
            // result is negative. Unparsable text gives 0.
            return (format.parse(now).getTime() - format.parse(start).getTime()) / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Whole days from startMillis to endMillis. */
    public static long getDaySub(long startMillis, long endMillis) {
        // Integer division truncates, so 36 hours gives 1 and a negative difference rounds toward
        // zero.
        return (endMillis - startMillis) / (24L * 60 * 60 * 1000);
    }
}
