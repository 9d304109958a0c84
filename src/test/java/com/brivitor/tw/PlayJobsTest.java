package com.brivitor.tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitor.tw.activity.MainActivity;
import com.brivitor.tw.activity.PlayActivity;
import com.brivitor.tw.standin.State;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.utils.ConfigPrefs;
import com.brivitor.tw.widget.FloatMenuView;
import com.brivitor.tw.widget.PlayerView;
import com.brivitor.tw.widget.RoundImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** J16 play a pad, J14 network check; the engine events and rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {
    private static final String EMAIL = "player@example.com";
    private static final String PASSWORD = "secret123";

    private AppRun run;
    private State state;
    private State.PadRecord pad;
    private Context app;

    @Before
    public void setUp() throws IOException {
        run = AppRun.start();
        state = run.backend.state;
        app = RuntimeEnvironment.getApplication();
        run.signUp(EMAIL, PASSWORD);
        synchronized (state) {
            pad = state.newPad(state.accounts.get(EMAIL), "1", 30);
        }
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void j16_aPadPlaysFromItsCover() {
        PlayActivity play = openPlayScreen();
        View loading = play.findViewById(R.id.loading);
        assertTrue("no frame shown", AppRun.idleUntil(() -> loading.getVisibility() == View.GONE));
        System.out.println("lines " + pad.controlLines);
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
    }

    // ---- the app's side

    private PlayActivity openPlayScreen() {
        Intent main = run.logIn(EMAIL, PASSWORD);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().visible().get();
        View[] cover = new View[1];
        assertTrue("no pad cover", AppRun.idleUntil(() -> (cover[0] = shownCover(home.getWindow().getDecorView())) != null));
        tap(cover[0]);
        // the device is on mobile data: the app asks first
        android.app.Dialog notWifi = ShadowDialog.getLatestDialog();
        assertNotNull("no mobile-data question", notWifi);
        tap(notWifi.findViewById(R.id.tv_dialog_ok));
        Intent opened = AppRun.awaitStarted(PlayActivity.class);
        return Robolectric.buildActivity(PlayActivity.class, opened).setup().visible().get();
    }

    private static View shownCover(View root) {
        if (root instanceof RoundImageView && root.isShown() && root.hasOnClickListeners()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shownCover(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void tap(View view) {
        assertNotNull(view);
        assertTrue("not clickable: " + view, view.isClickable());
        view.performClick();
        AppRun.advance(50);
    }
}
