/*
 * Encrypts UTF-8 text with AES/ECB/PKCS5Padding, using a key string turned into bytes by
 * CodecUtil.decode and returning the ciphertext through CodecUtil.encode.
 */
package com.brivitor.tw.util;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.brivitor.tw.util.codec.CodecUtil;

public abstract class AesUtils {

    private static Key buildSecretKey(byte[] raw) throws Exception {
        SecretKeySpec spec = new SecretKeySpec(raw, "AES");
        return spec;
    }

    /**
     * The key bytes must be a valid AES length (16, 24 or 32), or init throws; padding rounds up
     * to whole 16-byte blocks, so 5 bytes give 16 and 16 give 32.
     */
    public static byte[] encrypt(byte[] clear, byte[] raw) throws Exception {
        Key key = buildSecretKey(raw);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    /**
     * 加密处理
     */
    public static String encryptText(String content, String key) throws Exception {
        return CodecUtil.encode(encrypt(content.getBytes("UTF-8"), CodecUtil.decode(key)));
    }
}
