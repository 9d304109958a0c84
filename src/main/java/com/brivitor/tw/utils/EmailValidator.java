/*
 * Checks only the shape of an address, not whether it exists.
 */
package com.brivitor.tw.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

/** Checks the form of an e-mail address. */
public class EmailValidator {

    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");

    public static boolean isValidEmail(String email) {
        // Null or empty input fails before the pattern runs, and surrounding spaces are trimmed
        // before matching.
        return !TextUtils.isEmpty(email) && EMAIL.matcher(email.trim()).matches();
    }
}
