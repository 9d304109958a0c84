/*
 * Gathers file-system and network helpers. The file helpers return false or null on empty paths or
 * I/O errors rather than throwing. appendToFile relies on createFile, and readUuid relies on
 * readFile. getMacAddress tries three sources in turn and falls through to NetworkUtil last.
 * getSession reads the session id that NetworkUtil clears when the session expires.
 */
package com.brivitor.tw.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** Small file helpers (the hidden device-uuid file) and the device's own addresses. */
public class FileUtil {

    public static boolean fileExists(String path) {
        // An empty or null path counts as missing, so File is never built from it.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean createDir(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        // A directory that already exists counts as success; mkdirs also creates any missing
        // parents.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean createFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        try {
            // A path with no parent, such as a bare file name, skips directory creation.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // An existing file counts as success and keeps its content.
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /** Empties the file, if it exists. */
    public static void clearFile(String path) {
        if (!fileExists(path)) {
            return;
        }
        try {
            // Opening in non-append mode truncates the file to zero bytes; nothing is written
            // before it is closed.
            new FileOutputStream(path, false).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Appends the text to the file, making the file if needed. */
    public static void appendToFile(String content, String path) {
        // Null content is skipped, but empty content still creates the file.
        if (content == null || TextUtils.isEmpty(path) || !createFile(path)) {
            return;
        }
        Writer writer = null;
        try {
            // Append mode adds after existing content, encoded as UTF-8.
            writer = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8");
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The whole text of the file, or null when it can't be read. */
    public static String readFile(String path) {
        if (!fileExists(path)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            char[] buffer = new char[1024];
            int n;
            // read returns -1 at the end; the loop stops on any value that is not positive.
            while ((n = reader.read(buffer)) > 0) {
                sb.append(buffer, 0, n);
            }
            return sb.toString();
        } catch (IOException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The device uuid kept in the hidden file: its first line, trimmed; null if there is none. */
    public static String readUuid(String path) {
        String content = readFile(path);
        if (content == null) {
            return null;
        }
        // Trimming first drops leading blank lines, and the second trim drops a trailing carriage
        // return. For example "\n ab12\r\nold" gives "ab12".
        String uuid = content.trim();
        int eol = uuid.indexOf('\n');
        return eol < 0 ? uuid : uuid.substring(0, eol).trim();
    }

    /** The stored server session id ("" when logged out). */
    public static String getSession(Context context) {
        // The default "" means a key that was never set or was removed reads as an empty string.
        return String.valueOf(SharedPrefUtil.getPref(context, "session_id", ""));
    }

    /** The device's first non-loopback IPv4 address, or "" when it has none. */
    public static String getLocalIp(Context context) {
        try {
            // The first match in enumeration order wins. If there are no interfaces,
            // Collections.list gets null and the resulting exception leads to "".
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** The Wi-Fi MAC address (from sysfs, the interface, or the Wi-Fi service), or null. */
    public static String getMacAddress(Context context) {
        String mac = null;
        BufferedReader reader = null;
        try {
            // The kernel's sysfs file holds the address as text on one line; a missing or
            // unreadable file only moves on to the next source.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/sys/class/net/wlan0/address")));
            mac = reader.readLine();
        } catch (IOException e) {
            mac = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        // The second source builds the text from the raw bytes of the wlan0 interface.
        if (TextUtils.isEmpty(mac)) {
            try {
                NetworkInterface wlan = NetworkInterface.getByName("wlan0");
                byte[] hardware = wlan == null ? null : wlan.getHardwareAddress();
                if (hardware != null) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : hardware) {
                        if (sb.length() > 0) {
                            sb.append(':');
                        }
                        // Masking with 0xff keeps negative bytes positive, so (byte) -1 prints as
                        // "ff" and not as a sign-extended value.
                        sb.append(String.format("%02x", b & 0xff));
                    }
                    mac = sb.toString();
                }
            } catch (Exception e) {
                mac = null;
            }
        }
        // The last source asks the Wi-Fi service and may itself return null.
        if (TextUtils.isEmpty(mac)) {
            mac = NetworkUtil.getWifiMacAddress(context);
        }
        // Trimming drops the newline or spaces left by the sysfs read.
        return mac == null ? null : mac.trim();
    }
}
