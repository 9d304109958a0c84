/*
 * Extracts a named native library from a zip into a directory. extractLibrary scans every entry
 * and copies each one whose path contains soName + ".so" to destDir/soName.so. It reports false if
 * the zip cannot be opened or a copy fails, and closes the zip on both paths.
 */
package com.brivitor.tw.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * zip解压工具类
 */
public class ZipUtils {

    /**
     * Also returns true when no entry matches, since success starts true and only a failed copy
     * clears it.
     */
    public static boolean extractLibrary(File zipfile, String destDir, String soName) {
        boolean success = true;
        Log.e("zipFile", "new ZipFile1:");
        ZipFile zip;
        try {
            zip = new ZipFile(zipfile);
            Log.e("zipFile", "new ZipFile2:" );
        } catch (ZipException e) {
            Log.e("zipFile", "new ZipFile1:" + e);
            return false;
        } catch (IOException e) {
            Log.e("zipFile", "new ZipFile:" + e);
            return false;
        }
        Log.e("zipFile", "new 3:" );
        Enumeration<?> entries = zip.entries();
        Log.e("zipFile", "new 4:" );
        ZipEntry entry;
        Log.e("zipFile", "new 5:" );
        while (entries.hasMoreElements()) {
            Log.e("zipFile", "new 6:" );
            entry = ((ZipEntry) entries.nextElement());
            if (entry.isDirectory()) continue;
            byte data[] = new byte[1024];
            // This is a substring match, so lib/armeabi/libx.so and lib/x86/libx.so both match
            // "libx", and each overwrites the same output file; the last match in zip order is
            // kept.
            if (entry.getName().contains(soName + ".so")) {
                File realFile = new File(destDir, soName + ".so");
                // The file is deleted and recreated empty; a failed createNewFile is only logged,
                // and opening the FileOutputStream below then decides whether the copy can
                // proceed.
                if (realFile.exists()) {
                    realFile.delete();
                }
                try {
                    realFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("zipFile", "realFile.createNewFile():" + e.getMessage());
                }
                //Extract the contents
                int count;

                BufferedInputStream bis;
                try {
                    Log.e("zipFile", zip.getInputStream(entry).available()+"  --------------");
                    bis =new BufferedInputStream(zip.getInputStream(entry));
                } catch (IOException e) {
                    success = false;
                    Log.e("zipFile", "new BufferedInputStream:" + e.getMessage());
                    break;
                }
                BufferedOutputStream bos;

                try {
                    FileOutputStream fos = new FileOutputStream(realFile);
                    bos = new BufferedOutputStream(fos);
                } catch (FileNotFoundException e) {
                    success = false;
                    Log.e("zipFile", "new FileOutputStream:" + e.getMessage());
                    break;
                }
                try {
                    // Copies 1024 bytes at a time; the finally block closes both streams even when
                    // a failed copy breaks out of the entry loop.
                    while ((count = bis.read(data, 0, 1024)) != -1) {
                        bos.write(data, 0, count);
                    }
                } catch (Exception e) {
                    success = false;
                    Log.e("zipFile", "read:" + e.getMessage());
                    break;
                } finally {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // 失败时关闭zip（连同其打开的输入流）后返回
        if (!success) {
            try {
                zip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
        Log.e("zipFile", "new 7:" );
        Log.e("zipFile", "new 8:" );
        try {
            Log.e("zipFile", "new 9:" );
            zip.close();
        } catch (IOException e) {
            Log.e("zipFile", "new 10:" + e.toString());
            e.printStackTrace();
        }

        Log.e("zipFile", "new 11:" );
        return success;
    }


}
