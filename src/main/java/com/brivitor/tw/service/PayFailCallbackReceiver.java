/*
 * Retries reporting a Google Play purchase to the server from an alarm broadcast. onReceive reads
 * the order extras, calls syntony, and uses goAsync so the broadcast stays alive until one of the
 * three callbacks finishes it. Only a failed connection leads to another try: the count in
 * "googleCounts" is raised and schedule sets a new alarm with the same extras. Any answer from the
 * server, success or error code, ends the chain.
 */
package com.brivitor.tw.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.util.SharedPrefUtil;

import java.sql.Timestamp;

/**
 * Fired by the alarm GooglePayActivity sets when it could not tell the server about a Google Play
 * purchase: sends the same syntony report again. When the server can't be reached either, the
 * alarm is set again, five minutes on, until "googleCounts" tries have been made.
 */
public class PayFailCallbackReceiver extends BroadcastReceiver {

    public static final String ACTION = "order_fail_callback_google";
    /** Tries in all, counting the one GooglePayActivity scheduled. */
    static final int MAX_TRIES = 3;
    public static final int RETRY_SECONDS = 300;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Other actions are ignored, so only alarms built with ACTION reach the server.
        if (!ACTION.equals(intent.getAction())) {
            return;
        }
        final String orderId = intent.getStringExtra("orderId");
        String gOrder = intent.getStringExtra("gOrder");
        String sku = intent.getStringExtra("sku");
        String token = intent.getStringExtra("token");
        String type = intent.getStringExtra("type");
        // The application context is used because the callbacks run after onReceive returns, when
        // the receiver's own context may no longer be valid.
        final Context appContext = context.getApplicationContext();
        // goAsync keeps the broadcast open after onReceive returns; each callback path calls
        // finish(pending) once to close it.
        final PendingResult pending = goAsync();
        ServerApi.getInstance().syntony(appContext, sku, gOrder, orderId, token, type,
                new ApiRequest(new Timestamp(System.currentTimeMillis()), "payFailCallback") {
                    @Override
                    public void onSuccess(JSONObject response) {
                        super.onSuccess(response);
                        Log.i("PayFailCallback", "order " + orderId + " reported");
                        finish(pending);
                    }

                    @Override
                    public void onErrorCode(JSONObject response) {
                        super.onErrorCode(response);
                        // The server answered: it has the report, retrying can't change its word.
                        Log.i("PayFailCallback", "order " + orderId + ": " + response.getString("resultInfo"));
                        finish(pending);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        super.onFailure(errorMessage);
                        // The default of 1 makes the first failure, with no stored count, count as
                        // try 1.
                        int tries = (Integer) SharedPrefUtil.getPref(appContext, "googleCounts", 1);
                        if (tries < MAX_TRIES) {
                            SharedPrefUtil.putPref(appContext, "googleCounts", tries + 1);
                            schedule(appContext, intent);
                        }
                        finish(pending);
                    }
                });
    }

    /**
     * Accepts a null PendingResult, so finishing does nothing harmful whatever goAsync returned.
     */
    private static void finish(PendingResult pending) {
        if (pending != null) {
            pending.finish();
        }
    }

    /** Sets the alarm again with the same report, five minutes from now. */
    static void schedule(Context context, Intent report) {
        Intent again = new Intent(context, PayFailCallbackReceiver.class);
        again.setAction(ACTION);
        // putExtras copies every extra of the incoming report, so orderId, gOrder, sku, token and
        // type reach the next run unchanged.
        again.putExtras(report);
        // The request code is the hash of the order id ("null" when the id is missing). With
        // FLAG_UPDATE_CURRENT and a matching PendingIntent, a second schedule for the same order
        // replaces the earlier alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, ("" + report.getStringExtra("orderId")).hashCode(), again,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The delay is computed as a long: 300 * 1000L = 300000 ms, five minutes from now.
        // RTC_WAKEUP wakes the device if it is asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_SECONDS * 1000L, pi);
    }
}
