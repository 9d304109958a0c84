/*
 * Holds a reversible character XOR used for stored credentials, and an EditText helper that
 * removes spaces.
 */
package com.brivitor.tw.util;

import android.widget.EditText;

/** Text helpers: the stored-credential encoding and input fields that take no spaces. */
public class TextUtil {

    /** Each character is XOR-ed with this; it keeps printable ASCII printable. */
    private static final char XOR_KEY = 0x1F;

    /**
     * The encoding the app keeps user name and password in (preferences "username" and
     * "password"): a character-wise XOR, so the same call encodes and decodes. Null stays null.
     */
    public static String xorTransform(String text) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // For example 'a' (0x61) becomes '~' (0x7E), and XOR with the same key turns it back
            // into 0x61.
            chars[i] = (char) (chars[i] ^ XOR_KEY);
        }
        return new String(chars);
    }

    /** Removes the spaces just typed into the field, keeping the cursor where the typing was. */
    public static void stripSpacesAndSetText(CharSequence s, int start, EditText editText) {
        String text = s.toString();
        // Returning early matters when this runs from a TextWatcher: setText fires the watcher
        // again, and the second call finds no space and stops.
        if (!text.contains(" ")) {
            return;
        }
        String stripped = text.replace(" ", "");
        editText.setText(stripped);
        // The cursor is clamped to the new length; typing a space at index 2 of "ab c" gives "abc"
        // with the cursor at 2.
        editText.setSelection(Math.max(0, Math.min(start, stripped.length())));
    }
}
