/*
 * Drives the app's screens under Robolectric against the backend held by run, whose State the
 * tests read and change directly, covering the avatar, the task button, the daily sign-in, the
 * invitation and the fault report. setUp starts the run, signs up the one account, mounts external
 * storage and registers DevicePictures as the media store. Each test then logs in through logIn
 * and opens further screens through open, which records every controller so tearDown can destroy
 * them newest first. The avatar tests chain pickPicture, cropAsTheCropAppDoes and
 * pickCropAndReturn, and share croppedFile to compare the uploaded bytes. Waits go through
 * AppRun's idleUntil, awaitStarted and awaitShown, and a synchronized block on the backend state
 * holds the backend's answers while the screen acts.
 */
package com.brivitor.tw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.brivitor.tw.activity.FailureToDeclearActivity;
import com.brivitor.tw.activity.LoginActivity;
import com.brivitor.tw.activity.MainActivity;
import com.brivitor.tw.activity.PhotoAlbumActivity;
import com.brivitor.tw.activity.SignAndInviteActivity;
import com.brivitor.tw.standin.State;
import com.brivitor.tw.widget.MyViewPager;

import nl.dionsegijn.konfetti.KonfettiView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo album, sign-in & invite and fault report jobs against the stand-in backend, from the
 * start and a login: J11 the avatar (album, crop, upload), J23 the task button, J24 the daily
 * sign-in, J25 the invitation, J26 the fault report; then the error paths and the order of the
 * fault report's checks.
 *
 * Two device parts answer as a device would: the media store (a provider for the "media"
 * authority holding the pictures the test puts on the device) and the crop app (the test answers
 * the CROP intent with the cropped picture, written where the intent asks and returned as data).
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoSignFaultJobsTest {

    /**
     * EMAIL and PASSWORD are the single account signed up in setUp and used by every logIn;
     * SESSION_EXPIRED is the exact text the refused-session tests expect.
     */
    private static final String EMAIL = "noah@example.com";
    private static final String PASSWORD = "Secret-77";
    private static final String SESSION_EXPIRED = "Your session has expired, please log in again";

    private AppRun run;
    private Application app;
    /** Where the crop app wrote the cropped picture. */
    private File croppedFile;
    /**
     * Every controller built by open, in opening order; tests take the last entry as the screen
     * opened most recently, such as the album after pickPicture.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        run = AppRun.start();
        app = RuntimeEnvironment.getApplication();
        run.signUp(EMAIL, PASSWORD);
        // The avatar path writes the cropped file to external storage; the unmounted-storage test
        // switches this state after login to check that no crop starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // rows is static and so outlives a test; clearing it keeps earlier pictures out of the
        // album's folder counts, which must read Camera(2) and Screenshots(1).
        DevicePictures.rows.clear();
        // Registering under MediaStore.AUTHORITY makes the resolver's image queries and inserts
        // reach DevicePictures.
        Robolectric.setupContentProvider(DevicePictures.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Walks backward so screens started later (album, tasks, form) go down before the screens
        // that started them; a controller a test already destroyed is skipped rather than driven
        // again.
        for (int i = opened.size() - 1; i >= 0; i--) {
            Activity activity = (Activity) opened.get(i).get();
            if (!activity.isDestroyed()) {
                opened.get(i).pause().stop().destroy();
            }
        }
        // The backend stops only after every screen is gone.
        run.stop();
    }

    // ---- J11: the avatar ----

    @Test
    public void j11_albumPictureIsCroppedUploadedAndShownAsTheAvatar() throws IOException {
        MainActivity screen = logIn();
        Bitmap cropped = pickCropAndReturn(screen, false);

        // me is the live account record, so imageUrl is read after the upload has changed it.
        State.Account me = account();
        assertTrue("no upload answered", AppRun.idleUntil(() -> "Your avatar has been updated".equals(toast())));
        // avatars is keyed by userId and holds the raw bytes the app sent, which must equal the
        // JPEG file the crop app wrote.
        byte[] sent = run.backend.state.avatars.get(me.userId);
        assertArrayEquals(Files.readAllBytes(croppedFile.toPath()), sent);
        assertTrue(me.imageUrl, me.imageUrl.startsWith(run.backend.url() + "/standin/avatar/"));
        ImageView avatar = screen.findViewById(R.id.avatar_image_viewView);
        // Right after the upload the avatar shows the very bitmap returned in the crop's "data"
        // extra.
        assertTrue(bitmapOf(avatar).sameAs(cropped));

        // opened again, the drawer shows the picture that getUserInfo names (the red one)
        String picture = me.imageUrl.substring(run.backend.url().length());
        screen.findViewById(R.id.user).performClick();
        // The wait ends only once the app requested the picture again and a different bitmap
        // replaced the cropped one.
        assertTrue("avatar not fetched again", AppRun.idleUntil(() -> run.backend.state.lastRequest(picture) != null
                && bitmapOf(avatar) != null && !bitmapOf(avatar).sameAs(cropped)));
        // The centre pixel is sampled; the loose bounds (red above 200, green and blue below 60)
        // leave room for JPEG colour drift.
        int shown = bitmapOf(avatar).getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2);
        assertTrue(Integer.toHexString(shown), Color.red(shown) > 200 && Color.green(shown) < 60 && Color.blue(shown) < 60);
    }

    @Test
    public void j11_uploadRefusedForAnExpiredSessionShowsTheBackendsMessage() throws IOException {
        MainActivity screen = logIn();
        // A new session on the backend leaves the app's stored one out of date, so the upload is
        // refused.
        account().session = "replaced-by-a-login-elsewhere";
        Bitmap cropped = pickCropAndReturn(screen, false);

        assertTrue("no refusal shown", AppRun.idleUntil(() -> SESSION_EXPIRED.equals(toast())));
        assertTrue(run.backend.state.avatars.isEmpty());
        Bitmap shown = bitmapOf(screen.findViewById(R.id.avatar_image_viewView));
        // The avatar is either empty or anything but the cropped picture.
        assertTrue(shown == null || !shown.sameAs(cropped));
    }

    @Test
    public void j11_aCropAnsweredAfterTheAlbumWasRecreatedIsStillUploaded() throws IOException {
        MainActivity screen = logIn();
        // true recreates the album screen before the crop's result arrives, so the new instance
        // must still carry the upload through.
        pickCropAndReturn(screen, true);

        assertTrue("no upload answered", AppRun.idleUntil(() -> "Your avatar has been updated".equals(toast())));
        assertArrayEquals(Files.readAllBytes(croppedFile.toPath()), run.backend.state.avatars.get(account().userId));
    }

    @Test
    public void j11_withoutMountedStorageNoCropIsStartedAndTheUserIsTold() throws IOException {
        MainActivity screen = logIn();
        // Switched after login so only the album's crop step sees unmounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pickPicture(screen);

        Activity photos = (Activity) opened.get(opened.size() - 1).get();
        ShadowActivity.IntentForResult started;
        // Drains every start-for-result of the album; any CROP action among them fails the test.
        while ((started = shadowOf(photos).getNextStartedActivityForResult()) != null) {
            assertFalse("a crop was started", "com.android.camera.action.CROP".equals(started.intent.getAction()));
        }
        assertEquals("无法保存头像，请检查SD卡是否挂载", toast());
        // The album stays open after the refusal.
        assertFalse(photos.isFinishing());
    }

    // ---- J23: the task button ----

    @Test
    public void j23_taskButtonOpensSignInAndInviteThenShowsConfettiOnceReceived() {
        State.PadRecord pad = run.backend.state.newPad(account(), "1", 30);
        MainActivity screen = logIn();
        // the button opens the screen for an account with a cloud phone, once its page is shown
        assertNotNull("no pad page", AppRun.awaitView(screen,
                v -> v.isShown() && v instanceof TextView && pad.padName.equals(((TextView) v).getText().toString())));
        View taskButton = screen.findViewById(R.id.main_float_action_button);
        KonfettiView confetti = screen.findViewById(R.id.kv_view);

        // The first tap opens the sign-in and invite screen and the backend records the task as
        // received for this user.
        taskButton.performClick();
        Intent tasks = AppRun.awaitStarted(SignAndInviteActivity.class);
        assertTrue(run.backend.state.receivedTask.contains(account().userId));
        assertTrue(open(SignAndInviteActivity.class, tasks).findViewById(R.id.tab_sign).isShown());

        // With the task already received, the second tap plays confetti and starts no screen, as
        // the next assertion checks.
        taskButton.performClick();
        assertTrue("no confetti", AppRun.idleUntil(() -> !confetti.getActiveSystems().isEmpty()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- J24: the daily sign-in ----

    @Test
    public void j24_signsOnceTheCountGoesUpAndTheNextDayItOpensAgainOnRefresh() {
        State.PadRecord pad = run.backend.state.newPad(account(), "1", 30);
        // Captured before signing so the 30 added minutes can be checked.
        long expiry = pad.expireTime;
        logIn();
        // Cleared here so the later assertion proves the sign-in set it.
        BriviTor.needRefreshPadList = false;
        SignAndInviteActivity tasks = openTasks();
        TextView button = tasks.findViewById(R.id.sign_button);
        TextView days = tasks.findViewById(R.id.sign_day);
        // The function view being shown marks that the sign-in data has loaded.
        assertTrue("sign-in not loaded", AppRun.awaitShown(tasks.findViewById(R.id.function)));
        assertEquals("You have signed in 0 day", plain(days));
        assertEquals(text(R.string.sign_in), button.getText().toString());
        assertEquals(R.drawable.bg_button_blue_n, shadowOf(button.getBackground()).getCreatedFromResId());
        // The rule text comes from the backend seed at tasks.everyday.remark.
        assertEquals(run.backend.state.seed.getJSONObject("tasks").getJSONObject("everyday").getString("remark"),
                ((TextView) tasks.findViewById(R.id.sign_rule)).getText().toString());

        button.performClick();
        assertTrue("no sign-in answer", AppRun.idleUntil(() -> "You have signed in 1 day".equals(plain(days))));
        assertEquals("Signed in: day 1, 30 minutes added to your cloud phones", toast());
        assertEquals(text(R.string.completed), button.getText().toString());
        assertFalse(button.isClickable());
        assertEquals(R.drawable.bg_button_gray_n, shadowOf(button.getBackground()).getCreatedFromResId());
        // 30 * 60 * 1000 = 1,800,000 ms, the 30 minutes the toast names, added to the pad's
        // expiry.
        assertEquals(expiry + 30 * 60 * 1000L, pad.expireTime);
        assertTrue(BriviTor.needRefreshPadList);

        // a day later (the sign-in is yesterday's), a pull reloads and the task is open again
        run.backend.state.signedDays.get(account().userId).set(0, LocalDate.now().minusDays(1).toString());
        pullDown(tasks.findViewById(R.id.refreshLayout));
        assertTrue("no reload", AppRun.idleUntil(() -> text(R.string.sign_in).equals(button.getText().toString())));
        // The count stays at 1: yesterday's sign-in still counts, only the button reopens.
        assertEquals("You have signed in 1 day", plain(days));
        assertTrue(button.isClickable());
    }

    @Test
    public void j24_signingWhenAlreadySignedElsewhereShowsTheServersMessage() throws IOException {
        logIn();
        SignAndInviteActivity tasks = openTasks();
        TextView button = tasks.findViewById(R.id.sign_button);
        assertTrue(AppRun.awaitShown(tasks.findViewById(R.id.function)));
        assertTrue(button.isClickable());
        // signed in today from another device, while this screen still offers it
        State.Account me = account();
        // Signs in directly against the backend with the app's own session, as a second device
        // would; the reply must carry resultCode "0".
        assertTrue(run.post("/osfingerauth/tktask/signedTask.html", "userId=" + me.userId + "&sessionId="
                + me.session + "&taskCode=SIGN_IN_DAILY&taskId=2").contains("\"resultCode\":\"0\""));

        button.performClick();
        // The screen still offered the sign-in, so the tap reaches the backend and shows its
        // refusal.
        assertTrue(AppRun.idleUntil(() -> "You have already signed in today".equals(toast())));
        assertEquals(text(R.string.completed), button.getText().toString());
        assertFalse(button.isClickable());
        // Only one day is recorded, so the tap added no second sign-in.
        assertEquals(1, run.backend.state.signedDays.get(me.userId).size());
    }

    // ---- J25: the invitation ----

    @Test
    public void j25_inviteTabShowsTheAccountsCodeCountAndDaysAndCopiesTheCode() {
        logIn();
        State state = run.backend.state;
        State.Account me = account();
        // accounts the backend holds as invited by this one (no screen of the app makes one)
        state.invitedBy.put(state.newAccount("ava@example.com", "x").userId, me.userId);
        SignAndInviteActivity tasks = openTasks();

        tasks.findViewById(R.id.tab_invite).performClick();
        // Page 1 of the view pager is the invite page.
        assertEquals(1, ((MyViewPager) tasks.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(tasks.findViewById(R.id.tab_invite).findViewById(R.id.indicator_text).isSelected());
        assertFalse(tasks.findViewById(R.id.tab_sign).findViewById(R.id.indicator_text).isSelected());
        View invite = tasks.findViewById(R.id.refresh_invite);
        assertTrue("invite not loaded", AppRun.awaitShown(invite.findViewById(R.id.ll_root)));
        TextView code = invite.findViewById(R.id.tv_invite_code);
        // The code is "BT" plus the userId in base 36, upper case; for example userId 1000 = 27 *
        // 36 + 28 gives "rs", so "BTRS".
        assertEquals("BT" + Integer.toString(me.userId, 36).toUpperCase(), code.getText().toString());
        assertEquals("1 people invited", plain(invite.findViewById(R.id.tv_persons)));
        // Three days per invitee: 1 gives 3, and after the second invitee below 2 gives 6.
        assertEquals("Accumulated for 3 days.", plain(invite.findViewById(R.id.tv_days)));

        invite.findViewById(R.id.tv_copy_invite).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code.getText().toString(), clipboard.getText().toString());
        assertEquals(text(R.string.copy_success), toast());

        // The second invitee is added before the pull, so only a reload can show it.
        state.invitedBy.put(state.newAccount("leo@example.com", "x").userId, me.userId);
        pullDown(invite);
        assertTrue("no reload", AppRun.idleUntil(() -> "2 people invited".equals(plain(invite.findViewById(R.id.tv_persons)))));
        assertEquals("Accumulated for 6 days.", plain(invite.findViewById(R.id.tv_days)));
    }

    @Test
    public void j25_aRefusedReloadShowsTheBackendsMessageAndGoesToLogin() {
        logIn();
        SignAndInviteActivity tasks = openTasks();
        View invite = tasks.findViewById(R.id.refresh_invite);
        assertTrue(AppRun.awaitShown(invite.findViewById(R.id.ll_root)));
        // Earlier starts are drained so only those after the refused reload remain in the
        // application's queue.
        drainStarted();

        account().session = "replaced-by-a-login-elsewhere";
        pullDown(invite);
        TextView message = invite.findViewById(R.id.load_tv);
        assertTrue(AppRun.idleUntil(() -> SESSION_EXPIRED.equals(message.getText().toString())));
        // On refusal the content root is hidden and the backend's message shows in load_tv.
        assertEquals(View.GONE, invite.findViewById(R.id.ll_root).getVisibility());
        AppRun.awaitStarted(LoginActivity.class);
        assertTrue(tasks.isFinishing());
    }

    @Test
    public void j25_anExpiredSessionAnsweredAfterTheUserLeftStillGoesToLogin() {
        logIn();
        account().session = "replaced-by-a-login-elsewhere";
        // Drained so the LoginActivity start awaited at the end can only come from this screen.
        drainStarted();
        // Requests before this index belong to login and are skipped when counting this screen's
        // loads.
        int asked = run.backend.state.requests.size();
        // the backend answers the two pages' loads only once the user has left the screen
        synchronized (run.backend.state) {
            openTasks();
            // Two getTask requests, one per page, mean both loads are waiting on the held backend.
            assertTrue(AppRun.idleUntil(() -> run.backend.state.requests.stream().skip(asked)
                    .filter(r -> r.path.equals("/osfingerauth/tktask/getTask.html")).count() == 2));
            // The screen is destroyed while both answers are still held back.
            opened.get(opened.size() - 1).pause().stop().destroy();
        }

        // Once the lock is released the refusals arrive for a destroyed screen and must still lead
        // to login.
        AppRun.awaitStarted(LoginActivity.class);
    }

    // ---- J26: the fault report ----

    @Test
    public void j26_fullReportReachesTheBackendAndTheScreenCloses() {
        State.PadRecord pad = run.backend.state.newPad(account(), "1", 30);
        MainActivity screen = logIn();
        // Opens the drawer, whose fault feedback entry starts the form.
        screen.findViewById(R.id.user).performClick();
        screen.findViewById(R.id.fault_feedback).performClick();
        FailureToDeclearActivity form = open(FailureToDeclearActivity.class, AppRun.awaitStarted(FailureToDeclearActivity.class));
        Spinner pads = form.findViewById(R.id.sp_failure_device_id_select);
        Spinner types = form.findViewById(R.id.sp_failure_type_select);
        // Five types in the type spinner mark that the form's lists have loaded.
        assertTrue("lists not loaded", AppRun.idleUntil(() -> types.getCount() == 5));
        assertEquals(View.GONE, form.findViewById(R.id.progress).getVisibility());
        // Each pad item reads padCode, a newline, then padName, and the list ends with the "other"
        // entry.
        assertEquals(pad.padCode + "\n" + pad.padName, pads.getItemAtPosition(0));
        assertEquals(text(R.string.other), pads.getItemAtPosition(1));

        // Selection 1 must reach the backend as labelId 2 with className "Black screen", as
        // asserted below.
        types.setSelection(1);
        ((Spinner) form.findViewById(R.id.sp_tickling_type)).setSelection(1);
        type(form, R.id.et_failure_declare_contact, "noah@example.com");
        type(form, R.id.et_failure_declare_content, "Black-screen-since-the-last-reboot.");
        View submit = form.findViewById(R.id.btn_failure_submit);
        // Waits until the form makes the submit button clickable.
        assertTrue(AppRun.idleUntil(submit::isClickable));
        submit.performClick();

        assertTrue("not sent", AppRun.idleUntil(form::isFinishing));
        assertEquals(text(R.string.submit_successfully), toast());
        // faults holds each report the backend received, as JSON, in order.
        JSONObject report = run.backend.state.faults.get(0);
        assertEquals(account().userId, report.getIntValue("userId"));
        assertEquals(pad.padCode, report.getString("padCode"));
        assertEquals(2, report.getIntValue("labelId"));
        assertEquals("Black screen", report.getString("className"));
        // The contact type follows the selection made in sp_tickling_type above.
        assertEquals("Email", report.getString("contactType"));
        assertEquals("noah@example.com", report.getString("contact"));
        assertEquals("Black-screen-since-the-last-reboot.", report.getString("content"));
    }

    @Test
    public void j26_refusalsComeInTheOrderTheFormChecks() {
        run.backend.state.newPad(account(), "1", 30);
        logIn();
        FailureToDeclearActivity form;
        View submit;
        // the backend is held (it answers nothing) while the pad list has not come yet
        synchronized (run.backend.state) {
            // An empty pad code preselects no pad.
            form = open(FailureToDeclearActivity.class, FailureToDeclearActivity.createIntent(app, ""));
            submit = form.findViewById(R.id.btn_failure_submit);
            type(form, R.id.et_failure_declare_contact, "noah-at-example.com");
            // A content of only a newline is refused below as empty.
            type(form, R.id.et_failure_declare_content, "\n");
            // Lets the screen react before the button state is read.
            AppRun.advance(50);
            assertTrue(submit.isClickable());
            submit.performClick();
            // Contact and content are also wrong here, yet the empty pad is reported, so the pad
            // is checked first.
            assertEquals(text(R.string.cloud_phone_id_is_empty), toast());
            // A refusal leaves the button enabled for another try.
            assertTrue(submit.isEnabled());
        }
        Spinner types = form.findViewById(R.id.sp_failure_type_select);
        // After the block ends the backend answers and the lists load.
        assertTrue(AppRun.idleUntil(() -> types.getCount() == 5));

        // With a pad now chosen, the contact without an "@" is the next refusal.
        submit.performClick();
        assertEquals(text(R.string.contact_must_be_email), toast());
        type(form, R.id.et_failure_declare_contact, "noah@example.com");
        // With a valid contact, the newline-only content is refused last.
        submit.performClick();
        assertEquals(text(R.string.content_is_empty), toast());
        assertTrue(submit.isEnabled());
        assertFalse(form.isFinishing());
        assertTrue(run.backend.state.faults.isEmpty());
        // No saveFault request was made at all, so every check happens before anything is sent.
        assertNull(run.backend.state.lastRequest("/osfingerauth/fault/saveFault.html"));
    }

    @Test
    public void j26_aPadNoLongerTheAccountsIsRefusedWithTheBackendsMessage() {
        State.PadRecord pad = run.backend.state.newPad(account(), "1", 30);
        logIn();
        // Passing the pad's code preselects it, at position 0, as checked below.
        FailureToDeclearActivity form = open(FailureToDeclearActivity.class, FailureToDeclearActivity.createIntent(app, pad.padCode));
        Spinner types = form.findViewById(R.id.sp_failure_type_select);
        assertTrue(AppRun.idleUntil(() -> types.getCount() == 5));
        assertEquals(0, ((Spinner) form.findViewById(R.id.sp_failure_device_id_select)).getSelectedItemPosition());
        type(form, R.id.et_failure_declare_contact, "noah@example.com");
        type(form, R.id.et_failure_declare_content, "Lags.");
        // Taken from the account only after the lists loaded, so the form still offers the pad
        // while the backend refuses it.
        pad.ownerId = -1;

        View submit = form.findViewById(R.id.btn_failure_submit);
        assertTrue(AppRun.idleUntil(submit::isClickable));
        submit.performClick();
        assertTrue(AppRun.idleUntil(() -> "This cloud phone does not belong to your account".equals(toast())));
        assertTrue(submit.isEnabled());
        assertFalse(form.isFinishing());
        assertTrue(run.backend.state.faults.isEmpty());
    }

    // ---- the run ----

    private MainActivity logIn() {
        // run.logIn returns the intent for the main screen after logging in.
        return open(MainActivity.class, run.logIn(EMAIL, PASSWORD));
    }

    private SignAndInviteActivity openTasks() {
        return open(SignAndInviteActivity.class, SignAndInviteActivity.createIntent(app));
    }

    private <T extends Activity> T open(Class<T> activity, Intent intent) {
        // setup drives the screen through create, start and resume and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Picks a picture in the album (pickPicture), answers the crop as the crop app does (to the
     * album screen re-created meanwhile, if asked) and hands the album's result back to the main
     * screen. The cropped picture.
     */
    private Bitmap pickCropAndReturn(MainActivity screen, boolean albumRecreated) throws IOException {
        // Leaves the album screen as the last entry of opened.
        ShadowActivity.IntentForResult album = pickPicture(screen);
        ActivityController<?> albumScreen = opened.get(opened.size() - 1);
        ShadowActivity.IntentForResult crop = startedForResult((Activity) albumScreen.get(), "com.android.camera.action.CROP");
        // The album starts the crop with request code 1.
        assertEquals(1, crop.requestCode);
        // The crop must be asked for IMG_0001, the older Camera picture, which pickPicture taps.
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg")),
                crop.intent.getData());
        if (albumRecreated) {
            // Recreating before the result arrives checks that the crop's answer survives a new
            // album instance.
            albumScreen.recreate();
        }
        // Read after any recreation, so the result goes to the current instance.
        Activity photos = (Activity) albumScreen.get();
        Intent answer = cropAsTheCropAppDoes(crop.intent);
        shadowOf(photos).receiveResult(crop.intent, Activity.RESULT_OK, answer);
        assertTrue(photos.isFinishing());
        // The album finishes with result code 321, which is handed to the main screen unchanged.
        assertEquals(321, shadowOf(photos).getResultCode());

        // The main screen receives the album's result under the album's own start (request code
        // 2050).
        shadowOf(screen).receiveResult(album.intent, 321, shadowOf(photos).getResultIntent());
        // The bitmap the crop put in "data", compared later with the avatar shown.
        return answer.getParcelableExtra("data");
    }

    /**
     * Puts three pictures on the device (two in Camera, one in Screenshots), opens the album from
     * the drawer's avatar and taps the older Camera picture. The album's start.
     */
    private ShadowActivity.IntentForResult pickPicture(MainActivity screen) throws IOException {
        // Inserted oldest first; the provider lists newest first, so the grid shows IMG_0002 at
        // child 0 and the red IMG_0001 at child 1.
        devicePicture("DCIM/Camera/IMG_0001.jpg", "Camera", Color.RED);
        devicePicture("DCIM/Camera/IMG_0002.jpg", "Camera", Color.GREEN);
        devicePicture("Pictures/Screenshots/Screenshot_0001.png", "Screenshots", Color.BLUE);

        screen.findViewById(R.id.user).performClick();
        screen.findViewById(R.id.avatar_image_viewView).performClick();
        // The avatar tap must have started the album for a result.
        ShadowActivity.IntentForResult album = startedForResult(screen, PhotoAlbumActivity.class.getName());
        assertEquals(2050, album.requestCode);

        PhotoAlbumActivity photos = open(PhotoAlbumActivity.class, album.intent);
        assertEquals(text(R.string.photo_album), ((TextView) photos.findViewById(R.id.title)).getText().toString());
        RecyclerView folders = photos.findViewById(R.id.my_recycler_view);
        // Two folders, one per bucket name, each with its picture count.
        assertTrue("no folders", AppRun.idleUntil(() -> folders.getChildCount() == 2));
        assertEquals("Camera(2)", ((TextView) folders.getChildAt(0).findViewById(R.id.textview)).getText().toString());
        assertEquals("Screenshots(1)", ((TextView) folders.getChildAt(1).findViewById(R.id.textview)).getText().toString());

        folders.getChildAt(0).performClick();
        // A one-element array lets the lambda keep the grid, which exists only after the folder
        // tap.
        RecyclerView[] grid = new RecyclerView[1];
        assertTrue("no pictures", AppRun.idleUntil(() -> (grid[0] = photos.findViewById(R.id.recycler_view)) != null
                && grid[0].getChildCount() == 2));
        // Child 1 is IMG_0001, the red picture.
        grid[0].getChildAt(1).findViewById(R.id.imageView).performClick();
        return album;
    }

    /** The crop app: a 200 x 200 picture of the chosen one, written to "output" and returned as "data". */
    private Intent cropAsTheCropAppDoes(Intent request) throws IOException {
        // Decodes the picture named by the request's file Uri.
        Bitmap source = BitmapFactory.decodeFile(request.getData().getPath());
        // Size comes from the outputX and outputY extras; if either is missing it is 0 and
        // createBitmap throws.
        Bitmap cropped = Bitmap.createBitmap(request.getIntExtra("outputX", 0), request.getIntExtra("outputY", 0),
                Bitmap.Config.ARGB_8888);
        // The whole source is scaled to the output size; no region is cut out.
        new Canvas(cropped).drawBitmap(Bitmap.createScaledBitmap(source, cropped.getWidth(), cropped.getHeight(), true), 0, 0, null);
        Uri output = request.getParcelableExtra("output");
        // Kept for the J11 tests, which compare the uploaded bytes with this file.
        croppedFile = new File(output.getPath());
        try (OutputStream out = new FileOutputStream(croppedFile)) {
            // Written as JPEG at quality 90, the bytes the upload must carry.
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return new Intent().putExtra("data", cropped);
    }

    /** The activity the screen started for a result last, for that class (or action). */
    private static ShadowActivity.IntentForResult startedForResult(Activity screen, String classOrAction) {
        ShadowActivity.IntentForResult started;
        // Each call pops one queued start; starts that do not match are dropped, and the first
        // match is returned.
        while ((started = shadowOf(screen).getNextStartedActivityForResult()) != null) {
            // && binds tighter than ||, so the class name is compared only when the intent has a
            // component.
            if (classOrAction.equals(started.intent.getAction()) || started.intent.getComponent() != null
                    && classOrAction.equals(started.intent.getComponent().getClassName())) {
                return started;
            }
        }
        throw new AssertionError(classOrAction + " was not started");
    }

    /** A picture file on the device's storage, entered in the media store as the device does. */
    private static File devicePicture(String path, String folder, int colour) throws IOException {
        // Paths are relative to external storage, the folder the crop's data Uri must point into.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // A solid 640 x 480 picture of one colour, so its colour can be recognised after cropping
        // and upload.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG for ".png" paths, JPEG at quality 90 otherwise.
            picture.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        // The absolute path and the folder name are the values the rows hold for the album's
        // queries.
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder);
        // Goes through the resolver, so DevicePictures stores the row.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** A pull down on a refresh layout, far past its header, then let go. */
    private static void pullDown(View layout) {
        // All events share one down time t; event times grow with the distance moved.
        long t = SystemClock.uptimeMillis();
        // Down at y 10, moves every 40 px to y 600, up at t + 700 ms: a 590 px drag.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 600; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    /** Types into a field, then lets the screen react. */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
        // Advancing the clock 20 ms lets work the screen posted after the text change run.
        AppRun.advance(20);
    }

    private static void drainStarted() {
        // Each call removes one start, so the loop ends when the application's queue is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // earlier starts are not what the test waits for
        }
    }

    private State.Account account() {
        // accounts is keyed by email, so this is the live record of the one test account.
        return run.backend.state.accounts.get(EMAIL);
    }

    private String text(int id) {
        return app.getString(id);
    }

    private static String plain(View view) {
        // Collapses whitespace runs to single spaces, so text split over lines, such as "You have
        // signed in\n1 day", compares as "You have signed in 1 day".
        return ((TextView) view).getText().toString().replaceAll("\\s+", " ").trim();
    }

    private static String toast() {
        // The text of the most recent toast, or null if none was shown.
        return ShadowToast.getTextOfLatestToast();
    }

    private static Bitmap bitmapOf(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        // null when the view holds no BitmapDrawable, which the callers treat as no picture.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** The device's media store: the pictures entered, newest first. */
    public static class DevicePictures extends ContentProvider {
        /**
         * Static so devicePicture and setUp reach the rows without the provider instance
         * Robolectric creates.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has exactly the asked columns; a column a row lacks comes out null.
            // Selection and sort order are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Walks backward so the newest entry comes first.
            for (int i = rows.size() - 1; i >= 0; i--) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    row[c] = rows.get(i).get(projection[c]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The new row's id is its 1-based position, such as 3 for the third picture.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Nothing is ever deleted; 0 rows are reported.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Rows are never changed; 0 rows are reported.
            return 0;
        }
    }
}
