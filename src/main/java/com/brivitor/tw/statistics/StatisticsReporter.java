/*
 * Builds usage records as string maps and posts them through ServerApi.userTrajectory. report and
 * reportEvent share record, which fills the common keys, including the MAC from BriviTor and the
 * send time. Each then adds its own two keys before send posts the map. The singleton holds no
 * state of its own; the lazy, synchronized getInstance is the only shared part.
 */
package com.brivitor.tw.statistics;

import android.content.Context;

import com.brivitor.tw.BriviTor;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.http.ApiRequest;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * Usage statistics: each record (a screen's module, flow number and page, the time spent there)
 * is posted to the server's user trajectory.
 */
public class StatisticsReporter {

    private static StatisticsReporter instance;

    public static synchronized StatisticsReporter getInstance() {
        if (instance == null) {
            instance = new StatisticsReporter();
        }
        return instance;
    }

    /** A screen record: time on screen (s), the device's ip and uuid. */
    public void report(Context context, String remainTime, String ip, String moduleCode, String flowNum,
                       String pageName, String uuid, Timestamp createTime, String needSession) {
        Map<String, String> params = record(remainTime, moduleCode, flowNum, pageName, createTime);
        params.put("ip", ip);
        params.put("uuid", uuid);
        send(context, params, needSession, createTime);
    }

    /** An event record of the player: time since the player opened (s), device and app info. */
    public void reportEvent(Context context, String remainTime, String deviceInfo, String moduleCode, String flowNum,
                            String eventName, String appInfo, Timestamp createTime, String needSession) {
        // The event name goes under the same "pageName" key that a screen record uses.
        Map<String, String> params = record(remainTime, moduleCode, flowNum, eventName, createTime);
        params.put("deviceInfo", deviceInfo);
        params.put("appInfo", appInfo);
        send(context, params, needSession, createTime);
    }

    private Map<String, String> record(String remainTime, String moduleCode, String flowNum, String pageName,
                                       Timestamp createTime) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("remainTime", remainTime);
        params.put("moduleCode", moduleCode);
        params.put("flowNum", flowNum);
        params.put("pageName", pageName);
        params.put("mac", BriviTor.macAddress);
        // Times are sent as epoch milliseconds. A null createTime leaves the key in the map with a
        // null value, which HashMap allows.
        params.put("createTime", createTime == null ? null : String.valueOf(createTime.getTime()));
        // reportTime is when the map is built, so it differs from createTime by however long the
        // record waited.
        params.put("reportTime", String.valueOf(System.currentTimeMillis()));
        return params;
    }

    private void send(Context context, Map<String, String> params, String needSession, Timestamp createTime) {
        // A null context falls back to the application instance, and a null createTime to the
        // current time, so callers may pass null for either.
        Context ctx = context != null ? context : BriviTor.appInstance;
        ServerApi.getInstance().userTrajectory(ctx, params, needSession,
                new ApiRequest(createTime != null ? createTime : new Timestamp(System.currentTimeMillis()), "userTrajectory"));
    }
}
