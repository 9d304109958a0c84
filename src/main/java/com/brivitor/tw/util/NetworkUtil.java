/*
 * Reads connectivity and Wi-Fi state through system services, and recognises the server's
 * session-expired reply. Every connectivity check goes through activeNetwork, which returns null
 * when there is no context or service. When the session has expired, handleSessionResult resets
 * the same preference keys that FileUtil.getSession and DbUtil use.
 */
package com.brivitor.tw.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSONObject;

/** Network state of the device, and the server's "session expired" answer. */
public class NetworkUtil {

    /** resultCode the server gives when the sessionId sent is no longer valid. */
    public static final String SESSION_EXPIRED = "-9999";

    /**
     * Asks through the application context, so the service lookup does not hold on to an activity.
     */
    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Connected means the network is already usable, not just connecting.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // True only for Wi-Fi; mobile or Ethernet networks give false even when they are
        // connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** ConnectivityManager.TYPE_* of the active network, or -1 when there is none. */
    public static int getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that is not connected reports -1, the same as having none.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    /** The Wi-Fi MAC address, or null when it can't be read. */
    public static String getWifiMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            // The value comes straight from the Wi-Fi service; a null context throws and ends as
            // null.
            return info == null ? null : info.getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the reply says the session has expired: the stored session is dropped and the
     * server's text shown, and the caller sends the user to log in again.
     */
    public static boolean handleSessionResult(Context context, JSONObject response) {
        // A null reply or any other resultCode leaves the stored session as it is.
        if (response == null || !SESSION_EXPIRED.equals(response.getString("resultCode"))) {
            return false;
        }
        // After this, getSession reads "" and the stored userId reads 0.
        SharedPrefUtil.putPref(context, "session_id", "");
        SharedPrefUtil.putPref(context, "userId", 0);
        // Shows the server's own resultInfo text; if it is null, ToastUtil shows nothing.
        ToastUtil.showToast(context, response.getString("resultInfo"));
        return true;
    }
}
