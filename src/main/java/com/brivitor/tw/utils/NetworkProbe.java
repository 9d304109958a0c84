/*
 * Keeps one shared measuring target and turns a failure into a report. Each upload method copies
 * the target under the class lock and returns early when there is nothing to measure or the native
 * library is not loaded. Otherwise it runs the blocking measurement, formats it with errorInfo and
 * posts it through ServerApi, and the success callback writes the pending flag through
 * SharedPrefUtil. setTarget must run before either upload; until then the uploads only log and
 * return.
 */
package com.brivitor.tw.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.util.SharedPrefUtil;
import com.gc.NetWork;

import java.sql.Timestamp;

/**
 * Network probe reports: measures the way to the current pad controller through com.gc.NetWork
 * and sends the measurement to the gather host. A request failure reports a ping
 * (gatherRequestFail), a play failure a TCP ping of the controller (gatherControlFail). Each
 * successful upload clears its pending flag ("gather_request" / "gather_controller"), which the
 * main screen otherwise sends again on its next start. Call the uploads off the main thread:
 * the measurement blocks.
 */
public class NetworkProbe {

    private static final String TAG = "NetworkProbe";

    /**
     * Written by setTarget and read by upload threads, always under the class lock, so ip, port
     * and room are seen as one consistent set.
     */
    private static String targetIp;
    private static int targetPort;
    private static String targetRoom;

    /** The controller to measure: its address (null if none is known) and its room name. */
    public static synchronized void setTarget(String ip, int port, String roomName) {
        targetIp = ip;
        targetPort = port;
        targetRoom = roomName;
    }

    /** Pings the fixed hosts and the controller's room, and sends the result as gatherRequestFail. */
    public static void uploadPingResult(Context context, int code, String extra) {
        String ip;
        String room;
        // Both fields are copied in one locked block, so a concurrent setTarget cannot pair an old
        // address with a new room.
        synchronized (NetworkProbe.class) {
            ip = targetIp;
            room = targetRoom;
        }
        // && binds before ||, so the ping is skipped when both address and room are empty, and
        // always when isLoadSOSucceed is false; a room alone is enough to measure.
        if (TextUtils.isEmpty(ip) && TextUtils.isEmpty(room) || !NetWork.isLoadSOSucceed) {
            Log.d(TAG, "no controller target or no native library, ping not measured");
            return;
        }
        // A null context falls back to the application instance, which the success callback also
        // uses for the preference write.
        final Context ctx = context != null ? context : BriviTor.appInstance;
        String content = NetWork.getPingContent(ip, room);
        String info = errorInfo(extra, NetWork.parsePing(content), content);
        ServerApi.getInstance().gatherRequestFail(ctx, String.valueOf(System.currentTimeMillis()), "" + code, info,
                new ApiRequest(new Timestamp(System.currentTimeMillis()), "gatherRequestFail") {
                    @Override
                    public void onSuccess(JSONObject response) {
                        super.onSuccess(response);
                        SharedPrefUtil.putPref(ctx, "gather_request", false);
                    }
                });
    }

    /** TCP-pings the controller and sends the result, with the pad, as gatherControlFail. */
    public static void uploadTcpPing(Context context, int code, String padCode) {
        String ip;
        int port;
        synchronized (NetworkProbe.class) {
            ip = targetIp;
            port = targetPort;
        }
        // Unlike the ping, the TCP ping needs an address; the room plays no part here.
        if (TextUtils.isEmpty(ip) || !NetWork.isLoadSOSucceed) {
            Log.d(TAG, "no controller target or no native library, tcping not measured");
            return;
        }
        final Context ctx = context != null ? context : BriviTor.appInstance;
        String content = NetWork.tcPing(ip, port);
        // There is no caller note here, so the report begins directly with the verdict.
        String info = errorInfo(null, NetWork.parseTcPing(content), content);
        ServerApi.getInstance().gatherControlFail(ctx, String.valueOf(System.currentTimeMillis()), "" + code, padCode, info,
                new ApiRequest(new Timestamp(System.currentTimeMillis()), "gatherControlFail") {
                    @Override
                    public void onSuccess(JSONObject response) {
                        super.onSuccess(response);
                        SharedPrefUtil.putPref(ctx, "gather_controller", false);
                    }
                });
    }

    /** The report text: the caller's note (if any), the parser's verdict, then the raw output. */
    private static String errorInfo(String extra, String verdict, String content) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(extra)) {
            sb.append(extra).append("\r\n");
        }
        // For extra "timeout" and verdict "fail", the text is "timeout\r\nresult:fail\r\n"
        // followed by the raw output.
        sb.append("result:").append(verdict).append("\r\n").append(content);
        return sb.toString();
    }
}
