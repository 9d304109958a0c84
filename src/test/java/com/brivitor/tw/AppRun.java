/*
 * Test harness for the app's Robolectric tests. start() resets process-wide state (the sign-in
 * device accounts, the poll switch and the tap throttle's last time). It then starts
 * BackendServer, points the app at it and begins tracking resumed activities. stop() pauses those
 * activities and stops the server. In between, the static helpers drive the main looper and watch
 * activity starts and views, and the instance helpers sign accounts up and walk the app through
 * start-up and login.
 */
package com.brivitor.tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brivitor.tw.activity.AppStartActivity;
import com.brivitor.tw.activity.LoginActivity;
import com.brivitor.tw.activity.MainActivity;
import com.brivitor.tw.api.ServerConfig;
import com.brivitor.tw.standin.BackendServer;
import com.brivitor.tw.standin.State;
import com.brivitor.tw.util.ThrottleUtils;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * A run of the app under Robolectric against the stand-in backend: start() it in @Before,
 * stop() it in @After. The main looper's clock only moves in idleUntil/advance, in small steps
 * (with small real sleeps between them in idleUntil), so that Volley's answers (which come from
 * its own threads) and the app's postDelayed steps both arrive. While idleUntil waits, the
 * looper's clock runs about five times faster than real time.
 */
public final class AppRun {

    /** The longest a run waits for the app (real time). */
    public static final long TIMEOUT_MS = 15000;
    /**
     * Looper time per idle call; a postDelayed of 25 ms fires during the third step of idleUntil.
     */
    private static final long STEP_MS = 10;

    public final BackendServer backend;
    public ActivityController<AppStartActivity> appStart;
    public ActivityController<LoginActivity> login;

    private AppRun(BackendServer backend) {
        this.backend = backend;
    }

    /** Starts the stand-in backend on a free port, points the app at it; no sign-in accounts. */
    public static AppRun start() throws IOException {
        // a new app process: no sign-in accounts, the taps' throttle fresh
        GoogleSignIn.setDeviceAccount(null, null, null);
        LoginManager.setDeviceAccount(null, null, null);
        ServerConfig.setPollEnabled(true);
        try {
            // The throttle keeps its last tap time in a static field that lives on between tests
            // in one JVM; zeroing it keeps a tap from an earlier test from throttling this one.
            Field lastTap = ThrottleUtils.class.getDeclaredField("lastTime");
            lastTap.setAccessible(true);
            lastTap.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            // Fails the run at once if the field is missing or cannot be set.
            throw new IllegalStateException(e);
        }
        // The callbacks are registered before any activity is built, so every resume in the run is
        // recorded.
        AppRun run = new AppRun(new BackendServer().start().pointApp());
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(run.resumed);
        return run;
    }

    /** Leaves the app as a user would: each screen still in front is paused (its polling stops). */
    public void stop() {
        // Iterates over a copy, because each pause removes its screen from resumed.screens through
        // the callback.
        for (Activity screen : new ArrayList<>(resumed.screens)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        }
        backend.stop();
    }

    /** The screens in front (resumed, not yet paused). */
    private static final class ResumedScreens implements Application.ActivityLifecycleCallbacks {
        /**
         * Held in resume order; a screen is added on each resume and removed on its pause.
         */
        final List<Activity> screens = new ArrayList<>();

        @Override public void onActivityResumed(Activity activity) { screens.add(activity); }
        @Override public void onActivityPaused(Activity activity) { screens.remove(activity); }
        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    private final ResumedScreens resumed = new ResumedScreens();

    /** Runs the main looper until the condition holds or TIMEOUT_MS passed; true if it holds. */
    public static boolean idleUntil(BooleanSupplier condition) {
        // real time: Robolectric gives System.currentTimeMillis the looper's clock
        long end = Instant.now().toEpochMilli() + TIMEOUT_MS;
        // The condition is tested after each looper step, so even one that already holds costs one
        // 10 ms step; the deadline is checked only when the condition fails.
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (Instant.now().toEpochMilli() > end) {
                return false;
            }
            sleep(2);
        }
    }

    /** Moves the main looper's clock on by that much, running what falls due on the way. */
    public static void advance(long millis) {
        // Moves in steps of STEP_MS with a shorter last step, so advance(25) idles 10, 10 and then
        // 5 ms; unlike idleUntil, no real time passes between steps.
        for (long done = 0; done < millis; done += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP_MS, millis - done)));
        }
    }

    /** Waits for the app to start that activity and returns its intent (earlier starts are dropped). */
    public static Intent awaitStarted(Class<? extends Activity> activity) {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            Intent next;
            // Each start is consumed as it is read, so non-matching starts are lost, while starts
            // queued after the match stay for the next call.
            while ((next = nextStartedScreen()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        // On timeout idleUntil returns false and leaves found[0] null, so the timeout shows up as
        // this assertion failing.
        assertNotNull(activity.getSimpleName() + " was not started", found[0]);
        return found[0];
    }

    /** The next activity the app started, leaving out permission requests; null for none. */
    public static Intent nextStartedScreen() {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    /** Waits until the view is shown (or TIMEOUT_MS). */
    public static boolean awaitShown(View view) {
        // Checks only this view's own visibility; a hidden parent does not stop this from
        // returning true.
        return idleUntil(() -> view.getVisibility() == View.VISIBLE);
    }

    /** The first view under root (itself included) that matches; null for none (or no root). */
    public static View find(View root, Predicate<View> match) {
        // Depth-first: a parent is tested before its children, and children are visited in index
        // order.
        if (root == null) return null;
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for a view of the activity's window that matches; null if none came (TIMEOUT_MS). */
    public static View awaitView(Activity activity, Predicate<View> match) {
        View[] found = new View[1];
        // The decor view is searched again on each round, so views added after the call are still
        // found.
        idleUntil(() -> (found[0] = find(activity.getWindow().getDecorView(), match)) != null);
        return found[0];
    }

    /** Signs an account up through the backend's own sign-up path. */
    public void signUp(String email, String password) throws IOException {
        String answer = post("/osfingerlogin/user/signup.html",
                "userEmail=" + URLEncoder.encode(email, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8"));
        // The answer text is the assertion message, so a failure shows what the server replied.
        assertTrue(answer, answer.contains("\"resultCode\":\"0\""));
    }

    /** Signs an account up (as signUp) and gives it a pad of grade "1" for 30 days; the pad. */
    public State.PadRecord signUpWithPad(String email, String password) throws IOException {
        signUp(email, password);
        // Locked on the state because server threads read and write it too.
        synchronized (backend.state) {
            // The account must already exist, which signUp has just ensured; accounts is keyed by
            // e-mail.
            return backend.state.newPad(backend.state.accounts.get(email), "1", 30);
        }
    }

    /** Launches the app (AppStartActivity) and goes on as the user would until LoginActivity shows. */
    public LoginActivity openLogin() {
        // Drains every queued start, so the waits below see only the starts made by this launch.
        while (nextStartedScreen() != null) {
            // earlier starts are done with
        }
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // resume is recorded in resumed.
        appStart = Robolectric.buildActivity(AppStartActivity.class).setup();
        AppStartActivity start = appStart.get();
        View guide = start.findViewById(R.id.rl_vp);
        View startButton = start.findViewById(R.id.guide_ib_start);
        // The start screen either shows its guide pages or goes straight on to another activity,
        // and this waits for either. peek leaves the start queued for awaitStarted.
        idleUntil(() -> guide.getVisibility() == View.VISIBLE || shadowOf(start).peekNextStartedActivity() != null);
        if (guide.getVisibility() == View.VISIBLE) {
            ViewPager pager = start.findViewById(R.id.vp_viewpager);
            // Jumps straight to the last guide page, where the start button is expected to appear,
            // instead of swiping through the pages.
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            assertTrue(awaitShown(startButton));
            startButton.performClick();
        }
        // LoginActivity is built from the intent the app actually sent, so its extras are kept.
        login = Robolectric.buildActivity(LoginActivity.class, awaitStarted(LoginActivity.class)).setup();
        return login.get();
    }

    /** The email step then the password step of the login screen; the started MainActivity's intent. */
    public Intent logIn(String email, String password) {
        LoginActivity screen = openLogin();
        ((EditText) screen.findViewById(R.id.username_m)).setText(email);
        // The same button advances both steps; the first press must reveal the password field
        // before the second press.
        screen.findViewById(R.id.btn_next).performClick();
        assertTrue("no password step", awaitShown(screen.findViewById(R.id.password_m)));
        ((EditText) screen.findViewById(R.id.password_m)).setText(password);
        screen.findViewById(R.id.btn_next).performClick();
        // Only checks that MainActivity was started; it is not built here, so a test that needs it
        // builds it from this intent.
        return awaitStarted(MainActivity.class);
    }

    /** POSTs a form to the backend from outside the app; the answer's text. */
    public String post(String path, String form) throws IOException {
        // Talks to the backend directly over HTTP, outside the app and its looper.
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter reads the whole stream as one token, and an empty body gives "".
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }

    /** Waits that much real time (for the app's rules timed by System.currentTimeMillis). */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it, so code further up still sees
            // the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
