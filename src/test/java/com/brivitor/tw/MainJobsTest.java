/*
 * Drives MainActivity under Robolectric against the backend that AppRun starts, and checks both
 * what the screen shows and which requests the backend recorded in run.backend.state. Every test
 * starts from the account that setUp signs up. logIn builds the main screen and keeps its
 * controller in main, so tearDown can take it down. Between taps a test edits backend state (pads,
 * ownership, sessions, expiry, busy time), and the next request the screen makes is answered from
 * that state. Answers arrive asynchronously, so the helpers never assume a view is ready: they run
 * the main looper through AppRun.idleUntil until a view, dialog or request count appears.
 */
package com.brivitor.tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitor.tw.activity.AppStartActivity;
import com.brivitor.tw.activity.GooglePayActivity;
import com.brivitor.tw.activity.LoginActivity;
import com.brivitor.tw.activity.MainActivity;
import com.brivitor.tw.activity.MessageListActivity;
import com.brivitor.tw.activity.SettingActivity;
import com.brivitor.tw.fragment.PadFragment;
import com.brivitor.tw.standin.State;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.widget.RoundImageView;
import com.brivitor.tw.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Instant;
import java.util.List;

/**
 * The main screen's jobs against the stand-in backend, from the start and a login: J10 pad pages
 * (no pad, two pads, live screenshots, refresh, renewal dialog, double-Back exit), J11 the drawer's
 * account, J12 pop-up notices and the message list, J13 settings and log-out, J15 reboot and reset;
 * then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    private static final String EMAIL = "mia@example.com";
    private static final String PASSWORD = "Secret-42";
    /**
     * Paths that requests() counts, to tell how many pad-list loads and screenshot calls the
     * screen has made so far.
     */
    private static final String GET_PAD_LIST = "/osfingerlogin/pad/getPadList.html";
    private static final String SCREEN = "/osfingercommand/command/screen.html";

    private AppRun run;
    private Application app;
    /**
     * Set only by logIn, so it stays null in a test that fails before logging in; tearDown checks
     * for that.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws IOException {
        run = AppRun.start();
        app = RuntimeEnvironment.getApplication();
        // The account must exist on the backend before logIn posts its credentials.
        run.signUp(EMAIL, PASSWORD);
    }

    @After
    public void tearDown() {
        // Skips the lifecycle steps when a test has already destroyed the activity itself.
        if (main != null && !main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        run.stop();
    }

    // ---- J10: the pad pages ----

    @Test
    public void j10_noPadPageThenTwoPadsWithLiveScreenshotsAfterRefresh() {
        MainActivity screen = logIn();
        // The new account has no pads, so the only page is the prompt to get a first one, built
        // from exactly one pad-list request.
        assertNotNull("no no-pad page", awaitText(screen, text(R.string.get_first_cloud_phone)));
        assertEquals(1, requests(GET_PAD_LIST));

        // Pads are added straight to backend state, and the screen sees them only after the
        // refresh below; other tests pass 1 or 2 as the last argument where they want the renewal
        // dialog.
        State.PadRecord first = run.backend.state.newPad(account(), "1", 30);
        State.PadRecord second = run.backend.state.newPad(account(), "2", 30);
        refresh(screen);

        awaitPage(screen, first.padCode);
        awaitPage(screen, second.padCode);
        assertNotNull("no add page", awaitText(screen, text(R.string.want_another_cloud_phone)));
        assertEquals(2, requests(GET_PAD_LIST));
        // Three pages: one for each of the two pads, plus the add page.
        assertEquals(3, pager(screen).getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.xc_indicator).getVisibility());

        // the first pad's cover shows the picture its screenshot URL serves (360 x 640)
        RoundImageView cover = (RoundImageView) AppRun.find(page(screen, first.padCode), v -> v instanceof RoundImageView);
        // The cover gets its bitmap only once the screenshot has loaded in the background, so the
        // test waits for it before reading the size.
        assertTrue("no screenshot on the cover", AppRun.idleUntil(() -> bitmapOf(cover) != null));
        assertEquals(360, bitmapOf(cover).getWidth());
        assertEquals(640, bitmapOf(cover).getHeight());
        // The screenshot request names the first pad, and the picture path built from that pad's
        // screenColour was then fetched.
        assertEquals(first.padCode, run.backend.state.lastRequest(SCREEN).get("padCode"));
        assertNotNull(run.backend.state.lastRequest("/standin/picture/" + first.screenColour + ".png"));
    }

    @Test
    public void j10_expiringPadBringsTheRenewalDialogWhichOpensTheShopForThatPad() {
        // The pad exists and is near expiry before login, so the first pad list the screen loads
        // brings the dialog.
        State.PadRecord pad = run.backend.state.newPad(account(), "1", 1);
        logIn();

        // Keyed on the agree button rather than on the newest dialog, because the notice pop-up
        // can show after it.
        Dialog dialog = awaitDialog(R.id.tv_dialog_agree);
        assertNotNull("no renewal dialog", dialog);
        assertEquals(text(R.string.more_device_expiration),
                ((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText().toString());
        // One row, for the one expiring pad.
        assertEquals(1, ((RecyclerView) dialog.findViewById(R.id.rc_dialog)).getAdapter().getItemCount());

        // The main screen is paused first, as it would be when another activity comes to the
        // front.
        main.pause();
        dialog.findViewById(R.id.tv_dialog_agree).performClick();
        Intent shop = AppRun.awaitStarted(GooglePayActivity.class);
        // The extras tell the shop this is a renewal of that pad and where the tap came from.
        assertEquals("1", shop.getStringExtra("selectType"));
        assertEquals("click_renewal_dialog_renewal_pad", shop.getStringExtra("name"));
        assertEquals(pad.padCode, shop.getStringExtra("padCode"));
        // Agreeing records the reminder against this exact expiry; the renewal rule test below
        // relies on that record to keep the dialog away.
        assertTrue(AppRun.idleUntil(() -> pad.remindedExpireTime == pad.expireTime));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void j10_backTwiceExits() {
        MainActivity screen = logIn();
        // Lets the first load finish, so the key presses meet a settled screen.
        AppRun.idleUntil(() -> requests(GET_PAD_LIST) == 1);

        // The first press is not consumed: it only shows the hint and leaves the activity running.
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(text(R.string.press_the_exit_procedure_again), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // a second press more than 1.5 s later only shows the hint again
        idleRealTime(1600);
        // Clears the first hint, so the next assert reads a toast from the second press.
        ShadowToast.reset();
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(text(R.string.press_the_exit_procedure_again), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // This press comes right after the previous one, inside the window, so the activity
        // finishes.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    // ---- J11: the drawer's account ----

    @Test
    public void j11_drawerOpensWithTheAccountFromGetUserInfo() {
        MainActivity screen = logIn();
        AppRun.idleUntil(() -> requests(GET_PAD_LIST) == 1);
        // Counted after the first load, so the wait below isolates the request that the drawer tap
        // makes.
        int before = requests("/osfingerauth/user/getUserInfo.html");

        screen.findViewById(R.id.user).performClick();
        assertTrue(AppRun.idleUntil(() -> requests("/osfingerauth/user/getUserInfo.html") == before + 1));
        // The request carries the logged-in account's userId.
        assertEquals(String.valueOf(account().userId),
                run.backend.state.lastRequest("/osfingerauth/user/getUserInfo.html").get("userId"));
        TextView name = screen.findViewById(R.id.username_name);
        // The result is not asserted here; the two asserts after it report which part failed.
        AppRun.idleUntil(() -> name.getVisibility() == View.VISIBLE && account().nickName.equals(name.getText().toString()));
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(account().nickName, name.getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.avatar_image_viewView)).getDrawable());
    }

    // ---- J12: pop-up notices and the message list ----

    @Test
    public void j12_popUpNoticeShowsOnceAndTheListMarksTheRestRead() {
        MainActivity screen = logIn();

        // The backend starts with two notices for the account: id 2 pops up, and id 1 is shown
        // only in the list.
        DialogFragment notice = awaitNotice(screen);
        assertNotNull("no pop-up notice", notice);
        assertEquals("Maintenance on Sunday", ((TextView) notice.getDialog().findViewById(R.id.title)).getText().toString());
        // Showing the pop-up marks only notice 2 read, so notice 1 stays unread and the message
        // dot appears.
        assertTrue("shown notice not marked read", AppRun.idleUntil(() -> read().contains(2)));
        assertFalse(read().contains(1));
        View badge = screen.findViewById(R.id.icon_message);
        assertTrue(AppRun.idleUntil(() -> badge.getVisibility() == View.VISIBLE));

        int asked = requests("/osfingerauth/userNotice/getUserNoticePage.html");
        // OK brings one more notice-page request; advancing 500 ms and then finding no showing
        // dialog under the tag proves the notice did not pop up again.
        notice.getDialog().findViewById(R.id.ok).performClick();
        assertTrue(AppRun.idleUntil(() -> requests("/osfingerauth/userNotice/getUserNoticePage.html") == asked + 1));
        AppRun.advance(500);
        assertNull("the notice popped up again", shownNotice(screen));

        ShadowActivity.IntentForResult started = tapStartingForResult(screen, R.id.message_layout, MessageListActivity.class, 108);
        // Stopped, as it would be behind the list activity.
        main.pause().stop();

        // Built from the very intent the main screen started, so its extras are the real ones.
        ActivityController<MessageListActivity> list = Robolectric.buildActivity(MessageListActivity.class, started.intent).setup();
        RecyclerView rows = list.get().findViewById(R.id.message_list);
        // Both the adapter count and the laid-out children must reach two before rows can be
        // searched.
        assertTrue(AppRun.idleUntil(() -> rows.getAdapter().getItemCount() == 2 && rows.getChildCount() == 2));
        assertNotNull(AppRun.find(rows, v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith("Welcome to BriviTor")));
        // Listing the notices marks the remaining one read on the backend.
        assertTrue("listed notice not marked read", AppRun.idleUntil(() -> read().contains(1)));

        list.get().onBackPressed();
        assertTrue(list.get().isFinishing());
        list.pause().stop().destroy();
        // The return path in order: restart, deliver the canceled result that Back gives, then
        // resume; with both notices read, the dot must then be hidden.
        main.restart();
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        main.resume();
        assertTrue("the unread dot stayed", AppRun.idleUntil(() -> badge.getVisibility() == View.GONE));
    }

    // ---- J13: settings and log-out ----

    @Test
    public void j13_switchesStoreWhatThePadScreensReadAndLogOutEndsTheSession() {
        MainActivity screen = logIn();
        AppRun.idleUntil(() -> requests(GET_PAD_LIST) == 1);
        // Opens the drawer, as a user does before reaching the settings row.
        screen.findViewById(R.id.user).performClick();

        ShadowActivity.IntentForResult started = tapStartingForResult(screen, R.id.rl_setting, SettingActivity.class, 8888);
        main.pause().stop();

        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, started.intent).setup();
        Switch network = settings.get().findViewById(R.id.network_setting_switch);
        Switch voice = settings.get().findViewById(R.id.pad_voice_switch);
        // Both switches start off, from preferences that have never been set.
        assertFalse(network.isChecked());
        assertFalse(voice.isChecked());
        network.performClick();
        voice.performClick();
        assertTrue(network.isChecked());
        // Each tap writes its preference at once, under the keys the pad screens read.
        assertEquals(true, SharedPrefUtil.getPref(app, "networkSetting", false));
        assertEquals(true, SharedPrefUtil.getPref(app, "pad_voice", false));
        // A second tap writes false again, so the preference follows every toggle, not just the
        // first.
        voice.performClick();
        assertEquals(false, SharedPrefUtil.getPref(app, "pad_voice", false));

        settings.get().findViewById(R.id.logout).performClick();
        assertTrue(settings.get().isFinishing());
        // Logging out finishes settings with result code 7777, which the main screen receives
        // below.
        assertEquals(7777, shadowOf(settings.get()).getResultCode());
        AppRun.awaitStarted(LoginActivity.class);
        assertTrue(BriviTor.isLoggedOut(app));
        // The stored session is now empty; the default "x" tells an empty stored value apart from
        // a missing key.
        assertEquals("", SharedPrefUtil.getPref(app, "session_id", "x"));

        main.restart();
        shadowOf(screen).receiveResult(started.intent, 7777, null);
        // The 7777 result makes the main screen finish too.
        assertTrue(screen.isFinishing());

        // a new start of the app goes to the login screen, not to the main screen
        Robolectric.buildActivity(AppStartActivity.class).setup();
        assertNotNull(AppRun.awaitStarted(LoginActivity.class));
        Intent next;
        // Drains every activity started so far and checks that none of them is the main screen.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(MainActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    // ---- J15: reboot and reset ----

    @Test
    public void j15_rebootAndResetShowTheBackendsAnswerAndThePadListFollows() {
        State.PadRecord pad = run.backend.state.newPad(account(), "1", 30);
        MainActivity screen = logIn();
        // The pad exists before login, so the first pad list already holds its page.
        View page = awaitPage(screen, pad.padCode);

        // tap opens the pad's detail panel first if the button is hidden.
        tap(page, text(R.string.reboot));
        Dialog confirm = awaitDialog(R.id.tv_dialog_ok);
        assertEquals(text(R.string.reboot_device), ((TextView) confirm.findViewById(R.id.tv_dialog_content)).getText().toString());
        confirm.findViewById(R.id.tv_dialog_ok).performClick();
        assertTrue(AppRun.idleUntil(() -> "The cloud phone is rebooting".equals(toast())));
        // The backend counted exactly one reboot.
        assertEquals(1, pad.rebootCount);

        // rebooting: offline in the next pad list
        refresh(screen);
        // While rebooting, the pad comes back from the pad list as offline, and the page shows the
        // error text.
        assertNotNull(awaitText(screen, text(R.string.cloud_phone_something_went_wrong)));

        // Zero ends the busy period, so the next list shows the pad working again.
        pad.busyUntil = 0;
        refresh(screen);
        page = awaitPage(screen, pad.padCode);
        // The error text may still exist in the page but must not be shown.
        assertNull(AppRun.find(page, v -> v.isShown() && v instanceof TextView
                && text(R.string.cloud_phone_something_went_wrong).equals(((TextView) v).getText().toString())));

        tap(page, text(R.string.reset_cloud_phone));
        confirm = awaitDialog(R.id.tv_dialog_ok);
        // The reset confirmation carries its own confirm label.
        assertEquals("RESET", ((TextView) confirm.findViewById(R.id.tv_dialog_ok)).getText().toString());
        confirm.findViewById(R.id.tv_dialog_ok).performClick();
        assertTrue(AppRun.idleUntil(() -> "The cloud phone is being reset to its factory state".equals(toast())));
        assertEquals(1, pad.resetCount);
        // A reset gives the pad the fresh screen colour and leaves it busy, so the next list shows
        // the error text again.
        assertEquals(State.FRESH_SCREEN, pad.screenColour);
        refresh(screen);
        assertNotNull(awaitText(screen, text(R.string.cloud_phone_something_went_wrong)));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void renewalDialogAnsweredOnceIsNotShownAgainUntilTheExpiryChanges() {
        // Grade "2" with a last argument of 2: a trial pad near expiry, which gets the trial
        // wording and no pad list.
        State.PadRecord pad = run.backend.state.newPad(account(), "2", 2);
        MainActivity screen = logIn();
        Dialog dialog = awaitDialog(R.id.tv_dialog_agree);
        assertNotNull("no renewal dialog", dialog);
        // a trial pad: the trial text and no list
        assertEquals(text(R.string.experience_device_expiration),
                ((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_recycler).getVisibility());

        dialog.findViewById(R.id.tv_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel records the reminder just as agree does.
        assertTrue(AppRun.idleUntil(() -> pad.remindedExpireTime == pad.expireTime));

        // A refresh and a second of real time give the screen the chance to ask again;
        // assertNotShown ignores the old, dismissed dialog.
        refresh(screen);
        idleRealTime(1000);
        assertNotShown(dialog);

        // renewed (new expiry), then close to expiry again: asked again
        pad.expireTime += 60 * 60 * 1000L;
        // One hour was just added to the expiry, so it no longer matches remindedExpireTime and
        // the refresh must ask again.
        refresh(screen);
        Dialog again = awaitDialog(R.id.tv_dialog_agree);
        assertNotNull(again);
        // A new Dialog object, not the old one shown again.
        assertNotSame(dialog, again);
    }

    @Test
    public void backOnTheRebootConfirmationLeavesRebootUsable() {
        State.PadRecord pad = run.backend.state.newPad(account(), "1", 30);
        MainActivity screen = logIn();
        View page = awaitPage(screen, pad.padCode);

        tap(page, text(R.string.reboot));
        Dialog first = awaitDialog(R.id.tv_dialog_ok);
        // Back only dismisses the confirmation; the next tap must still open a new one and the
        // reboot must go through.
        first.onBackPressed();
        assertFalse(first.isShowing());

        tap(page, text(R.string.reboot));
        Dialog second = awaitDialog(R.id.tv_dialog_ok);
        assertNotNull("Reboot did nothing after Back", second);
        assertNotSame(first, second);
        second.findViewById(R.id.tv_dialog_ok).performClick();
        // Only the second confirmation reboots, once.
        assertTrue(AppRun.idleUntil(() -> pad.rebootCount == 1));
    }

    @Test
    public void rebootOfAPadNoLongerOnTheAccountIsRefusedWithTheBackendsMessage() throws IOException {
        State.PadRecord pad = run.backend.state.newPad(account(), "1", 30);
        MainActivity screen = logIn();
        View page = awaitPage(screen, pad.padCode);
        // A second account takes the pad over on the backend, while the screen still shows the
        // page from the old list.
        run.signUp("other@example.com", "Other-123");
        pad.ownerId = run.backend.state.accounts.get("other@example.com").userId;

        tap(page, text(R.string.reboot));
        awaitDialog(R.id.tv_dialog_ok).findViewById(R.id.tv_dialog_ok).performClick();
        assertTrue(AppRun.idleUntil(() -> "This cloud phone does not belong to your account".equals(toast())));
        // The backend refused the reboot, so it counted none.
        assertEquals(0, pad.rebootCount);
    }

    @Test
    public void expiredSessionOnTheDrawerSendsTheUserToLogin() {
        MainActivity screen = logIn();
        AppRun.idleUntil(() -> requests(GET_PAD_LIST) == 1);
        // The backend now holds another session for the account, so the session the app stored no
        // longer matches.
        account().session = "ended-elsewhere";
        // Clears earlier starts, so only an activity started after the drawer tap can satisfy the
        // wait.
        shadowOf(app).clearNextStartedActivities();

        screen.findViewById(R.id.user).performClick();
        AppRun.awaitStarted(LoginActivity.class);
        assertTrue(screen.isFinishing());
        assertTrue(BriviTor.isLoggedOut(app));
    }

    @Test
    public void noScreenshotsWithoutWifiWhenTheSettingSavesData() {
        State.PadRecord pad = run.backend.state.newPad(account(), "1", 30);
        logIn();
        // With networkSetting unset, screenshots are requested.
        assertTrue("no screenshot asked on mobile data by default", AppRun.idleUntil(() -> requests(SCREEN) >= 1));

        SharedPrefUtil.putPref(app, "networkSetting", true);
        // Pausing and resuming makes the screen read the setting again.
        main.pause().resume();
        int asked = requests(SCREEN);
        idleRealTime(1500);
        // No new screenshot request in 1.5 s of real time while the setting is on.
        assertEquals(asked, requests(SCREEN));

        SharedPrefUtil.putPref(app, "networkSetting", false);
        main.pause().resume();
        // Turning the setting off again brings screenshot requests back, for the same pad.
        assertTrue(AppRun.idleUntil(() -> requests(SCREEN) > asked));
        assertEquals(pad.padCode, run.backend.state.lastRequest(SCREEN).get("padCode"));
    }

    @Test
    public void mainPagerKeepsTheIdTheFragmentTagNames() {
        MainActivity screen = logIn();
        // FragmentPagerAdapter tags a page "android:switcher:" + pager id + ":" + position, so the
        // literal tag below finds page 0 only while R.id.view_pager keeps this value.
        assertEquals(2131689695, R.id.view_pager);
        Fragment page = screen.getSupportFragmentManager().findFragmentByTag("android:switcher:2131689695:0");
        assertTrue(page instanceof PadFragment);
    }

    // ---- helpers ----

    private MainActivity logIn() {
        // run.logIn gives the intent the main screen is built with; setup takes the activity
        // through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class, run.logIn(EMAIL, PASSWORD)).setup();
        return main.get();
    }

    private State.Account account() {
        return run.backend.state.accounts.get(EMAIL);
    }

    private java.util.Set<Integer> read() {
        // The ids of the notices the backend marked read for the account, or an empty set when
        // none were.
        return run.backend.state.readNotices.getOrDefault(account().userId, java.util.Collections.emptySet());
    }

    /**
     * Counts every request recorded since the run started whose path equals the argument exactly.
     */
    private int requests(String path) {
        int n = 0;
        for (com.brivitor.tw.standin.BackendServer.Request request : run.backend.state.requests) {
            if (request.path.equals(path)) n++;
        }
        return n;
    }

    private String text(int id) {
        return app.getString(id);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the refresh button once the last pad list is shown, and waits for the new one. */
    private void refresh(MainActivity screen) {
        View loading = screen.findViewById(R.id.load_view);
        // Waits for the previous load to end before tapping, so the tap is not lost while a load
        // is running.
        AppRun.idleUntil(() -> loading.getVisibility() == View.GONE);
        idleRealTime(300);
        // Counting before the tap makes the wait below look for exactly one new pad-list request.
        int asked = requests(GET_PAD_LIST);
        screen.findViewById(R.id.iv_menu).performClick();
        assertTrue("refresh did not reload", AppRun.idleUntil(() -> requests(GET_PAD_LIST) == asked + 1
                && loading.getVisibility() == View.GONE));
        idleRealTime(300);
    }

    private static ViewPager pager(MainActivity screen) {
        return screen.findViewById(R.id.pad_list_viewpage);
    }

    /** The shown TextView with exactly that text, waited for. */
    private static View awaitText(Activity screen, String text) {
        // isShown leaves out TextViews inside hidden views and offscreen pages.
        return AppRun.awaitView(screen, v -> v.isShown()
                && v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** The page (a child of the pad pager) of that pad, waited for. */
    private static View awaitPage(MainActivity screen, String padCode) {
        // A one-slot array lets the lambda hand back the page it found.
        View[] found = new View[1];
        AppRun.idleUntil(() -> (found[0] = page(screen, padCode)) != null);
        assertNotNull("no page for " + padCode, found[0]);
        return found[0];
    }

    private static View page(MainActivity screen, String padCode) {
        ViewGroup pager = pager(screen);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // A page is identified by the TextView reading "ID:" followed by the pad code.
            if (AppRun.find(child, v -> v instanceof TextView && ("ID:" + padCode).equals(((TextView) v).getText().toString())) != null) {
                return child;
            }
        }
        return null;
    }

    /** Opens the page's detail panel (as a tap on its top row does) and taps the button. */
    private static void tap(View page, String label) {
        View button = AppRun.find(page, v -> v instanceof TextView && label.equals(((TextView) v).getText().toString()));
        assertNotNull("no " + label + " button", button);
        // A hidden button means the detail panel is closed; the row holding the "... left" text
        // sits two levels below the view that opens it.
        if (!button.isShown()) {
            View dayLeft = AppRun.find(page, v -> v instanceof TextView && ((TextView) v).getText().toString().endsWith(" left"));
            ((View) dayLeft.getParent().getParent()).performClick();
        }
        assertTrue(label + " not shown", button.isShown());
        button.performClick();
    }

    /** Taps the view; the screen has started that activity for that request code: what it started. */
    private static ShadowActivity.IntentForResult tapStartingForResult(MainActivity screen, int view,
            Class<? extends Activity> activity, int requestCode) {
        screen.findViewById(view).performClick();
        // The next activity the screen started for a result, with its request code.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(activity.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /**
     * Waits for the newest dialog showing that holds that view. Not just the newest dialog: the
     * notice pop-up, answered at the same moment, can show after it.
     */
    private static Dialog awaitDialog(int viewId) {
        Dialog[] found = new Dialog[1];
        // Excludes no dialog.
        AppRun.idleUntil(() -> (found[0] = showing(viewId, null)) != null);
        return found[0];
    }

    private static void assertNotShown(Dialog old) {
        // Only renewal dialogs hold tv_dialog_agree.
        assertNull("a renewal dialog was shown again", showing(R.id.tv_dialog_agree, old));
    }

    /** The newest dialog showing that holds that view, other than the one left out; null for none. */
    private static Dialog showing(int viewId, Dialog leftOut) {
        // Robolectric keeps every dialog shown during the test in order, so walking backwards
        // returns the newest match, and the isShowing check skips dismissed ones.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog != leftOut && dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static DialogFragment shownNotice(MainActivity screen) {
        // Returns the fragment only while its dialog exists and is showing, so a dismissed
        // fragment still held by the manager counts as none.
        Fragment fragment = screen.getSupportFragmentManager().findFragmentByTag("AnnouncementDialog");
        return fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                && ((DialogFragment) fragment).getDialog().isShowing() ? (DialogFragment) fragment : null;
    }

    private static DialogFragment awaitNotice(MainActivity screen) {
        DialogFragment[] found = new DialogFragment[1];
        AppRun.idleUntil(() -> (found[0] = shownNotice(screen)) != null);
        return found[0];
    }

    private static Bitmap bitmapOf(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Null until a BitmapDrawable is set.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** Runs the main looper for that much real time. */
    private static void idleRealTime(long millis) {
        // A wall-clock deadline; idleUntil keeps running the looper until it has passed, so real
        // time elapses while posted tasks still run.
        long end = Instant.now().toEpochMilli() + millis;
        AppRun.idleUntil(() -> Instant.now().toEpochMilli() > end);
    }
}
