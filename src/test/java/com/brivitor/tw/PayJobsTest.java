/*
 * Drives the shop screens, the pay-fail receiver and the orders list against the backend that
 * AppRun starts, and checks the orders, pads, mails and requests recorded in run.backend.state.
 * Every test logs in to a main screen with no pads, and openShop taps its add-pad icon to build
 * whichever shop activity was started. Purchase results come from IabHelper.setAnswers rather than
 * from Play. Some tests change static state (IabHelper answers, GooglePayActivity.retryState,
 * ServerConfig.payUrl, the application's sourceDir and channel). tearDown resets the answers, the
 * retry flag and the channel; payUrl is set again by each test that uses it.
 */
package com.brivitor.tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitor.tw.activity.AgentPayActivity;
import com.brivitor.tw.activity.GooglePayActivity;
import com.brivitor.tw.activity.MainActivity;
import com.brivitor.tw.activity.OrdersActivityV1;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.api.ServerConfig;
import com.brivitor.tw.standin.PayRoutes;
import com.brivitor.tw.standin.State;
import com.brivitor.tw.util.ChannelUtil;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.utils.pay_util.IabHelper;
import com.brivitor.tw.utils.pay_util.IabResult;
import com.brivitor.tw.utils.pay_util.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The shop jobs against the stand-in backend: J17 Google Play shop (paid package ends unpaid,
 * free trial by email code), J30 pay-fail retry, J18 agent channel activation codes, J19 orders
 * list with paging; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

    private static final String EMAIL = "buyer@example.com";
    private static final String PASSWORD = "Secret123";
    /**
     * Twelve characters, typed as three boxes of four by typeCode; the backend accepts this code
     * (see j18).
     */
    private static final String CODE = "AGT7A2K9Q4WX";

    /**
     * Holds the channel APK written by useChannel; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppRun run;
    private ActivityController<MainActivity> main;
    /**
     * Set only by useChannel, so tearDown puts sourceDir back only when a test changed it.
     */
    private String originalSourceDir;

    @Before
    public void setUp() throws Exception {
        run = AppRun.start();
        run.signUp(EMAIL, PASSWORD);
    }

    @After
    public void tearDown() {
        // Clears the canned purchase answers so that a later test does not inherit them.
        IabHelper.setAnswers(null);
        // Resets the static retry flag so that retries in one test do not carry into the next.
        GooglePayActivity.retryState = "yes";
        if (originalSourceDir != null) {
            useChannelFile(originalSourceDir);
        }
        run.stop();
    }

    // ---- J17: Google Play shop ----

    @Test
    public void j17_paidPackageCreatesOrderAndPurchaseEndsUnpaid() {
        logIn();
        GooglePayActivity shop = openShop(GooglePayActivity.class).get();
        RecyclerView list = shop.findViewById(R.id.list_packages);
        // Four packages, and the adapter must also have laid out card 1 before it can be tapped.
        assertTrue("packages not listed", AppRun.idleUntil(() -> list.getAdapter() != null
                && list.getAdapter().getItemCount() == 4 && card(list, 1) != null));
        // Card 0 is the free trial, and card 1 is the seven-day package at $2.99.
        assertEquals("FREE", ((TextView) card(list, 0).findViewById(R.id.tv_current_price)).getText().toString());
        assertEquals("7 days", ((TextView) card(list, 1).findViewById(R.id.tv_shoping_name)).getText().toString());
        assertEquals("$2.99", ((TextView) card(list, 1).findViewById(R.id.tv_current_price)).getText().toString());

        card(list, 1).performClick();
        shop.findViewById(R.id.bottom_button).performClick();

        // With no purchase answers set, the purchase ends with the user-canceled toast, yet the
        // order was already created.
        assertTrue(AppRun.idleUntil(() -> ShadowToast.showedToast(text(R.string.payment_canceled_by_user))));
        List<PayRoutes.Order> orders = run.backend.state.pay.ordersOf(account().userId);
        assertEquals(1, orders.size());
        assertEquals("GOOGLE_PAY", orders.get(0).payModeCode);
        assertEquals("cloud_phone_7_days", orders.get(0).goodsCode);
        // Status "0" is awaiting payment, and no pad was granted.
        assertEquals("awaiting payment", "0", orders.get(0).orderStatus);
        assertTrue(run.backend.state.padsOf(account()).isEmpty());
    }

    @Test
    public void j17_freeTrialBoundByEmailCodeIsListedAndOnlyOnce() {
        logIn();
        ActivityController<GooglePayActivity> shopRun = openShop(GooglePayActivity.class);
        // Kept so that a second shop can be built from the same intent for the refusal check.
        Intent shopIntent = shopRun.getIntent();
        Dialog dialog = startTrial(shopRun.get(), R.id.et_user_code, "no code dialog");
        // The code dialog's email field is prefilled with the account's email.
        assertEquals(EMAIL, ((EditText) dialog.findViewById(R.id.et_user_email)).getText().toString());

        dialog.findViewById(R.id.tv_dialog_submit).performClick();
        // Submitting with no code only shows the toast.
        assertEquals(text(R.string.enter_code), ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.tv_send).performClick();
        // The backend records the mail it sent, and the test types in the code from that mail.
        assertTrue("no code mailed", AppRun.idleUntil(() -> run.backend.state.lastMail(EMAIL) != null));
        ((EditText) dialog.findViewById(R.id.et_user_code)).setText(run.backend.state.lastMail(EMAIL).code);
        dialog.findViewById(R.id.tv_dialog_submit).performClick();

        assertTrue(AppRun.idleUntil(() -> shopRun.get().isFinishing()));
        // The shop closes with RESULT_OK after binding one pad of the trial grade.
        assertEquals(Activity.RESULT_OK, shadowOf(shopRun.get()).getResultCode());
        List<State.PadRecord> pads = run.backend.state.padsOf(account());
        assertEquals(1, pads.size());
        assertEquals("trial", "2", pads.get(0).padGrade);
        // Brings the main screen back, which must then list the new pad.
        backToMain();
        assertNotNull("main screen does not list the pad",
                AppRun.awaitView(main.get(), v -> v instanceof TextView && ("ID:" + pads.get(0).padCode).equals(((TextView) v).getText().toString())));

        // A second trial: the server's refusal is shown.
        Dialog refused = startTrial(Robolectric.buildActivity(GooglePayActivity.class, shopIntent).setup().get(),
                R.id.tv_dialog_title, "no refusal shown");
        // A second shop built from the saved intent shows the server's refusal, and no second pad
        // is made.
        assertEquals("You have already had your free trial cloud phone.",
                ((TextView) refused.findViewById(R.id.tv_dialog_content)).getText().toString());
        assertEquals(1, run.backend.state.padsOf(account()).size());
    }

    // ---- J30: pay-fail retry ----

    @Test
    public void j30_failedPurchaseReportIsRetriedByTheReceiver() throws Exception {
        logIn();
        IabHelper.Answers paid = new IabHelper.Answers();
        // IabHelper returns this success result and this purchase instead of asking Play.
        paid.purchase = new IabResult(0, ": Success");
        paid.purchased = new Purchase("inapp", "GPA.3344-1", "cloud_phone_7_days", "play-token-1", 0);
        IabHelper.setAnswers(paid);
        // The backend knows this Play token, so the report succeeds once it can reach the pay
        // host.
        run.backend.state.pay.playPurchases.put("play-token-1",
                new PayRoutes.PlayPurchase("cloud_phone_7_days", "GPA.3344-1", "com.brivitor.tw"));
        // A port that was just freed, so the report after the purchase cannot connect.
        ServerConfig.payUrl = "http://127.0.0.1:" + closedPort();

        GooglePayActivity shop = openShop(GooglePayActivity.class).get();
        RecyclerView list = shop.findViewById(R.id.list_packages);
        assertTrue(AppRun.idleUntil(() -> card(list, 1) != null));
        card(list, 1).performClick();
        shop.findViewById(R.id.bottom_button).performClick();
        // The failure toast shows and the order stays unpaid.
        assertTrue(AppRun.idleUntil(() -> ShadowToast.showedToast(text(R.string.connection_failed_contact_us))));
        PayRoutes.Order order = run.backend.state.pay.ordersOf(account().userId).get(0);
        assertEquals("0", order.orderStatus);

        // A second order whose report fails meanwhile gets an alarm of its own.
        String second = com.alibaba.fastjson.JSON.parseObject(
                appPost("/osfingerauth/order/buy.html", "goodsId=102&orderBizType=0&payModeCode=GOOGLE_PAY")).getString("resultInfo");
        run.backend.state.pay.playPurchases.put("play-token-2",
                new PayRoutes.PlayPurchase("cloud_phone_7_days", "GPA.3344-2", "com.brivitor.tw"));
        // Arms a retry alarm for the second order, as a failed report of its own would.
        shop.scheduleFailCallback("GPA.3344-2", "cloud_phone_7_days", "play-token-2", "inapp", second);

        // Five minutes on, the alarms fire with the pay host back.
        ServerConfig.payUrl = run.backend.url();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmManager().getScheduledAlarms();
        // One alarm per order.
        assertEquals("one retry an order", 2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            // Each alarm is set at least 290 s ahead, about five minutes on.
            assertTrue(alarm.triggerAtTime - System.currentTimeMillis() > 290_000);
            // The saved broadcast is sent directly instead of waiting for the alarm time.
            RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        }

        // Both reports now go through: both orders reach status "3" and the account holds two
        // pads.
        assertTrue("orders not paid", AppRun.idleUntil(() -> "3".equals(order.orderStatus)
                && "3".equals(run.backend.state.pay.order(second).orderStatus)));
        assertEquals(2, run.backend.state.padsOf(account()).size());
    }

    // ---- J18: agent channel, activation codes ----

    @Test
    public void j18_agentChannelCodeBindsANewPad() throws Exception {
        // The agent channel is installed before login, so openShop starts AgentPayActivity instead
        // of the Play shop.
        useChannel("com.brivitor.agent");
        logIn();
        ActivityController<AgentPayActivity> agentRun = openShop(AgentPayActivity.class);
        Dialog dialog = openExchangeDialog(agentRun.get());

        typeCode(dialog, CODE.substring(0, 11));
        dialog.findViewById(R.id.submit_tv).performClick();
        // The eleven-character code is refused with a toast at once, before any answer could
        // arrive.
        assertEquals("請輸入完整的兌換碼", ShadowToast.getTextOfLatestToast());

        // Lower case is still accepted.
        typeCode(dialog, CODE.toLowerCase());
        dialog.findViewById(R.id.submit_tv).performClick();

        assertTrue(AppRun.idleUntil(() -> agentRun.get().isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(agentRun.get()).getResultCode());
        List<State.PadRecord> pads = run.backend.state.padsOf(account());
        assertEquals(1, pads.size());
        // The order made for the code is marked ACTIVATION_CODE.
        assertEquals("ACTIVATION_CODE", run.backend.state.pay.ordersOf(account().userId).get(0).payModeCode);
        backToMain();
        assertNotNull("main screen does not list the pad",
                AppRun.awaitView(main.get(), v -> v instanceof TextView && ("ID:" + pads.get(0).padCode).equals(((TextView) v).getText().toString())));
    }

    // ---- J19: orders list ----

    @Test
    public void j19_ordersListPagesUpToTheLastPage() throws Exception {
        logIn();
        // 22 Play orders plus one activation-code order make 23 orders, the list's three pages of
        // 10, 10 and 3.
        for (int i = 0; i < 22; i++) {
            assertTrue(appPost("/osfingerauth/order/buy.html", "goodsId=103&orderBizType=0&payModeCode=GOOGLE_PAY").contains("\"0\""));
        }
        assertTrue(appPost("/osfingerauth/activation/checkActivationCode.html", "code=" + CODE + "&bizType=0&padCode=&validCode=").contains("\"0\""));

        main.get().findViewById(R.id.order_layout).performClick();
        // Built from the intent the main screen started.
        OrdersActivityV1 orders = Robolectric.buildActivity(OrdersActivityV1.class, AppRun.awaitStarted(OrdersActivityV1.class)).setup().get();
        RecyclerView list = orders.findViewById(R.id.list_orders);
        // The first page holds 10 rows.
        assertTrue(AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 10 && list.getChildCount() > 0));
        TextView firstRow = list.getChildAt(0).findViewById(R.id.tv_order_id);
        // The newest order, the activation code made last, is the first row.
        assertEquals("Activation code: " + CODE, firstRow.getText().toString());

        View refresh = orders.findViewById(R.id.refresh_layout);
        // Each pull at the end of the list loads the next page: 20 rows, then 23.
        pullUpAtEnd(list, refresh);
        assertTrue("page 2", AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 20));
        pullUpAtEnd(list, refresh);
        assertTrue("page 3", AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 23));
        TextView lastStatus = lastRow(list).findViewById(R.id.tv_order_paystatus);
        // The last row, an unpaid Play order, shows as pending.
        assertEquals(text(R.string.payment_pending), lastStatus.getText().toString());

        // Past the last page a pull only shows the no-more-data toast and makes no request.
        int asked = requests("/osfingerauth/order/getOrders.html");
        pullUpAtEnd(list, refresh);
        assertTrue(AppRun.idleUntil(() -> ShadowToast.showedToast(text(R.string.no_more_data))));
        assertEquals("no page past the last", asked, requests("/osfingerauth/order/getOrders.html"));
        assertEquals(23, list.getAdapter().getItemCount());
    }

    // ---- the rules the jobs rest on ----

    /** A report whose purchase Play doesn't hold leaves the order unpaid; only an unreachable host is retried. */
    @Test
    public void payFailReceiverRetriesOnlyWhileThePayHostIsUnreachable() throws Exception {
        logIn();
        // An order made over HTTP, which the report below refers to with a token the backend does
        // not hold.
        String orderId = com.alibaba.fastjson.JSON.parseObject(
                appPost("/osfingerauth/order/buy.html", "goodsId=102&orderBizType=0&payModeCode=GOOGLE_PAY")).getString("resultInfo");
        Context app = RuntimeEnvironment.getApplication();
        Intent report = new Intent(app, com.brivitor.tw.service.PayFailCallbackReceiver.class)
                .setAction("order_fail_callback_google")
                .putExtra("orderId", orderId).putExtra("gOrder", "GPA.0000-0").putExtra("sku", "cloud_phone_7_days")
                .putExtra("token", "made-up-token").putExtra("type", "inapp");
        // Seeds the receiver's retry counter; one failed attempt must raise it to 2.
        SharedPrefUtil.putPref(app, "googleCounts", 1);

        ServerConfig.payUrl = "http://127.0.0.1:" + closedPort();
        // With the pay host unreachable, the receiver arms another alarm.
        app.sendBroadcast(report);
        assertTrue("not re-armed", AppRun.idleUntil(() -> alarmManager().peekNextScheduledAlarm() != null));
        assertEquals(2, SharedPrefUtil.getPref(app, "googleCounts", 0));

        ServerConfig.payUrl = run.backend.url();
        Intent again = shadowOf(alarmManager().getNextScheduledAlarm().operation).getSavedIntent();
        // Fires that alarm with the host back; one report reaches the backend's syntony route.
        app.sendBroadcast(again);
        assertTrue(AppRun.idleUntil(() -> requests("/osfingerpay/pay/syntony.html") == 1));
        // settle gives the answer time to arrive before the checks: the order stays "0" and no
        // alarm is armed again.
        settle();
        assertEquals("0", run.backend.state.pay.order(orderId).orderStatus);
        assertNull("retried a refused report", alarmManager().peekNextScheduledAlarm());
    }

    /** Three wrong codes bring the picture code, which the backend checks before the code. */
    @Test
    public void threeWrongCodesBringThePictureCode() throws Exception {
        useChannel("com.brivitor.agent");
        logIn();
        ActivityController<AgentPayActivity> agentRun = openShop(AgentPayActivity.class);
        Dialog dialog = openExchangeDialog(agentRun.get());
        View verify = dialog.findViewById(R.id.layout_verify);
        assertEquals(View.GONE, verify.getVisibility());
        // Each wrong code must bring a new toast; counting toasts before the tap tells the new one
        // apart from the last.
        for (int i = 1; i <= 3; i++) {
            typeCode(dialog, "WRNG0000000" + i);
            int toasts = ShadowToast.shownToastCount();
            dialog.findViewById(R.id.submit_tv).performClick();
            assertTrue(AppRun.idleUntil(() -> ShadowToast.shownToastCount() > toasts));
            assertEquals("This activation code is not valid.", ShadowToast.getTextOfLatestToast());
            // 5.1 s of app time must pass before submit is clickable again.
            AppRun.advance(5100);
            assertTrue("submit not enabled again", dialog.findViewById(R.id.submit_tv).isClickable());
        }
        // After the third wrong code the picture-code section shows and a picture code is fetched.
        assertEquals(View.VISIBLE, verify.getVisibility());
        assertTrue("no picture code fetched", AppRun.idleUntil(() -> run.backend.state.pay.captchas.get("") != null));

        typeCode(dialog, CODE);
        dialog.findViewById(R.id.submit_tv).performClick();
        // A full code without the picture code is refused with a toast at once.
        assertEquals("請補全信息", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.code_et)).setText("0000");
        // A wrong picture code is refused by the backend before the activation code is used, so no
        // pad is made.
        dialog.findViewById(R.id.submit_tv).performClick();
        assertTrue(AppRun.idleUntil(() -> ShadowToast.showedToast("The picture code is wrong.")));
        assertTrue(run.backend.state.padsOf(account()).isEmpty());
        AppRun.advance(5100);

        ((EditText) dialog.findViewById(R.id.code_et)).setText(run.backend.state.pay.captchas.get(""));
        // The picture code the backend holds lets the same activation code through.
        dialog.findViewById(R.id.submit_tv).performClick();
        assertTrue(AppRun.idleUntil(() -> agentRun.get().isFinishing()));
        assertEquals(1, run.backend.state.padsOf(account()).size());
    }

    /** A code redeemed on the renewal path adds its days to that pad. */
    @Test
    public void codeOnRenewalExtendsThatPad() throws Exception {
        useChannel("com.brivitor.agent");
        logIn();
        // Redeems a first code over HTTP, so the account already has a pad to renew.
        appPost("/osfingerauth/activation/checkActivationCode.html", "code=AGT3M8P5R2ZD&bizType=0&padCode=&validCode=");
        State.PadRecord pad = run.backend.state.padsOf(account()).get(0);
        long expiry = pad.expireTime;
        Intent renew = new Intent(RuntimeEnvironment.getApplication(), AgentPayActivity.class)
                .putExtra("selectType", "0").putExtra("name", "click_renewal_button_renewal_pad").putExtra("padCode", pad.padCode);
        // The extras mark a renewal of that pad rather than a new purchase.
        ActivityController<AgentPayActivity> agentRun = Robolectric.buildActivity(AgentPayActivity.class, renew).setup();
        Dialog dialog = openExchangeDialog(agentRun.get());
        typeCode(dialog, "AGT9H4N6T8LC");
        dialog.findViewById(R.id.submit_tv).performClick();

        assertTrue(AppRun.idleUntil(() -> agentRun.get().isFinishing()));
        assertEquals(1, run.backend.state.padsOf(account()).size());
        // Seven days: 7 × 24 × 3600 × 1000 = 604,800,000 ms added to the old expiry, with no
        // second pad.
        assertEquals(7 * 24L * 3600 * 1000, pad.expireTime - expiry);
        assertEquals("5", run.backend.state.pay.ordersOf(account().userId).get(0).orderStatus);
    }

    // ---- helpers ----

    private MainActivity logIn() {
        main = Robolectric.buildActivity(MainActivity.class, run.logIn(EMAIL, PASSWORD)).setup();
        return main.get();
    }

    /** Taps the add-pad icon of the main screen (no pad yet) and builds the shop it starts. */
    private <T extends Activity> ActivityController<T> openShop(Class<T> shop) {
        String tip = text(R.string.get_first_cloud_phone);
        View tipView = AppRun.awaitView(main.get(), v -> v instanceof TextView && v.isShown()
                && tip.equals(((TextView) v).getText().toString()));
        assertNotNull("no add-pad page", tipView);
        // The add-pad icon is the clickable ImageView next to the prompt text.
        View icon = AppRun.find((View) tipView.getParent(), v -> v instanceof ImageView && v.hasOnClickListeners());
        assertNotNull("no add-pad icon", icon);
        // The main screen is paused first, as it would be when the shop comes to the front.
        main.pause();
        icon.performClick();
        return Robolectric.buildActivity(shop, AppRun.awaitStarted(shop)).setup();
    }

    /** The main screen comes back after the shop closed. */
    private void backToMain() {
        // The lifecycle steps a stopped screen goes through when the user returns.
        main.stop().restart().start().resume();
    }

    /** Picks the free trial (the first card) and buys it; the dialog that shows holding that view. */
    private Dialog startTrial(GooglePayActivity shop, int dialogView, String noDialog) {
        RecyclerView list = shop.findViewById(R.id.list_packages);
        assertTrue(AppRun.idleUntil(() -> card(list, 0) != null));
        card(list, 0).performClick();
        shop.findViewById(R.id.bottom_button).performClick();
        // Keyed on a view of the expected dialog, because the notice pop-up can show after it.
        assertTrue(noDialog, AppRun.idleUntil(() -> showing(dialogView) != null));
        return showing(dialogView);
    }

    private Dialog openExchangeDialog(AgentPayActivity agent) {
        // Picks the code option, and submit then opens the exchange dialog.
        agent.findViewById(R.id.tv_code_in_charge).performClick();
        agent.findViewById(R.id.submit_tv).performClick();
        assertTrue("no exchange dialog", AppRun.idleUntil(() -> showing(R.id.tv_code_one) != null));
        return showing(R.id.tv_code_one);
    }

    /**
     * Splits the code 4, 4 and the rest, so it needs at least eight characters; an
     * eleven-character code leaves three in the last box.
     */
    private static void typeCode(Dialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.tv_code_one)).setText(code.substring(0, 4));
        ((EditText) dialog.findViewById(R.id.tv_code_two)).setText(code.substring(4, 8));
        ((EditText) dialog.findViewById(R.id.tv_code_three)).setText(code.substring(8));
    }

    /**
     * The newest dialog showing that holds that view; null for none. Not just the newest dialog:
     * the main screen's notice pop-up, answered at the same moment, can show after it.
     */
    private static Dialog showing(int viewId) {
        // Robolectric keeps every dialog shown during the test in order, so walking backwards
        // returns the newest one still showing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static View card(RecyclerView list, int position) {
        // Null while that position has no laid-out view holder.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static View lastRow(RecyclerView list) {
        int last = list.getAdapter().getItemCount() - 1;
        // Scrolls first, because the last row only gets a holder once it is laid out.
        list.scrollToPosition(last);
        AppRun.idleUntil(() -> card(list, last) != null);
        return card(list, last);
    }

    /** Scrolls the list to its end, then pulls the refresh layout up and lets go. */
    private static void pullUpAtEnd(RecyclerView list, View refresh) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // The list must be unable to scroll further down, or the pull would scroll it instead.
        assertTrue(AppRun.idleUntil(() -> !list.canScrollVertically(1)));
        float x = refresh.getWidth() / 2f;
        float y = refresh.getHeight() * 0.8f;
        long t = SystemClock.uptimeMillis();
        // Down at 80% of the height, ten moves of 40 px up, 16 ms apart, then up 400 px above the
        // start: a drag up that the layout takes as load-more.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - 400, 0));
    }

    /** Lets about half a second of real time and app time pass, for answers on their way. */
    private static void settle() throws InterruptedException {
        // 50 steps of 10 ms: about half a second each of app time and real time.
        for (int i = 0; i < 50; i++) {
            AppRun.advance(10);
            Thread.sleep(10);
        }
    }

    private State.Account account() {
        return run.backend.state.accounts.get(EMAIL);
    }

    /** POSTs with the session the app holds, as another screen of the same app would. */
    private String appPost(String path, String form) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Adds the userId and session the app stored at login.
        return run.post(path, form + "&userId=" + SharedPrefUtil.getPref(app, "userId", 0)
                + "&sessionId=" + SharedPrefUtil.getPref(app, "session_id", ""));
    }

    private int requests(String path) {
        int count = 0;
        for (com.brivitor.tw.standin.BackendServer.Request request : run.backend.state.requests) {
            if (request.path.equals(path)) {
                count++;
            }
        }
        return count;
    }

    private static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static int closedPort() throws Exception {
        // Binds any free port, then closes it when the try ends, so the returned port normally
        // refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Installs the app with a channel entry in its APK, the file ChannelUtil reads. */
    private void useChannel(String channelId) throws Exception {
        // The APK holds only the META-INF/channel entry with the channel JSON.
        File apk = folder.newFile("app-" + channelId + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/channel"));
            zip.write(("{\"channelName\":\"agent\",\"channelID\":\"" + channelId + "\",\"channelVersion\":\"10023010\"}")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // Saved before the change, so tearDown can restore it.
        originalSourceDir = RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir;
        useChannelFile(apk.getPath());
        // The channel code read from the new file must now be the one given.
        assertEquals(channelId, ServerApi.channelCode);
    }

    /** Points the app at that APK and reads its channel again, as the app's start does. */
    private static void useChannelFile(String path) {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().sourceDir = path;
        // Clears ChannelUtil's cached instance, so initChannel reads the file at the new path
        // instead of the cached channel.
        ReflectionHelpers.setStaticField(ChannelUtil.class, "instance", null);
        ServerApi.initChannel(app);
    }
}
