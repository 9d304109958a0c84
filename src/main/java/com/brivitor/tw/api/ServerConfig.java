/*
 * Holds the app's server base addresses and a polling switch as mutable public statics, so any
 * code can read them, and setMainUrl or setPollEnabled change the value every later reader sees.
 */
package com.brivitor.tw.api;

import android.util.Log;

public class ServerConfig {
    public static String mainUrl = "http://play.service.example";
    public static String backupUrl = "http://play.service.example";
    public static String uploadUrl = "http://play.service.example";
    public static String downloadUrl = "http://play.service.example";
    public static String streamUrl = "http://play.service.example";
    public static String commandUrl = "https://play.cloudphone.example/osfingercommand/command";
    public static String payUrl = "https://play.cloudphone.example";
    public static String gatherUrl = "http://gather.cloudphone.example";
    public static Boolean pollEnabled = true;

    public static void setMainUrl(String url) {
        mainUrl = url;
    }

    /**
     * Stores the flag, then logs its new value under the poll tag.
     */
    public static void setPollEnabled(Boolean enabled) {
        pollEnabled = enabled;
        if (pollEnabled == true)
            Log.d("poll", "true");
        else Log.d("poll","false");
    }
}
