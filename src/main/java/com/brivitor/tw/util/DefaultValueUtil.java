/*
 * Null-coalescing helpers, so callers need no null check of their own.
 */
package com.brivitor.tw.util;

/** Fallbacks for values a reply may leave out: each returns the default when the value is null. */
public class DefaultValueUtil {

    public static String defaultString(String value, String defValue) {
        return value == null ? defValue : value;
    }

    public static Integer defaultInteger(Integer value, Integer defValue) {
        return value == null ? defValue : value;
    }

    public static long defaultLong(Long value, long defValue) {
        // Returns a primitive, so a null Long becomes the default rather than failing on unboxing.
        return value == null ? defValue : value;
    }
}
