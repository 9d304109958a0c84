/*
 * Robolectric tests covering the app's crash capture, the ping report sent after a failed request,
 * usage trajectory records and the rule ApiRequest uses to sort replies. Each test gets a fresh
 * AppRun in setUp and stops it in tearDown, so the backend's recorded state starts empty per test.
 * That state includes gatherRequestFails, trajectories and requests. Recorder subclasses
 * ApiRequest and turns every callback into one string in outcomes, so a test can assert on both
 * the kind and the order of results. Backend records arrive asynchronously, so tests poll them
 * through AppRun.idleUntil, often via find.
 */
package com.brivitor.tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;
import com.brivitor.tw.activity.AboutUsActivity;
import com.brivitor.tw.activity.FailureToDeclearActivity;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.http.CrashHandler;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.utils.ConfigPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Crash capture (J27), network probe reports (J28), usage statistics (J29) and the request pipeline. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    /**
     * Per-test handle whose backend field exposes the server state the assertions read.
     */
    private AppRun run;
    /**
     * The Robolectric application, used as the Context for preferences and the files folder.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Started before anything else so each test talks to its own backend; tearDown's stop must
        // pair with it.
        run = AppRun.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /** A request whose outcomes are recorded: "success", "error:<code>" or "failure:<text>". */
    private static class Recorder extends ApiRequest {
        /**
         * Kept in call order, so index 0 is the first outcome; onlyResultCodeZeroIsSuccess
         * compares the whole list through its toString.
         */
        final List<String> outcomes = new ArrayList<>();

        Recorder() {
            // The callbacks never read the timestamp or the tag passed here.
            super(new Timestamp(System.currentTimeMillis()), "test");
        }

        @Override
        public void onSuccess(JSONObject response) {
            outcomes.add("success");
        }

        @Override
        public void onErrorCode(JSONObject response) {
            // fastjson's getString yields null for an absent key, which is why a reply without
            // resultCode is recorded as error:null.
            outcomes.add("error:" + response.getString("resultCode"));
        }

        @Override
        public void onFailure(String errorStr) {
            outcomes.add("failure:" + errorStr);
        }
    }

    // J27: an uncaught exception writes crash-<time>-<ms>.log into the app's log folder, then
    // the handler ends the process (the JVM's exit is refused here; Robolectric records the kill).
    @Test
    public void uncaughtExceptionWritesCrashLog() throws Exception {
        // Polls until start-up has replaced the default handler; otherwise the crashing thread
        // would reach the JVM's default handler and no log would appear.
        assertTrue("crash handler not installed at start",
                AppRun.idleUntil(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler));
        // No SD card mounted here, so the app's log folder is in its files.
        assertEquals(Environment.MEDIA_REMOVED, Environment.getExternalStorageState());
        // The folder the handler is expected to write to when external storage is removed.
        File logDir = new File(app.getFilesDir(), "BriviTorG/log");
        // Saved so the finally block can put it back; otherwise exit would stay refused for every
        // later test in the JVM.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
                // Only permission names starting with exitVM are refused; every other check
                // returns normally, so the crash handler's other work runs unchanged.
                if (perm.getName().startsWith("exitVM")) {
                    throw new SecurityException("exit refused in test");
                }
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
                // Routes the context-taking variant through the same rule, so no exit check can
                // bypass it.
                checkPermission(perm);
            }
        });
        try {
            // Throwing on a separate thread, not the test thread, sends the exception to the
            // default uncaught handler instead of failing the test.
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("core test crash");
            });
            crashing.start();
            // Waits at most 10 s; the handler's refused exit throws inside that thread, which lets
            // it end.
            crashing.join(10000);
        } finally {
            System.setSecurityManager(before);
        }
        // listFiles returns null when the folder does not exist, and the next assert turns that
        // into a readable failure.
        File[] logs = logDir.listFiles((dir, name) -> name.startsWith("crash-") && name.endsWith(".log"));
        assertNotNull("no log folder " + logDir, logs);
        // Exactly one file means the handler wrote once for the single crash.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("java.lang.IllegalStateException: core test crash"));
        assertTrue(log, log.contains("versionName=1.2.3.10"));
    }

    // J28: a request failing with an HTTP error while a controller is known sends the measured
    // ping to the gather host; the pending flag is cleared once it is stored.
    @Test
    public void requestFailureSendsPingReport() {
        // A known controller address and port are the condition for sending the ping report, so
        // both point at the local backend.
        SharedPrefUtil.putPref(app, "controller_ip", "127.0.0.1");
        SharedPrefUtil.putPref(app, "controller_port", run.backend.port());
        // The API host answers 404 to every path.
        ConfigPrefs.setString(app, "hostUrl", run.backend.url() + "/down");
        Recorder request = new Recorder();
        // The request goes to the host that answers 404, so Recorder receives onFailure, and the
        // failure path triggers the report.
        ServerApi.getInstance().getUserInfo(app, request);

        assertTrue(AppRun.idleUntil(() -> !request.outcomes.isEmpty()));
        // The failure text ends with the HTTP status, 404 here.
        assertEquals("failure:连接服务失败！错误编号：404", request.outcomes.get(0));
        assertTrue("no gatherRequestFail", AppRun.idleUntil(() -> !run.backend.state.gatherRequestFails.isEmpty()));
        Map<String, String> report = run.backend.state.gatherRequestFails.get(0);
        // errorCode is 0, and errorInfo holds ping output, checked through the packet-loss
        // fragment of its summary.
        assertEquals("0", report.get("errorCode"));
        assertTrue(report.get("errorInfo"), report.get("errorInfo").contains("% packet loss,"));
        // gather_request defaults to true in this read, so the poll passes only once the app has
        // written false after the report was stored.
        assertTrue(AppRun.idleUntil(() -> !(boolean) SharedPrefUtil.getPref(app, "gather_request", true)));
    }

    // J29: the login screen's email step and a fault report each send their trajectory record.
    @Test
    public void loginAndFaultReportSendTrajectories() throws Exception {
        // Signing up and logging in first creates the session that the fault record must carry.
        run.signUp("stats@example.com", "secret12");
        run.logIn("stats@example.com", "secret12");
        assertTrue(AppRun.idleUntil(() -> find("MD_LR", "2", "login_activity_password") != null));

        FailureToDeclearActivity fault = Robolectric.buildActivity(FailureToDeclearActivity.class,
                FailureToDeclearActivity.createIntent(app, null)).setup().get();
        // Submitting the fault form is what sends the error_report_submit record.
        fault.findViewById(R.id.btn_failure_submit).performClick();
        assertTrue(AppRun.idleUntil(() -> find("MD_CP", "21", "error_report_submit") != null));
        Map<String, String> record = find("MD_CP", "21", "error_report_submit");
        // Logged in: the record carries the session.
        assertEquals(String.valueOf(SharedPrefUtil.getPref(app, "userId", 0)), record.get("userId"));
        assertEquals("0", record.get("remainTime"));
    }

    /**
     * Returns the first record matching all three fields, or null. A record lacking one of the
     * keys never matches, because equals against null is false.
     */
    private Map<String, String> find(String module, String flow, String page) {
        for (Map<String, String> record : run.backend.state.trajectories) {
            if (module.equals(record.get("moduleCode")) && flow.equals(record.get("flowNum"))
                    && page.equals(record.get("pageName"))) {
                return record;
            }
        }
        return null;
    }

    // A screen whose state was saved (the user went on to another screen) can still show a
    // dialog when an answer comes.
    @Test
    public void aScreenWhoseStateWasSavedStillTakesFragments() {
        ActivityController<AboutUsActivity> about = Robolectric.buildActivity(AboutUsActivity.class).setup();
        // The activity is paused, stopped and has saved its state, as when the user moves on to
        // another screen.
        about.pause().stop().saveInstanceState(new Bundle());
        // isStateSaved staying false is what lets a late reply still commit a dialog fragment on
        // this screen.
        assertFalse(about.get().getSupportFragmentManager().isStateSaved());
    }

    // The reply rule: only resultCode "0" is success; any other code, or none, is an error.
    @Test
    public void onlyResultCodeZeroIsSuccess() {
        Recorder request = new Recorder();
        // String "0" and the number 0 are both success, so the code is compared in string form.
        // "00" is an error, so the match is exact. A missing code reaches onErrorCode with null.
        request.successListener.onResponse("{\"resultCode\":\"0\",\"resultInfo\":\"\"}");
        request.successListener.onResponse("{\"resultCode\":0}");
        request.successListener.onResponse("{\"resultCode\":\"00\"}");
        request.successListener.onResponse("{\"resultInfo\":\"no code\"}");
        assertEquals("[success, success, error:00, error:null]", request.outcomes.toString());
    }
}
