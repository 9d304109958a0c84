/*
 * Runs the app end to end under Robolectric against a local backend and a control node per pad,
 * checking two jobs: playing a pad and the network check. Each test starts from setUp, which boots
 * an AppRun, signs up one account with one pad and keeps the backend's shared State. Helpers then
 * log in, open MainActivity, close the announcement, tap the pad cover and answer the mobile-data
 * dialog to build PlayActivity from the intent the app started. Input goes in as MotionEvents,
 * KeyEvents or clicks, each followed by moving the looper clock on. Results are read back as lines
 * the node recorded, reports held in State, toasts and saved preferences.
 */
package com.brivitor.tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivitor.tw.activity.MainActivity;
import com.brivitor.tw.activity.NetworkSpeedActivity;
import com.brivitor.tw.activity.PlayActivity;
import com.brivitor.tw.bean.PadControlBean;
import com.brivitor.tw.dialog.AnnouncementDialog;
import com.brivitor.tw.standin.State;
import com.brivitor.tw.util.AudioPlayer;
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
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J16 play a pad, J14 network check; the engine events and rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {
    /**
     * Used for the sign-up in setUp and for every later log-in; the account is looked up in
     * state.accounts by this email.
     */
    private static final String EMAIL = "player@example.com";
    private static final String PASSWORD = "secret123";
    /** The stream size the engine stand-in sends. */
    private static final int STREAM_WIDTH = 480;
    /**
     * Together with STREAM_WIDTH this is a portrait 480 x 800 frame; the landscape test swaps the
     * two, so a shown width of 800 marks the turned frame.
     */
    private static final int STREAM_HEIGHT = 800;

    /**
     * Owns the backend and the pad's node; tearDown stops it after every test.
     */
    private AppRun run;
    /**
     * Backend threads share this object; the helpers below copy or scan its lists only while
     * holding its monitor.
     */
    private State state;
    /**
     * The single pad from sign-up; controlLines holds what the engine sent its node, and closeNode
     * shuts that node down.
     */
    private State.PadRecord pad;
    private Context app;
    private MainActivity home;
    /**
     * Set only by tapCover, so it stays null in tests that never open the play screen, and a test
     * that destroys the screen itself resets it to null.
     */
    private ActivityController<PlayActivity> playScreen;

    @Before
    public void setUp() throws IOException {
        // The run must start before its backend's state can be read.
        run = AppRun.start();
        state = run.backend.state;
        app = RuntimeEnvironment.getApplication();
        // Every test therefore begins logged out, with exactly one pad whose node is up.
        pad = run.signUpWithPad(EMAIL, PASSWORD);
    }

    @After
    public void tearDown() {
        // Skipped when no play screen is open, so tearDown never pauses a controller that is
        // missing or already destroyed.
        if (playScreen != null) {
            playScreen.pause();   // leaving the screen stops the engine
        }
        run.stop();
    }

    @Test
    public void j16_aPadPlaysTakesTouchKeysAndQualityThenQuits() {
        PlayActivity play = openPlayScreen();
        awaitFrames(play);

        // the engine greeted the pad's control node as this account, and the frames are the pad's screen
        State.Account account = state.accounts.get(EMAIL);
        // The line must begin with the pad code, the user id and the session, each followed by a
        // space; later fields are not checked, and the message shows the line as received.
        assertTrue(pad.controlLines.get(0), pad.controlLines.get(0)
                .startsWith("PLAY " + pad.padCode + " " + account.userId + " " + account.session + " "));
        PlayerView view = play.findViewById(R.id.playview);
        Bitmap frame = shownFrame(view);
        assertEquals(STREAM_WIDTH, frame.getWidth());
        assertEquals(STREAM_HEIGHT, frame.getHeight());
        // copyPixelsToBuffer needs a buffer that can hold the whole frame, so it is sized from
        // getByteCount.
        ByteBuffer pixels = ByteBuffer.allocate(frame.getByteCount());
        frame.copyPixelsToBuffer(pixels);
        // screenColour is a six-digit hex RRGGBB string; for example "1A2B3C" gives red 0x1A,
        // green 0x2B and blue 0x3C in the three checks below.
        int colour = Integer.parseInt(pad.screenColour, 16);
        // Worked: (100 * 480 + 100) * 4 = 192400, the first byte of the pixel at column 100, row
        // 100.
        int at = (100 * STREAM_WIDTH + 100) * 4;   // ARGB_8888 keeps R, G, B, A bytes
        assertEquals(colour >> 16, pixels.get(at) & 0xFF);
        assertEquals(colour >> 8 & 0xFF, pixels.get(at + 1) & 0xFF);
        assertEquals(colour & 0xFF, pixels.get(at + 2) & 0xFF);
        // The fourth byte is alpha, and it must be fully opaque.
        assertEquals(0xFF, pixels.get(at + 3) & 0xFF);
        // on mobile data the screen says so
        assertTrue(AppRun.idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.NOT_WIFI_USED))));
        // the first latency sample went to the backend
        assertTrue(AppRun.idleUntil(() -> !speedReports().isEmpty()));
        // Only the first report is checked, and only its pad code.
        assertEquals(pad.padCode, speedReports().get(0).get("padCode"));

        // a tap in the middle of the screen reaches the node in stream pixels
        int x = view.getWidth() / 2;
        int y = view.getHeight() / 2;
        touch(play, MotionEvent.ACTION_DOWN, x, y);
        touch(play, MotionEvent.ACTION_UP, x, y);
        // Divides by the view-to-stream scale; for example, a view 960 px wide gives a scale of 2,
        // so x = 480 becomes 240.
        int sx = (int) (x / (view.getWidth() / (float) STREAM_WIDTH));
        int sy = (int) (y / (view.getHeight() / (float) STREAM_HEIGHT));
        // awaitLine checks only that a line is present, not the order of lines, so down and up are
        // each awaited on their own.
        awaitLine("TOUCH 4 1 " + sx + " " + sy + " -1 -1 -1 -1 -1 -1");
        awaitLine("TOUCH 16 0 -1 -1 -1 -1 -1 -1 -1 -1");
        // a hardware key goes by its scan code
        key(play, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 115);
        key(play, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 115);
        awaitLine("KEY 1 115");
        awaitLine("KEY 2 115");

        // the floating button opens the menu; Auto (a fresh account's first pick), then HD are
        // sent and saved, and HD is confirmed by the engine
        openMenu(play);
        // The Home entry closes the menu, which is why openMenu is called again before each later
        // menu action.
        tap(play.findViewById(R.id.layout_home));
        awaitLine("KEY 3 172");
        openMenu(play);
        tap(play.findViewById(R.id.quality_automatic));
        awaitLine("QUALITY 0 1");
        // The key is the user id followed by "radioGroupChecked"; the default of 2 makes a missing
        // key fail the check against 0.
        assertEquals(0, ConfigPrefs.getInt(app, account.userId + "radioGroupChecked", 2));
        openMenu(play);
        tap(play.findViewById(R.id.quality_hd));
        awaitLine("QUALITY 0 0");
        // Picking HD replaces the stored 0 with 1 under the same key.
        assertEquals(1, ConfigPrefs.getInt(app, account.userId + "radioGroupChecked", 2));
        // The toast text is the resource string, then a tab, then "720p".
        assertTrue(AppRun.idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.the_video_quality_set_into) + "\t720p")));

        // pro mode: the bars replace the floating button, and its Back goes to the pad
        openMenu(play);
        tap(play.findViewById(R.id.tv_pro));
        // The mode is kept in a plain preference, default "simple".
        assertEquals("pro", SharedPrefUtil.getPref(app, "control_mode", "simple"));
        assertEquals(View.VISIBLE, play.findViewById(R.id.ll_control_top).getVisibility());
        // floatingButton first waits until the button is in the container, then its visibility
        // must be GONE.
        assertEquals(View.GONE, floatingButton(play).getVisibility());
        tap(play.findViewById(R.id.rl_back));
        // The bar's Back sends scan code 158, the code pressBack uses for KEYCODE_BACK.
        awaitLine("KEY 3 158");
        tap(play.findViewById(R.id.tv_240p));
        awaitLine("QUALITY 3 0");
        // The 240p choice stores 4 under the same per-user key.
        assertEquals(4, ConfigPrefs.getInt(app, account.userId + "radioGroupChecked", 2));

        // quit: the engine stops, the screen closes and the sound player ends
        assertTrue("no sound player", AppRun.idleUntil(() -> audioPlayerRuns()));
        // The quit tap must finish the screen at once; the STOP line may arrive later, so it is
        // awaited.
        tap(play.findViewById(R.id.iv_quite));
        assertTrue(play.isFinishing());
        awaitLine("STOP");
        // Only the play screen closes; the main screen stays open.
        assertFalse(home.isFinishing());
        // audioPlayerRuns scans every live thread's stack, so this waits until no thread runs
        // AudioPlayer code.
        assertTrue("the sound player runs on", AppRun.idleUntil(() -> !audioPlayerRuns()));
    }

    @Test
    public void j16_aPadTurnedToLandscapeAndBackKeepsShowingFrames() throws IOException {
        PlayActivity play = openPlayScreen();
        awaitFrames(play);
        PlayerView view = play.findViewById(R.id.playview);
        // the pad reports its screen turned, then turned back (the engine's size event)
        nodeSays("EVENT " + 0x5410 + " " + STREAM_HEIGHT + " " + STREAM_WIDTH);
        // The size event carries the width before the height, so sending 800 then 480 must yield a
        // shown frame 800 wide.
        assertTrue(AppRun.idleUntil(() -> shownFrame(view).getWidth() == STREAM_HEIGHT));
        // Turning back sends 480 then 800; both sides are checked, so a frame that is merely
        // square-clipped cannot pass.
        nodeSays("EVENT " + 0x5410 + " " + STREAM_WIDTH + " " + STREAM_HEIGHT);
        assertTrue("no portrait frame shown again", AppRun.idleUntil(() -> shownFrame(view).getWidth() == STREAM_WIDTH
                && shownFrame(view).getHeight() == STREAM_HEIGHT));
    }

    @Test
    public void j16_withTheControlNodeDownTheEnginesErrorShowsAndTheScreenCloses() {
        // The node is shut before the screen opens, so the engine's first connect already fails.
        pad.closeNode();
        PlayActivity play = openPlayScreen();
        assertTrue(AppRun.idleUntil(play::isFinishing));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.CONTROL_SERVICE_CONNECT_FAILED)));
        // Nothing ever reached the node, not even the PLAY line.
        assertTrue(pad.controlLines.isEmpty());
        // the failed control connection is reported with this machine's TCP ping of the node
        assertTrue("no gatherControlFail", AppRun.idleUntil(() -> !state.gatherControlFails.isEmpty()));
        // The error code is compared as the string the backend stored.
        assertEquals("8197", state.gatherControlFails.get(0).get("errorCode"));
    }

    @Test
    public void j16_aControlNodeThatStopsMidSessionEndsThePlayAndIsReported() {
        PlayActivity play = openPlayScreen();
        awaitFrames(play);
        // The node shuts only after frames show, so the failure happens mid-session rather than at
        // connect.
        pad.closeNode();
        assertTrue(AppRun.idleUntil(play::isFinishing));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.EVENT_CONTROL_DISCONNECT)));
        assertTrue("no gatherControlFail", AppRun.idleUntil(() -> !state.gatherControlFails.isEmpty()));
        Map<String, String> report = state.gatherControlFails.get(0);
        assertEquals(pad.padCode, report.get("padCode"));
        // The report is filed under the same pad code as the play session.
        assertEquals("13312", report.get("errorCode"));
        // 20 TCP connects to the stopped node, all refused
        assertTrue(report.get("errorInfo"), report.get("errorInfo").contains("127.0.0.1:" + pad.nodePort()));
        // The ping summary must record all 20 attempts as failures.
        assertTrue(report.get("errorInfo"), report.get("errorInfo").contains(" 0 successful, 20 failed."));
        // After the report, the gather_controller preference (default true) turns false; the cast
        // unboxes the stored value.
        assertTrue(AppRun.idleUntil(() -> !(boolean) SharedPrefUtil.getPref(app, "gather_controller", true)));
        // With the flag off, exactly one report is filed.
        assertEquals(1, state.gatherControlFails.size());
    }

    @Test
    public void j16_aPadRebootedMeanwhileIsRefusedByItsNodeAndTheScreenCloses() throws IOException {
        openMainScreen();
        State.Account account = state.accounts.get(EMAIL);
        // The form carries user id, session id and pad code; success is a resultCode of "0" in the
        // JSON answer.
        String answer = run.post("/osfingercommand/command/reboot.html",
                "userId=" + account.userId + "&sessionId=" + account.session + "&padCode=" + pad.padCode);
        assertTrue(answer, answer.contains("\"resultCode\":\"0\""));
        // The cover is still shown after the reboot command, so the screen opens normally and is
        // then refused.
        PlayActivity play = tapCover();
        // the engine connects (8192); the node answers with the engine event "device offline"
        assertTrue(AppRun.idleUntil(play::isFinishing));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.device_offline)));
        awaitLine("STOP");
    }

    @Test
    public void j16_fiveIdleMinutesWarnThenEndThePlay() {
        PlayActivity play = openPlayScreen();
        awaitFrames(play);
        View countDown = play.findViewById(R.id.count_down_layout);
        // 290 s is before the five minutes end, so the warning shows while the screen is still
        // open.
        AppRun.advance(290 * 1000);
        assertEquals(View.VISIBLE, countDown.getVisibility());
        String warning = ((TextView) play.findViewById(R.id.count_down_textview)).getText().toString();
        // The warning is the resource string, then a tab, then text that is not checked.
        assertTrue(warning, warning.startsWith(app.getString(R.string.no_operation_within_5min) + "\t"));
        assertFalse(play.isFinishing());

        // a touch starts the five minutes again
        PlayerView view = play.findViewById(R.id.playview);
        // Any touch on the screen hides the warning and restarts the count.
        touch(play, MotionEvent.ACTION_DOWN, view.getWidth() / 3, view.getHeight() / 3);
        touch(play, MotionEvent.ACTION_UP, view.getWidth() / 3, view.getHeight() / 3);
        assertEquals(View.GONE, countDown.getVisibility());
        // 280 s after the touch is still inside the new five minutes.
        AppRun.advance(280 * 1000);
        assertFalse(play.isFinishing());
        // 280 + 25 = 305 s since the touch, past 300 s, so the screen ends the play.
        AppRun.advance(25 * 1000);
        assertTrue(play.isFinishing());
        awaitLine("STOP");
    }

    @Test
    public void j16_backTwiceWithinThreeSecondsLeavesAndReportsThePlayTime() {
        PlayActivity play = openPlayScreen();
        awaitFrames(play);
        // The first press only warns; the node receives no KEY line for it.
        pressBack(play);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.PRESS_AGAIN_TO_EXIT_PAD)));
        assertFalse(play.isFinishing());
        assertFalse("Back is the screen's, not the pad's", pad.controlLines.toString().contains("KEY"));
        AppRun.sleep(3100);   // the screen counts the three seconds on the wall clock
        pressBack(play);
        // More than three wall-clock seconds have passed since the first press, so this one counts
        // as a first press again.
        assertFalse("a press after 3 s only warns again", play.isFinishing());
        // advance moves the looper clock, so the next press comes well inside three wall-clock
        // seconds of this one and leaves.
        AppRun.advance(1000);
        pressBack(play);
        assertTrue(play.isFinishing());
        // trajectory skips entries without an "ip" key, so this waits for a complete play report.
        assertTrue(AppRun.idleUntil(() -> trajectory("play") != null));
        // The flow number is compared as the string the backend stored.
        assertEquals("9", trajectory("play").get("flowNum"));
    }

    @Test
    public void j16_leavingWithinASecondOfOpeningRunsNothingOnTheClosedScreen() {
        // The container is taken now, because the activity is destroyed before it is inspected.
        ViewGroup container = openPlayScreen().findViewById(R.id.play_container);
        // the engine reaches the node on its own thread; the looper stays where it is meanwhile
        long end = System.nanoTime() + 10_000_000_000L;
        // The loop sleeps rather than idling the looper, so no delayed main-thread work runs
        // before the screen is torn down.
        while (pad.controlLines.stream().noneMatch(l -> l.startsWith("PLAY ")) && System.nanoTime() < end) {
            AppRun.sleep(5);
        }
        assertTrue("the engine never reached the node", pad.controlLines.stream().anyMatch(l -> l.startsWith("PLAY ")));
        playScreen.pause().stop().destroy();   // before the floating button is put up
        // Reset so tearDown does not pause a destroyed controller.
        playScreen = null;
        awaitLine("STOP");
        // Two seconds is past the one-second delay before the button is put up, so any leftover
        // post would have run by now.
        AppRun.advance(2000);
        // Only the container's direct children are checked.
        for (int i = 0; i < container.getChildCount(); i++) {
            assertFalse("a floating button was put up", container.getChildAt(i) instanceof FloatMenuView);
        }
    }

    @Test
    public void j16_theFloatingButtonKeepsWhereItWasDropped() {
        PlayActivity play = openPlayScreen();
        awaitFrames(play);
        // floatingButton waits until the button has been put up.
        FloatMenuView button = floatingButton(play);
        View icon = button.findViewById(R.id.imageView_close);
        int width = play.getWindow().getDecorView().getWidth();
        int height = play.getWindow().getDecorView().getHeight();
        // drag from the top left corner to the right half of the screen: it docks on the right edge
        drag(icon, 10, 10, width - 40, 200);
        // The drag ends in the right half, so the button docks on the right edge.
        FrameLayout.LayoutParams docked = (FrameLayout.LayoutParams) button.getLayoutParams();
        // Docked flush right: for example, a 480 px wide screen and a 60 px wide button give a
        // margin of 420.
        assertEquals(width - button.getControlWidth(), docked.leftMargin);
        // The position is saved under the pad code as the left fraction, a colon, then the top
        // fraction; for example, 420 of 480 gives "0.875:" followed by the top fraction.
        assertEquals(docked.leftMargin / (float) width + ":" + docked.topMargin / (float) height,
                SharedPrefUtil.getPref(app, pad.padCode, ""));
        // grabbed halfway down and dragged 100 px down, its top moves 100 px, not under the finger
        int top = docked.topMargin;
        // The grab point is halfway down the button, so it is offset from the button's top.
        int grabY = top + button.getControlHeight() / 2;
        drag(icon, width - 20, grabY, width - 20, grabY + 100);
        // The top moves by the finger's travel; it does not jump so that the grab point sits under
        // the finger.
        assertEquals(top + 100, ((FrameLayout.LayoutParams) button.getLayoutParams()).topMargin);
    }

    @Test
    public void j14_theNetworkCheckReachesThePadsNodeAndReportsItClosed() {
        openMainScreen();
        // Tapping the user entry opens the drawer.
        tap(home.findViewById(R.id.user));   // the drawer
        View checkNet = home.findViewById(R.id.check_net);
        // drawn always returns true after drawing, so each poll draws a frame and moves the
        // drawer's slide on until the entry shows.
        assertTrue(AppRun.idleUntil(() -> drawn(home) && checkNet.isShown()));
        tap(checkNet);
        // awaitStarted returns the intent the app started, and the screen is then built from it
        // here.
        Intent opened = AppRun.awaitStarted(NetworkSpeedActivity.class);
        ActivityController<NetworkSpeedActivity> checkScreen = Robolectric.buildActivity(NetworkSpeedActivity.class, opened).setup();
        NetworkSpeedActivity check = checkScreen.get();
        Spinner pads = check.findViewById(R.id.spinner);
        // The spinner lists the pad first and the "all" entry second.
        assertEquals(2, pads.getAdapter().getCount());
        assertEquals(pad.padCode, pads.getAdapter().getItem(0));
        assertEquals(app.getString(R.string.all_cloud_phone), pads.getAdapter().getItem(1));

        TextView log = check.findViewById(R.id.test_Content);
        TextView button = check.findViewById(R.id.check_network);
        tap(button);
        // The success text is the node label, then "1:", then the success string.
        String reached = app.getString(R.string.testing_control_node) + "1:" + app.getString(R.string.connect_success);
        assertTrue(log.getText().toString(), AppRun.idleUntil(() -> log.getText().toString().contains(reached)));
        assertTrue(log.getText().toString().contains(app.getString(R.string.testing_cloud_phone) + ":" + pad.padCode));
        // The button text changes to the retest label once a run ends.
        assertTrue(AppRun.idleUntil(() -> app.getString(R.string.retesting).equals(button.getText().toString())));

        pad.closeNode();
        AppRun.sleep(600);   // clicks closer than 500 ms (wall clock) are dropped
        tap(button);
        // Concatenation appends 0x3004 in decimal, so the log must contain "12292".
        String refused = app.getString(R.string.connect_failed) + "\t" + app.getString(R.string.error_code) + 0x3004;
        assertTrue(log.getText().toString(), AppRun.idleUntil(() -> log.getText().toString().contains(refused)));
        // The second run's log no longer holds the earlier success, so each run replaces the text
        // rather than adding to it.
        assertFalse(log.getText().toString().contains(reached));

        // leaving the screen right after a click: what the click queued is not run on the closed screen
        AppRun.sleep(600);
        // performClick is used instead of tap, so nothing queued runs before the screen is
        // destroyed.
        button.performClick();
        checkScreen.pause().stop().destroy();
        // Queued work runs now, after the destroy; the test passes only if none of it throws.
        AppRun.advance(1000);
    }

    @Test
    public void j14_aPadWithoutItsControlNodeInTheListIsReportedAndTheCheckCanRunAgain() {
        openMainScreen();
        tap(home.findViewById(R.id.user));
        View checkNet = home.findViewById(R.id.check_net);
        assertTrue(AppRun.idleUntil(() -> drawn(home) && checkNet.isShown()));
        tap(checkNet);
        Intent opened = AppRun.awaitStarted(NetworkSpeedActivity.class);
        // the pad list names a control the control list lacks
        PadControlBean padControl = (PadControlBean) opened.getSerializableExtra("padControl");
        // The first control code now names a node the control list lacks.
        padControl.getControls().get(0).setControlCode("CN-elsewhere");
        // The changed bean is put back, so the screen reads it from the intent.
        opened.putExtra("padControl", padControl);
        // The screen is built without keeping its controller, since the test never tears it down
        // itself.
        NetworkSpeedActivity check = Robolectric.buildActivity(NetworkSpeedActivity.class, opened).setup().get();
        TextView button = check.findViewById(R.id.check_network);
        Spinner pads = check.findViewById(R.id.spinner);
        // This loop variable shadows the run field; selection 0 is the pad and 1 is all pads.
        for (int run = 0; run < 2; run++) {   // the pad, then all pads
            pads.setSelection(run);
            AppRun.sleep(600);   // clicks closer than 500 ms (wall clock) are dropped
            tap(button);
            // Each run must finish, or the next click could hit a check still in progress.
            assertTrue(AppRun.idleUntil(() -> app.getString(R.string.retesting).equals(button.getText().toString())));
        }
        // The missing node is reported by the empty-node toast.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.control_node_data_is_empty)));
        // The second run started normally, since the try-later toast never showed.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.network_testing_try_later)));
    }

    @Test
    public void j14_withoutAPadTheNetworkCheckSaysSoAndDoesNotOpen() {
        // The pad is dropped while holding the state lock that the backend threads share.
        synchronized (state) {
            state.pads.remove(pad);
            pad.closeNode();
        }
        // openMainScreen is not used here, because it waits for a pad cover that never appears.
        home = Robolectric.buildActivity(MainActivity.class, run.logIn(EMAIL, PASSWORD)).setup().get();
        // Waiting for the pad-list request makes the drawer tap come after the list has loaded.
        assertTrue(AppRun.idleUntil(() -> state.lastRequest("/osfingerlogin/pad/getPadList.html") != null));
        closeNotice();
        tap(home.findViewById(R.id.user));
        View checkNet = home.findViewById(R.id.check_net);
        assertTrue(AppRun.idleUntil(() -> drawn(home) && checkNet.isShown()));
        tap(checkNet);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.not_have_any_cloud_phone)));
        // No screen was started, so the check never opened.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // ---- the app's side

    private void openMainScreen() {
        // logIn returns the intent that opens the main screen as the logged-in account.
        Intent main = run.logIn(EMAIL, PASSWORD);
        home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // A shown pad cover means the pad list has loaded.
        awaitCover();
        closeNotice();
    }

    /** The notice the backend pops up comes first: close it. */
    private void closeNotice() {
        // A one-element array carries the dialog out of the lambda.
        DialogFragment[] notice = new DialogFragment[1];
        // If no notice shows within the wait, nothing is tapped and the test goes on.
        if (AppRun.idleUntil(() -> (notice[0] = shownNotice(home)) != null)) {
            tap(notice[0].getDialog().findViewById(R.id.dialog_cancel));
        }
    }

    private PlayActivity openPlayScreen() {
        openMainScreen();
        return tapCover();
    }

    /** Taps the pad's cover on the main screen (answering the mobile-data question); the play screen. */
    private View awaitCover() {
        // Returns the first view that is a RoundImageView, is shown and has a click listener;
        // covers are recognised by these checks alone.
        View cover = AppRun.awaitView(home, v -> v instanceof RoundImageView && v.isShown() && v.hasOnClickListeners());
        assertNotNull("no pad cover", cover);
        return cover;
    }

    private PlayActivity tapCover() {
        tap(awaitCover());
        // the device is on mobile data: the app asks first
        Dialog notWifi = ShadowDialog.getLatestDialog();
        assertNotNull("no mobile-data question", notWifi);
        tap(notWifi.findViewById(R.id.tv_dialog_ok));
        // The app only starts the intent; the test builds PlayActivity from it.
        Intent opened = AppRun.awaitStarted(PlayActivity.class);
        playScreen = Robolectric.buildActivity(PlayActivity.class, opened).setup();
        return playScreen.get();
    }

    /**
     * Draws the screen once, as the display would each frame (the drawer's slide moves on as it is
     * drawn; the host here draws nothing by itself).
     */
    private static boolean drawn(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero size, so each side is at least 1 before the decor has
        // been laid out.
        decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
        return true;
    }

    private static DialogFragment shownNotice(MainActivity home) {
        // Only an AnnouncementDialog whose dialog exists and is showing counts; others are
        // skipped.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AnnouncementDialog
                    && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    private static void awaitFrames(PlayActivity play) {
        View loading = play.findViewById(R.id.loading);
        // The loading view goes away once a frame is shown.
        assertTrue("no frame shown", AppRun.idleUntil(() -> loading.getVisibility() == View.GONE));
    }

    /** The bitmap the player view draws. */
    private static Bitmap shownFrame(PlayerView view) {
        try {
            // Reads the private "bitmap" field of PlayerView by reflection.
            Field bitmap = PlayerView.class.getDeclaredField("bitmap");
            bitmap.setAccessible(true);
            return (Bitmap) bitmap.get(view);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    /** Whether a thread plays the pad's sound. */
    private static boolean audioPlayerRuns() {
        // All live threads are scanned, and a thread counts while any frame on its stack belongs
        // to AudioPlayer.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Exact class-name match, so frames of AudioPlayer's nested classes do not count.
                if (frame.getClassName().equals(AudioPlayer.class.getName())) return true;
            }
        }
        return false;
    }

    /** The floating button, once the screen has put it up (a second after it showed). */
    private static FloatMenuView floatingButton(PlayActivity play) {
        ViewGroup container = play.findViewById(R.id.play_container);
        // A one-element array carries the found button out of the lambda.
        FloatMenuView[] found = new FloatMenuView[1];
        assertTrue("no floating button", AppRun.idleUntil(() -> {
            for (int i = 0; i < container.getChildCount(); i++) {
                if (container.getChildAt(i) instanceof FloatMenuView) {
                    found[0] = (FloatMenuView) container.getChildAt(i);
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    /**
     * Taps the floating button until the menu shows: a button whose menu a menu action closed is
     * still open itself, and its next tap only closes it.
     */
    private static void openMenu(PlayActivity play) {
        View icon = floatingButton(play).findViewById(R.id.imageView_close);
        View menu = play.findViewById(R.id.playermenu);
        // At most two taps: the first may only close a button still open from the last action.
        for (int taps = 0; taps < 2 && menu.getVisibility() != View.VISIBLE; taps++) {
            AppRun.advance(600);   // taps closer than 500 ms are dropped
            // A drag that starts and ends at the same point, with no moves, is a tap.
            drag(icon, 20, 20, 20, 20);
            AppRun.advance(600);   // the menu's animation
        }
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    /** A finger down at one raw screen point and up at another (the same point: a tap). */
    private static void drag(View view, int fromX, int fromY, int toX, int toY) {
        // All events share this down time, so the view sees them as one gesture.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0);
        view.dispatchTouchEvent(down);
        // Moves are sent only for a real drag: ten evenly spaced steps, each 10 ms apart; step 5,
        // for example, is halfway.
        if (fromX != toX || fromY != toY) {
            for (int step = 1; step <= 10; step++) {
                MotionEvent move = MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE,
                        fromX + (toX - fromX) * step / 10f, fromY + (toY - fromY) * step / 10f, 0);
                view.dispatchTouchEvent(move);
            }
        }
        // The up event comes 120 ms after the down, at the end point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, toY, 0));
        // Lets work posted by the gesture run.
        AppRun.advance(50);
    }

    private static void touch(PlayActivity play, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Sent through the activity, so x and y are window coordinates and the screen's own
        // handling applies.
        play.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        AppRun.advance(20);
    }

    private static void key(PlayActivity play, int action, int keyCode, int scanCode) {
        long t = SystemClock.uptimeMillis();
        // Repeat count, meta state and device id are 0; only the scan code is set.
        play.dispatchKeyEvent(new KeyEvent(t, t, action, keyCode, 0, 0, 0, scanCode));
        AppRun.advance(20);
    }

    private static void pressBack(PlayActivity play) {
        // Back is sent with scan code 158, like the bar's Back.
        key(play, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 158);
        key(play, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 158);
    }

    private static void tap(View view) {
        assertNotNull(view);
        // The view must be clickable and shown, so a hidden view fails the test instead of being
        // clicked anyway.
        assertTrue("not clickable: " + view, view.isClickable());
        assertTrue("not shown: " + view, view.isShown());
        // The click is followed by 50 ms of looper time so the work it posts runs.
        view.performClick();
        AppRun.advance(50);
    }

    // ---- the backend's side

    /** The pad's control node sends the engine a line (as the pad would through it). */
    @SuppressWarnings("unchecked")
    private void nodeSays(String line) throws IOException {
        try {
            // Reads the private list of open sockets on PadRecord, so the line reaches every
            // engine connection.
            Field connections = State.PadRecord.class.getDeclaredField("controlConnections");
            connections.setAccessible(true);
            for (Socket connection : (List<Socket>) connections.get(pad)) {
                // Each line ends with a newline and is encoded in UTF-8.
                connection.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
                connection.getOutputStream().flush();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void awaitLine(String line) {
        // The failure message lists every line the node received.
        assertTrue("the control node got no \"" + line + "\": " + pad.controlLines,
                AppRun.idleUntil(() -> pad.controlLines.contains(line)));
    }

    private List<Map<String, String>> speedReports() {
        // Returns a copy made under the lock, so callers can iterate it while backend threads add
        // more reports.
        synchronized (state) {
            return new ArrayList<>(state.speedReports);
        }
    }

    private Map<String, String> trajectory(String pageName) {
        synchronized (state) {
            for (Map<String, String> sent : state.trajectories) {
                // Returns the first entry for the page that has an "ip" key; entries without one
                // are skipped.
                if (pageName.equals(sent.get("pageName")) && sent.containsKey("ip")) return sent;
            }
        }
        return null;
    }
}
