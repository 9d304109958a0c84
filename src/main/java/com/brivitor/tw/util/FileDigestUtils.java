/*
 * Hashes a file with the named MessageDigest algorithm by streaming it through a
 * DigestInputStream, and returns the digest as lowercase hex, or null when the file or algorithm
 * is unavailable or reading fails.
 */
package com.brivitor.tw.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileDigestUtils {
    /**
     * 计算文件的 摘要 <br>
     */
    public static String computeFileDigest(File file,String algorithm) {

        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            FileInputStream fis = new FileInputStream(file);
            DigestInputStream dis = new DigestInputStream(fis, digest);
            byte buffer[] = new byte[1024];
            while (dis.read(buffer) > 0); // 通过读取计算摘要
            byte[] result = dis.getMessageDigest().digest();  //获取摘要

            // 转换为16进制
            StringBuilder builder=new StringBuilder(result.length*2);
            for (byte  b  : result){
               // Masking maps a signed byte to 0..255, e.g. -1 to 255 ("ff"); values below 16 get
               // a leading zero, e.g. 10 becomes "0a", so each byte always yields two characters.
               int i = b & 0xFF;
                if (i < 0x10) { // 小于十六前面补零
                    builder.append("0");
                }
                builder.append(Integer.toHexString(i));
            }
            return builder.toString() ;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
