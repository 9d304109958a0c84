/*
 * Encrypts and decrypts text with DES, where the key comes from a long timestamp. Both methods
 * build a fresh cipher through the private helper. On any failure they log the error and return
 * null instead of throwing.
 */
package com.brivitor.tw.util;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The third-party login's parameter encoding: DES (ECB, PKCS5 padding) keyed by the request's
 * timestamp, the key being the first 8 characters of the timestamp's decimal text (the 8 bytes
 * DESKeySpec takes), the cipher text sent as Base64 (no line breaks). Both sides use the
 * timeStamp that travels beside the text.
 */
public class DesUtil {

    private static final String TAG = "DesUtil";

    private static Cipher cipher(int mode, long timeStamp) throws Exception {
        SecretKey key = SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(String.valueOf(timeStamp).getBytes("UTF-8")));
        // ECB with PKCS5 padding makes every 8-byte block encrypt on its own and pads the text to
        // a multiple of 8 bytes.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, key);
        return cipher;
    }

    /** The Base64 cipher text, or null when it can't be made. */
    public static String desEncrypt(String text, long timeStamp) {
        try {
            // A null text throws here and ends up as a null result.
            byte[] data = cipher(Cipher.ENCRYPT_MODE, timeStamp).doFinal(text.getBytes("UTF-8"));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "desEncrypt: " + e);
            return null;
        }
    }

    /** The plain text, or null when the text is not a cipher text of that timestamp. */
    public static String desDecrypt(String text, long timeStamp) {
        try {
            // Text that is not valid Base64, or that fails the padding check, ends in the catch
            // and gives null.
            byte[] data = cipher(Cipher.DECRYPT_MODE, timeStamp).doFinal(Base64.decode(text, Base64.NO_WRAP));
            return new String(data, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "desDecrypt: " + e);
            return null;
        }
    }
}
