/*
 * Robolectric tests that walk the login-side screens against the backend held by AppRun. They
 * cover launch and guide, email and password login, one-tap re-login, sign-up, Google and Facebook
 * sign-in, password reset, web pages and about us. Each test then checks stored preferences,
 * toasts, view visibility and the requests the backend recorded. Screens come from
 * Robolectric.buildActivity. Intents they start are collected with AppRun.awaitStarted or
 * nextStartedScreen, or awaitStartedForResult for starts that expect a result, and are often fed
 * into a new activity to carry the flow on. typeAndNext and signInWith hold the input steps that
 * several tests share.
 */
package com.brivitor.tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitor.tw.activity.AboutUsActivity;
import com.brivitor.tw.activity.AppStartActivity;
import com.brivitor.tw.activity.ForgetPasswordActivity;
import com.brivitor.tw.activity.LoginActivity;
import com.brivitor.tw.activity.MainActivity;
import com.brivitor.tw.activity.RegisterActivity;
import com.brivitor.tw.activity.WebActivity;
import com.brivitor.tw.api.ServerConfig;
import com.brivitor.tw.standin.BackendServer;
import com.brivitor.tw.standin.State;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.util.FileUtil;
import com.brivitor.tw.util.TextUtil;
import com.brivitor.tw.utils.ConfigPrefs;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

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

import java.io.IOException;
import java.net.ServerSocket;

/** Jobs J1-J9: launch and guide, email login, one-tap re-login, sign-up, Google, Facebook, password reset, web pages, about us. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * One account per test, created through run.signUp where a test needs it to exist.
     */
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret-1";

    private AppRun run;
    private Application app;

    @Before
    public void setUp() throws IOException {
        // A fresh run per test keeps accounts, mails and recorded requests from leaking between
        // tests.
        run = AppRun.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    // ---- J1: launch screen and guide -> login

    @Test
    public void j1_firstRunShowsTheGuideAndItsStartButtonOpensLogin() {
        // With no openMark stored this is a first run; setup takes the screen through create,
        // start and resume.
        ActivityController<AppStartActivity> controller = Robolectric.buildActivity(AppStartActivity.class).setup();
        AppStartActivity start = controller.get();
        View guide = start.findViewById(R.id.rl_vp);
        assertTrue(AppRun.awaitShown(guide));
        // On a first run the guide shows and the start-picture area stays hidden.
        assertEquals(View.GONE, start.findViewById(R.id.rl_root).getVisibility());
        // The first run asks the backend for guide pictures rather than the start picture.
        assertEquals("guidePage", run.backend.state.lastRequest("/osfingerauth/picture/getPicture.html").get("moduleCode"));

        ViewPager pager = start.findViewById(R.id.vp_viewpager);
        // The page count comes from the backend's seed, so the adapter and the dot row must both
        // match it: three seeded pictures give three pages and three dots.
        int pages = run.backend.state.seed.getJSONObject("pictures").getJSONArray("guidePage").size();
        assertEquals(pages, pager.getAdapter().getCount());
        assertEquals(pages, ((ViewGroup) start.findViewById(R.id.guide_ll_point)).getChildCount());
        View startButton = start.findViewById(R.id.guide_ib_start);
        // The start button stays hidden until the last page is reached.
        assertEquals(View.GONE, startButton.getVisibility());
        pager.setCurrentItem(pages - 1);
        // Lets the page change settle before the visibility check.
        AppRun.advance(100);
        assertEquals(View.VISIBLE, startButton.getVisibility());

        startButton.performClick();
        AppRun.awaitStarted(LoginActivity.class);
        // openMark becomes 1 once the guide is left, which is what sends the next start down the
        // start-picture path.
        assertEquals("1", SharedPrefUtil.getPref(app, "openMark", "0"));
    }

    @Test
    public void j1_afterTheGuideTheStartPictureShowsThenLoginFollows() {
        // openMark 1 marks the guide as seen, so the start-picture path runs.
        SharedPrefUtil.putPref(app, "openMark", "1");
        AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        // answered: the host is saved
        assertTrue(AppRun.idleUntil(() -> run.backend.url().equals(ConfigPrefs.getString(app, "hostUrl", ""))));
        // This path requests the startPage module instead of guidePage.
        assertEquals("startPage", run.backend.state.lastRequest("/osfingerauth/picture/getPicture.html").get("moduleCode"));
        assertEquals(View.VISIBLE, start.findViewById(R.id.rl_root).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.rl_vp).getVisibility());
        // the server's picture is fetched into the start screen
        assertTrue(AppRun.idleUntil(() -> run.backend.state.requests.stream()
                .anyMatch(r -> r.path.startsWith("/standin/picture/"))));
        // it stays 3 s (the bundled picture's 2 s would have passed)
        AppRun.advance(2400);
        // At 2.4 s no screen has started yet. awaitStarted then waits for login, so the switch
        // falls after 2.4 s, within the 3 s the server picture stays.
        assertNull(AppRun.nextStartedScreen());
        AppRun.awaitStarted(LoginActivity.class);
    }

    @Test
    public void j1_withTheBackendDownTheBundledPictureShowsAndLoginStillFollows() throws IOException {
        // The backend is stopped, and mainUrl then points at a port just released by a
        // ServerSocket, so connections are refused at once instead of hanging.
        run.stop();
        try (ServerSocket free = new ServerSocket(0)) {
            // The socket closes when the try block ends, so nothing listens on that port
            // afterwards.
            ServerConfig.mainUrl = "http://127.0.0.1:" + free.getLocalPort();
        }
        AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        AppRun.awaitStarted(LoginActivity.class);
        ImageView picture = start.findViewById(R.id.iv_launch);
        // getCreatedFromResId shows that the bundled drawable is displayed rather than a
        // downloaded one.
        assertEquals(R.drawable.hyperspace_start, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, start.findViewById(R.id.rl_root).getVisibility());
    }

    @Test
    public void j1_anErrorPageForThePictureShowsTheBundledPictureAndLoginStillFollows() {
        // A 200 reply with an HTML body succeeds at the HTTP level but is not the expected reply;
        // the app must still fall back to the bundled picture.
        run.backend.route("/osfingerauth/picture/getPicture.html",
                request -> new BackendServer.Reply(200, "text/html", "<html>Bad gateway</html>".getBytes()));
        AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        AppRun.awaitStarted(LoginActivity.class);
        ImageView picture = start.findViewById(R.id.iv_launch);
        assertEquals(R.drawable.hyperspace_start, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    // ---- J2: email, then password -> main screen

    @Test
    public void j2_knownEmailThenPasswordReachesTheMainScreen() throws IOException {
        run.signUp(EMAIL, PASSWORD);
        // logIn returns the intent it saw started, and its component must be the main screen.
        Intent main = run.logIn(EMAIL, PASSWORD);

        State.Account account = run.backend.state.accounts.get(EMAIL);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(account.userId, SharedPrefUtil.getPref(app, "userId", 0));
        assertEquals(account.session, SharedPrefUtil.getPref(app, "session_id", ""));
        assertEquals("normal", SharedPrefUtil.getPref(app, "byLogin", ""));
        // Credentials are stored through TextUtil.xorTransform, and applying it again recovers the
        // plain text, so the same call both stores and reads them.
        assertEquals(EMAIL, TextUtil.xorTransform((String) SharedPrefUtil.getPref(app, "username", "")));
        assertEquals(PASSWORD, TextUtil.xorTransform((String) SharedPrefUtil.getPref(app, "password", "")));
        // The login screen finishes once the main screen starts.
        assertTrue(run.login.get().isFinishing());
    }

    @Test
    public void j2_wrongPasswordShowsTheServersMessageAndStays() throws IOException {
        run.signUp(EMAIL, PASSWORD);
        LoginActivity login = run.openLogin();
        typeAndNext(login, R.id.username_m, EMAIL);
        assertTrue(AppRun.awaitShown(login.findViewById(R.id.password_m)));
        typeAndNext(login, R.id.password_m, "not-it");
        // The toast text is the backend's refusal message, shown as received.
        assertTrue(AppRun.idleUntil(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast())));
        AppRun.advance(500);
        // No screen starts, and userId keeps its default of 0.
        assertNull(AppRun.nextStartedScreen());
        assertEquals(0, SharedPrefUtil.getPref(app, "userId", 0));
        // The loading view is hidden again after the refused reply.
        assertEquals(View.GONE, login.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void j2_unknownEmailGoesToSignUpAndAnEmptyOneIsAskedFor() {
        LoginActivity login = run.openLogin();
        // An empty field is refused locally, and the null lastRequest shows no email check was
        // sent.
        login.findViewById(R.id.btn_next).performClick();
        assertEquals(app.getString(R.string.enter_email), ShadowToast.getTextOfLatestToast());
        assertNull(run.backend.state.lastRequest("/osfingerlogin/user/checkEmailExist.html"));

        // The padding shows the input is trimmed before it is checked and stored.
        typeAndNext(login, R.id.username_m, " new@example.com ");
        // Request code 1 is the sign-up start whose result the login screen later receives.
        Intent register = awaitStartedForResult(login, RegisterActivity.class, 1);
        assertNotNull(register);
        assertEquals("new@example.com", SharedPrefUtil.getPref(app, "verificationUseremail", ""));
        // The password step never opens for an unknown email.
        assertEquals(View.GONE, login.findViewById(R.id.password_m).getVisibility());
    }

    // ---- J3: one-tap re-login

    @Test
    public void j3_afterALoginANewStartOffersOneTapLogin() throws IOException {
        run.signUp(EMAIL, PASSWORD);
        run.logIn(EMAIL, PASSWORD);
        // Kept to show that one-tap login gets a new session rather than reusing the stored one.
        String firstSession = run.backend.state.accounts.get(EMAIL).session;

        LoginActivity again = run.openLogin();
        TextView loggedInAs = again.findViewById(R.id.username_y);
        assertEquals(View.VISIBLE, loggedInAs.getVisibility());
        // The label is the log-in-as string, a space, then the stored email.
        assertEquals(app.getString(R.string.log_in_as) + " " + EMAIL, loggedInAs.getText().toString());
        // In one-tap mode the email field is hidden.
        assertEquals(View.GONE, again.findViewById(R.id.username_m).getVisibility());
        again.findViewById(R.id.btn_next).performClick();
        AppRun.awaitStarted(MainActivity.class);
        assertNotEquals(firstSession, SharedPrefUtil.getPref(app, "session_id", ""));
        assertEquals(run.backend.state.accounts.get(EMAIL).session, SharedPrefUtil.getPref(app, "session_id", ""));
    }

    @Test
    public void j3_anotherAccountLeadsToTheEmailStepAndBackReturns() throws IOException {
        run.signUp(EMAIL, PASSWORD);
        run.logIn(EMAIL, PASSWORD);
        LoginActivity again = run.openLogin();
        // The other-account link switches to the email step.
        again.findViewById(R.id.login_other_y).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.username_m).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.username_y).getVisibility());
        // Back from there returns to one-tap mode, and the button's tag tells which mode is
        // active.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, again.findViewById(R.id.username_y).getVisibility());
        assertEquals("Login", again.findViewById(R.id.btn_next).getTag());
    }

    // ---- J4: sign-up

    @Test
    public void j4_signUpMakesTheAccountAndReturnsToLoginReadyToLogIn() {
        LoginActivity login = run.openLogin();
        typeAndNext(login, R.id.username_m, EMAIL);
        // Robolectric records the start without launching it, so the intent is built into a
        // RegisterActivity by hand.
        Intent request = awaitStartedForResult(login, RegisterActivity.class, 1);

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, request).setup().get();
        // The email typed on the login screen arrives prefilled.
        assertEquals(EMAIL, ((EditText) register.findViewById(R.id.et_user_email)).getText().toString());
        ((EditText) register.findViewById(R.id.et_user_password)).setText(PASSWORD);
        ((EditText) register.findViewById(R.id.et_user_password_a)).setText(PASSWORD);
        register.findViewById(R.id.btn_register).performClick();
        // The sign-up screen finishes after the server reply, so the test polls for it.
        assertTrue(AppRun.idleUntil(register::isFinishing));
        ShadowActivity shadowRegister = shadowOf(register);
        assertEquals(Activity.RESULT_OK, shadowRegister.getResultCode());
        assertNotNull(run.backend.state.accounts.get(EMAIL));

        // Passing the result back by hand does what the system does when the sign-up screen
        // closes; the login screen then offers one-tap login for the new email.
        shadowOf(login).receiveResult(request, shadowRegister.getResultCode(), shadowRegister.getResultIntent());
        TextView loggedInAs = login.findViewById(R.id.username_y);
        assertEquals(View.VISIBLE, loggedInAs.getVisibility());
        assertTrue(loggedInAs.getText().toString().endsWith(EMAIL));
        login.findViewById(R.id.btn_next).performClick();
        AppRun.awaitStarted(MainActivity.class);
        assertEquals(run.backend.state.accounts.get(EMAIL).userId, SharedPrefUtil.getPref(app, "userId", 0));
    }

    @Test
    public void j4_signUpChecksThePasswordsAndShowsTheServersRefusal() throws IOException {
        // The account already exists, and the email is set in the preference the sign-up screen
        // reads, so the server has to refuse.
        run.signUp(EMAIL, PASSWORD);
        SharedPrefUtil.putPref(app, "verificationUseremail", EMAIL);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.et_user_password)).setText(PASSWORD);
        ((EditText) register.findViewById(R.id.et_user_password_a)).setText(PASSWORD + "x");
        register.findViewById(R.id.btn_register).performClick();
        // The mismatch is caught on the device; the server's refusal appears only once the
        // passwords match.
        assertEquals(app.getString(R.string.passwords_are_different), ShadowToast.getTextOfLatestToast());

        ((EditText) register.findViewById(R.id.et_user_password_a)).setText(PASSWORD);
        register.findViewById(R.id.btn_register).performClick();
        assertTrue(AppRun.idleUntil(() -> "This email is already registered".equals(ShadowToast.getTextOfLatestToast())));
        // After a refusal the screen stays open for another try.
        assertFalse(register.isFinishing());
    }

    // ---- J5: Google login

    @Test
    public void j5_googleLoginWithTheDevicesAccountReachesTheMainScreen() {
        // Sets the account that the sign-in result will carry.
        GoogleSignIn.setDeviceAccount("g-1", "Gina", "gina@example.com");
        signInWith(R.id.rl_google_button);
        AppRun.awaitStarted(MainActivity.class);
        State.Account account = run.backend.state.accounts.get("gina@example.com");
        assertEquals("google", SharedPrefUtil.getPref(app, "byLogin", ""));
        assertEquals(account.userId, SharedPrefUtil.getPref(app, "userId", 0));
        assertEquals(account.session, SharedPrefUtil.getPref(app, "session_id", ""));
        assertEquals("gina@example.com", SharedPrefUtil.getPref(app, "user_email", ""));
        // The account's nickname comes from the profile name.
        assertEquals("Gina", account.nickName);

        // the same Google account again finds the same account
        signInWith(R.id.rl_google_button);
        AppRun.awaitStarted(MainActivity.class);
        // Still one account: accounts are keyed by email, so the second sign-in reuses the first
        // one's.
        assertEquals(1, run.backend.state.accounts.size());
        assertEquals(account.userId, SharedPrefUtil.getPref(app, "userId", 0));
        // isFirstLogin is 0 on the repeated sign-in.
        assertEquals("0", SharedPrefUtil.getPref(app, "isFirstLogin", ""));
    }

    @Test
    public void j5_googleLoginWithoutAnAccountIsCancelled() {
        // No device account is set, so the sign-in comes back empty.
        LoginActivity login = signInWith(R.id.rl_google_button);
        assertEquals(app.getString(R.string.login_cancel), ShadowToast.getTextOfLatestToast());
        AppRun.advance(1000);
        // A cancelled sign-in never reaches the backend.
        assertNull(run.backend.state.lastRequest("/osfingerlogin/user/thirdLogin.html"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void j5_aRefusedGoogleLoginStopsTheProgress() {
        GoogleSignIn.setDeviceAccount("g-2", "Gus", "gus@example.com");
        // Replaces the backend's reply for that path with error code 1 and its message.
        run.backend.route("/osfingerlogin/user/thirdLogin.html", request -> BackendServer.error("1", "Account locked"));
        LoginActivity login = signInWith(R.id.rl_google_button);
        assertTrue(AppRun.idleUntil(() -> "Account locked".equals(ShadowToast.getTextOfLatestToast())));
        ProgressBar progress = login.findViewById(R.id.progressbar);
        // Progress is read after the refusal; 500 ms later it must be unchanged, showing the bar
        // stopped moving.
        int shown = progress.getProgress();
        AppRun.advance(500);
        assertEquals(shown, progress.getProgress());
    }

    // ---- J6: Facebook login

    @Test
    public void j6_facebookLoginWithTheDevicesAccountReachesTheMainScreen() {
        LoginManager.setDeviceAccount("f-7", "Fred", "fred@example.com");
        signInWith(R.id.rl_facebook_button);
        AppRun.awaitStarted(MainActivity.class);
        State.Account account = run.backend.state.accounts.get("fred@example.com");
        assertEquals("facebook", SharedPrefUtil.getPref(app, "byLogin", ""));
        assertEquals(account.userId, SharedPrefUtil.getPref(app, "userId", 0));
        // With Facebook the stored username is the profile name rather than the email.
        assertEquals("Fred", TextUtil.xorTransform((String) SharedPrefUtil.getPref(app, "username", "")));
        // The request tells the backend which provider signed in.
        assertEquals("facebook", run.backend.state.lastRequest("/osfingerlogin/user/thirdLogin.html").get("loginType"));
    }

    @Test
    public void j6_facebookLoginWithoutAnAccountIsCancelled() {
        signInWith(R.id.rl_facebook_button);
        assertEquals("Login is cancelled", ShadowToast.getTextOfLatestToast());
        AppRun.advance(1000);
        assertNull(run.backend.state.lastRequest("/osfingerlogin/user/thirdLogin.html"));
    }

    // ---- J7: password reset

    @Test
    public void j7_passwordResetByMailedCodeThenOnlyTheNewPasswordLogsIn() throws IOException {
        run.signUp(EMAIL, PASSWORD);
        LoginActivity login = run.openLogin();
        typeAndNext(login, R.id.username_m, EMAIL);
        // The forgot-password link appears once a known email has been entered.
        assertTrue(AppRun.awaitShown(login.findViewById(R.id.forgetpassword_m)));
        login.findViewById(R.id.forgetpassword_m).performClick();
        // awaitStarted returns the intent that starts the reset screen, and it is built into that
        // screen here.
        ForgetPasswordActivity reset = Robolectric.buildActivity(ForgetPasswordActivity.class,
                AppRun.awaitStarted(ForgetPasswordActivity.class)).setup().get();

        ((EditText) reset.findViewById(R.id.et_user_email)).setText(EMAIL);
        reset.findViewById(R.id.tv_send).performClick();
        assertTrue(AppRun.idleUntil(() -> app.getString(R.string.code_has_been_sent).equals(ShadowToast.getTextOfLatestToast())));
        // The code is read from the backend's mail record, as a user would read it from the mail.
        String code = run.backend.state.lastMail(EMAIL).code;

        ((EditText) reset.findViewById(R.id.et_user_code)).setText(code);
        reset.findViewById(R.id.btn_submit).performClick();
        assertTrue(AppRun.awaitShown(reset.findViewById(R.id.ll_password)));
        // Accepting the code swaps the verification part for the password part.
        assertEquals(View.GONE, reset.findViewById(R.id.ll_verification).getVisibility());
        ((EditText) reset.findViewById(R.id.et_user_password)).setText("new-pass-2");
        ((EditText) reset.findViewById(R.id.et_user_password_a)).setText("new-pass-2");
        reset.findViewById(R.id.btn_change).performClick();
        // A successful change starts the login screen and finishes the reset screen.
        AppRun.awaitStarted(LoginActivity.class);
        assertTrue(reset.isFinishing());
        assertEquals(app.getString(R.string.change_password_success), ShadowToast.getTextOfLatestToast());
        // The stored password is replaced by the new one.
        assertEquals("new-pass-2", TextUtil.xorTransform((String) SharedPrefUtil.getPref(app, "password", "")));

        LoginActivity old = run.openLogin();
        typeAndNext(old, R.id.username_m, EMAIL);
        assertTrue(AppRun.awaitShown(old.findViewById(R.id.password_m)));
        typeAndNext(old, R.id.password_m, PASSWORD);
        // The old password is now refused.
        assertTrue(AppRun.idleUntil(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast())));

        // The new password logs in, the positive half of the check.
        run.logIn(EMAIL, "new-pass-2");
    }

    @Test
    public void j7_aMalformedEmailIsRefusedAndAWrongCodeShowsTheServersMessage() throws IOException {
        run.signUp(EMAIL, PASSWORD);
        ForgetPasswordActivity reset = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        ((EditText) reset.findViewById(R.id.et_user_email)).setText("ann.example.com");
        reset.findViewById(R.id.tv_send).performClick();
        AppRun.advance(500);
        // The bad address is rejected locally: no request is sent and no loading view is shown.
        assertNull(run.backend.state.lastRequest("/osfingerlogin/user/sendEmailCode.html"));
        assertEquals(View.GONE, reset.findViewById(R.id.loading).getVisibility());

        ((EditText) reset.findViewById(R.id.et_user_code)).setText("000000");
        reset.findViewById(R.id.btn_submit).performClick();
        assertTrue(AppRun.idleUntil(() -> "Wrong verification code".equals(ShadowToast.getTextOfLatestToast())));
        // A refused code keeps the password part hidden.
        assertEquals(View.GONE, reset.findViewById(R.id.ll_password).getVisibility());
    }

    // ---- J8: terms and privacy pages

    @Test
    public void j8_termsAndPrivacyOpenTheirPages() {
        LoginActivity login = run.openLogin();
        login.findViewById(R.id.tv_terms).performClick();
        WebActivity terms = Robolectric.buildActivity(WebActivity.class, AppRun.awaitStarted(WebActivity.class)).setup().get();
        // The title shown comes from the string resource matching the page.
        assertEquals(app.getString(R.string.terms_agree), ((TextView) terms.findViewById(R.id.web_title)).getText().toString());
        assertEquals("http://www.cloudphone.example/help/Global_Terms_Conditions.html",
                shadowOf((android.webkit.WebView) terms.findViewById(R.id.web_content)).getLastLoadedUrl());
        // The back control finishes the web screen.
        terms.findViewById(R.id.back).performClick();
        assertTrue(terms.isFinishing());

        // A real 1.1 s sleep, not a looper advance, gets past the one-second guard between taps
        // that the next test exercises.
        AppRun.sleep(1100);
        login.findViewById(R.id.tv_policy).performClick();
        WebActivity policy = Robolectric.buildActivity(WebActivity.class, AppRun.awaitStarted(WebActivity.class)).setup().get();
        assertEquals(app.getString(R.string.accord_agree), ((TextView) policy.findViewById(R.id.web_title)).getText().toString());
        assertEquals("http://www.cloudphone.example/help/Privacy%20Policy.html",
                shadowOf((android.webkit.WebView) policy.findViewById(R.id.web_content)).getLastLoadedUrl());
    }

    @Test
    public void j8_aSecondTapWithinASecondOpensNothing() {
        LoginActivity login = run.openLogin();
        login.findViewById(R.id.tv_terms).performClick();
        // Second tap within the guard window, so it must start nothing.
        login.findViewById(R.id.tv_policy).performClick();
        AppRun.awaitStarted(WebActivity.class);
        AppRun.advance(100);
        // Only the first tap's screen was started.
        assertNull(AppRun.nextStartedScreen());
    }

    // ---- J9: about us

    @Test
    public void j9_aboutUsShowsTheVersionAndItsLinksOpen() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // The version shown is the version name with a V prefix.
        assertEquals("V1.2.3.10", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        about.findViewById(R.id.tv_policy).performClick();
        Intent page = AppRun.awaitStarted(WebActivity.class);
        // The web screen receives its title key as an extra.
        assertEquals("policy", page.getStringExtra("webTitle"));
        about.findViewById(R.id.imv_find_us).performClick();
        Intent facebook = AppRun.nextStartedScreen();
        // The find-us icon opens the page through an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("https://www.facebook.com/cloudphoneapp", facebook.getDataString());
        about.findViewById(R.id.back).performClick();
        assertTrue(about.isFinishing());
    }

    // ---- rules the jobs rest on

    @Test
    public void backOnTheEmailStepExitsOnlyWhenPressedTwiceWithinTwoSeconds() {
        LoginActivity login = run.openLogin();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press only shows the press-again toast.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(app.getString(R.string.press_the_exit_procedure_again), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // the window is real time (System.currentTimeMillis)
        AppRun.sleep(2100);
        // 2.1 s is past the two-second window, so this press counts as a new first press.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(login.isFinishing());
        AppRun.sleep(300);
        // 0.3 s after the previous press, inside the window, so the login screen finishes.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(login.isFinishing());
        // Exiting also finishes the launch screen held by run.appStart.
        assertTrue(run.appStart.get().isFinishing());
    }

    @Test
    public void backOnThePasswordStepReturnsToTheEmailStep() throws IOException {
        run.signUp(EMAIL, PASSWORD);
        LoginActivity login = run.openLogin();
        typeAndNext(login, R.id.username_m, EMAIL);
        assertTrue(AppRun.awaitShown(login.findViewById(R.id.password_m)));
        // Back on the password step returns to the email step instead of exiting.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, login.findViewById(R.id.password_m).getVisibility());
        // The button's tag switches back to the email-step value.
        assertEquals("Continue", login.findViewById(R.id.btn_next).getTag());
        assertFalse(login.isFinishing());
    }

    @Test
    public void theDeviceIdIsTakenFromTheHiddenFileFirst() {
        // The parent folder is created first, so writing the file cannot fail for a missing
        // folder.
        FileUtil.createDir(new java.io.File(BriviTor.hiddenFilePath).getParent());
        FileUtil.createFile(BriviTor.hiddenFilePath);
        // Cleared after creation, so the file holds only the id appended next.
        FileUtil.clearFile(BriviTor.hiddenFilePath);
        FileUtil.appendToFile("id-from-file", BriviTor.hiddenFilePath);
        // A different id in preferences shows which source wins.
        SharedPrefUtil.putPref(app, "uuid_code", "id-from-prefs");
        Robolectric.buildActivity(AppStartActivity.class).setup();
        // The file's id wins and is copied into preferences.
        assertEquals("id-from-file", SharedPrefUtil.getPref(app, "uuid_code", ""));
        // Removed so later tests do not read this id from it.
        new java.io.File(BriviTor.hiddenFilePath).delete();
    }

    @Test
    public void withStorageAllowedLoginWritesTheStoredDeviceIdToTheHiddenFile() {
        // Writing needs both the storage permission and mounted storage.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        SharedPrefUtil.putPref(app, "uuid_code", "device-123");
        // Deleted first, so the read below can only see a write made by this login screen.
        new java.io.File(BriviTor.hiddenFilePath).delete();
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The path is built here independently of BriviTor.hiddenFilePath, so the test also checks
        // where the file is written.
        java.io.File hidden = new java.io.File(android.os.Environment.getExternalStorageDirectory(),
                ".SystemFile/.systemRoot/.systemFile.arr");
        assertEquals("device-123", FileUtil.readFile(hidden.getPath()));
        // Removed so later tests start without it.
        hidden.delete();
    }

    @Test
    public void theLoginProgressStopsWhenTheScreenIsGone() {
        GoogleSignIn.setDeviceAccount("g-2", "Gus", "gus@example.com");
        LoginActivity login = signInWith(R.id.rl_google_button);
        AppRun.awaitStarted(MainActivity.class);
        // Destroying the login screen's controller must stop the progress updates.
        run.login.pause().stop().destroy();
        android.widget.ProgressBar bar = login.findViewById(R.id.progressbar);
        int progress = bar.getProgress();
        AppRun.advance(200);
        // An unchanged value 200 ms later means no update ran after the screen was destroyed.
        assertEquals(progress, bar.getProgress());
    }

    // ---- helpers

    private static void typeAndNext(LoginActivity login, int field, String text) {
        ((EditText) login.findViewById(field)).setText(text);
        // Tapping next after filling a field drives the email or password step.
        login.findViewById(R.id.btn_next).performClick();
    }

    /** Waits for the screen to start that activity for that result; its intent. */
    private static Intent awaitStartedForResult(Activity screen, Class<? extends Activity> activity, int requestCode) {
        // A one-element array lets the lambda hand the match out.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        AppRun.idleUntil(() -> {
            ShadowActivity.IntentForResult next;
            // Drains started-for-result intents until the wanted one appears; intents for other
            // screens are consumed and lost.
            while ((next = shadowOf(screen).getNextStartedActivityForResult()) != null) {
                // Intents without a component are skipped.
                if (next.intent.getComponent() != null
                        && next.intent.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        // Fails with a clear message if the poll ended without a match.
        assertNotNull(activity.getSimpleName() + " was not started for result", found[0]);
        assertEquals(requestCode, found[0].requestCode);
        return found[0].intent;
    }

    /**
     * Opens the login screen, taps that sign-in button and answers as the device's sign-in screen
     * does: the stand-in's sign-in intent carries the device's account (or none) back as the
     * result. The login screen.
     */
    private LoginActivity signInWith(int button) {
        LoginActivity login = run.openLogin();
        login.findViewById(button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertNotNull(signIn);
        // The started intent is handed back as the result data; it carries the device's account,
        // or none, as the sign-in screen would return it.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        // Gives the result's follow-up work 50 ms on the looper before the caller asserts.
        AppRun.advance(50);
        return login;
    }
}
