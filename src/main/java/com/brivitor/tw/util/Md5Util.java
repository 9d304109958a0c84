/*
 * Computes the MD5 of a string and turns the 16-byte digest into hex. A null text throws.
 */
package com.brivitor.tw.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 of a text (UTF-8), as 32 lower-case hex digits. */
public class Md5Util {

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Two digits per byte with the sign masked off, so 16 bytes give exactly 32
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The two checked exceptions become unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
