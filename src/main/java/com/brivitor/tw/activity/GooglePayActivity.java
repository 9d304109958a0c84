/*
 * Lists purchasable packages fetched from the server and completes a purchase either through
 * Google Play in-app billing or, for free-trial goods, through an account bind or an email
 * verification-code flow that binds a trial pad. Startup runs loadGoods after a short delay. A
 * successful goods response starts billing setup, fills the shared packages list on a worker
 * thread, builds the horizontal list and then loads a banner. A pay tap creates a server order and
 * stores its id in ConfigPrefs, then launches the Play purchase. The purchase result, or any owned
 * purchase the inventory query finds after setup, is reported to the server by notifyServerOrder,
 * which consumes it once the server answers with success or an error code. The submitting flag,
 * setupState and the single loading layout coordinate these asynchronous steps, and a report that
 * fails twice is handed to an alarm broadcast.
 */
package com.brivitor.tw.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivitor.tw.R;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.adapter.ShopAdapter;
import com.brivitor.tw.api.ResponseParser;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.http.FlaggedRequest;
import com.brivitor.tw.bean.PayPackage;
import com.brivitor.tw.dialog.BaseDialog;
import com.brivitor.tw.dialog.ViewHolder;
import com.brivitor.tw.service.PayFailCallbackReceiver;
import com.brivitor.tw.statistics.StatisticsReporter;
import com.brivitor.tw.util.FileUtil;
import com.brivitor.tw.util.NetworkUtil;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.util.TimeUtil;
import com.brivitor.tw.util.ToastUtil;
import com.brivitor.tw.utils.ConfigPrefs;
import com.brivitor.tw.utils.pay_util.IabHelper;
import com.brivitor.tw.utils.pay_util.IabResult;
import com.brivitor.tw.utils.pay_util.Inventory;
import com.brivitor.tw.utils.pay_util.Purchase;
import com.brivitor.tw.widget.loadinganimation.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Relies on BaseActivity for the context and createTime fields and for isResponseValid,
 * launchActivity and requestFlag, all of which every server request and callback below uses.
 */
public class GooglePayActivity extends BaseActivity {

    private static final String TAG = "GooglePayActivity";

    /**
     * Key handed to IabHelper; assigned in loadGoods just before setupPayHelper reads it.
     */
    String publicKey;
    /**
     * Created once in setupPayHelper and disposed and nulled in onDestroy; the listeners and
     * onActivityResult check it for null before use.
     */
    IabHelper payHelper;
    /**
     * Read from the "selectType" extra; loadGoods needs it non-empty, and the value "1" makes
     * onPayClick require padCode.
     */
    private String selectType = "";
    private String padCode = "";
    /**
     * Filled in place by ResponseParser on a worker thread and shared by reference with
     * ShopAdapter, so it is cleared and refilled rather than replaced.
     */
    private List<PayPackage> packages;
    private RecyclerView packageList;
    private TextView bottomButton;
    private ImageView shopImage;
    private RelativeLayout loadingLayout;
    private AVLoadingIndicatorView loadingIndicator;
    private TextView loadText;
    private ImageView emptyImage;
    private TextView titleView;
    private ShopAdapter packageAdapter;
    private BaseDialog inputCodeDialog;
    private EditText emailEdit;
    private EditText codeEdit;
    private String email;
    private String validCode;
    private String introductionText;
    private BaseDialog notExperienceDialog;
    TextView sendCodeButton;
    private BaseDialog errorDialog;
    private Intent launchIntent;
    /**
     * Server order id returned by buy; cleared at the start of each pay attempt and also persisted
     * as "orderId" in ConfigPrefs.
     */
    private String orderId;
    /**
     * Refreshed before each request that needs an elapsed-seconds value measured from deviceId.
     */
    private String sessionToken;
    private String deviceId;
    private String sourceName;
    /**
     * Set true at the start of a pay attempt and back to false in the callbacks or error branches
     * that end it; while it is true, further pay taps return at once.
     */
    private boolean submitting = false;
    /**
     * Position in packages chosen in the adapter; it stays -1 until the first tap, so onPayClick
     * shows error_data if no package was chosen.
     */
    private int selectedIndex = -1;
    // -1: billing setup not started, 0: setup finished, -2: setup failed
    private int setupState = -1;
    /**
     * Static, so its value is shared across instances. The first report failure in
     * notifyServerOrder retries once and sets it to "no"; after that, failures schedule the alarm
     * instead. This class never sets it back to "yes".
     */
    public static String retryState = "yes";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        // Token taken at creation; later requests pass it together with a fresh token to
        // TimeUtil.elapsedSeconds.
        deviceId = TimeUtil.getCurrentTime();
        // The "name", "padCode" and "selectType" extras are read once here; sourceName later picks
        // the fromAlias/fromType pair in loadGoods.
        launchIntent = getIntent();
        sourceName = launchIntent.getStringExtra("name");
        padCode = launchIntent.getStringExtra("padCode");
        selectType = launchIntent.getStringExtra("selectType");
        initViews();
    }

    private void initViews() {
        View layout = findViewById(R.id.layout_toolbar_main);
        layout.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back arrow and onBackPressed share this rule: when retryCount is
                // exactly 1, it is reset to 0 before the event is reported, so the
                // firstLoginAddPad event with kind "6" is sent once for that count.
                if(!TextUtils.isEmpty(String.valueOf(BriviTor.retryCount))) {
                    if(BriviTor.retryCount == 1) {
                        BriviTor.retryCount = 0;
                        reportPayEvent("firstLoginAddPad", "yes", "6");
                    }
                }
                finish();
            }
        });
        titleView = (TextView) layout.findViewById(R.id.title);
        shopImage = (ImageView) findViewById(R.id.tv_shop_introduction);
        titleView.setText(R.string.pay);
        titleView.setTextSize(24);
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        packageList = (RecyclerView) findViewById(R.id.list_packages);
        bottomButton = (TextView) findViewById(R.id.bottom_button);
        bottomButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.icon_view);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading);
        loadText = (TextView) findViewById(R.id.load_text);
        emptyImage = (ImageView) findViewById(R.id.iv);
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPayClick();
                // Each tap also sets finishAfterConsume, so a consume that succeeds after this tap
                // shows the success toast and finishes from consumeListener.
                finishAfterConsume = true;
            }
        });
        // Must follow setOnClickListener, which makes the view clickable again. The button stays
        // disabled until the first package tap in the adapter enables it.
        bottomButton.setClickable(false);
        // The loading layout shows the indicator while goods load; showLoadError or
        // populatePackages replaces it later.
        showLoadingState();
        if (bottomButton != null) {
            // Goods are fetched 500 ms after the views are set up, posted through the button's
            // message queue so the callback runs on the main thread.
            bottomButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadGoods();
                }
            }, 500);
        }
    }

    /**
     * Fetches the "globalGoodsPage" picture list and loads the first entry's pictureUrl with
     * Glide. An empty array, an empty URL, an error code or a failure each fall back to the
     * bundled hyperspace_start image.
     */
    private void loadBannerPicture() {
        if (context != null) {
            ServerApi.getInstance().getPicture(context, "globalGoodsPage", new ApiRequest(createTime, "get picture") {
                @Override
                public void onSuccess(JSONObject response) {
                    super.onSuccess(response);
                    JSONArray jsonArray = response.getJSONArray("resultInfo");
                    if (jsonArray != null && jsonArray.size() > 0) {
                        if (jsonArray.size() > 0) {
                            String pictureUrl = jsonArray.getJSONObject(0).getString("pictureUrl");
                            if (!TextUtils.isEmpty(pictureUrl)) {
                                Glide.with(getApplicationContext())
                                        .load(pictureUrl)
                                        .placeholder(R.drawable.hyperspace_start)
                                        .crossFade()
                                        .into(shopImage);
                            } else {
                                showDefaultPicture();
                            }
                        } else {
                            showDefaultPicture();
                        }
                    } else {
                        showDefaultPicture();
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    super.onFailure(errorMessage);
                    showDefaultPicture();
                }

                @Override
                public void onErrorCode(JSONObject response) {
                    super.onErrorCode(response);
                    showDefaultPicture();
                }
            });
        }
    }

    private void showDefaultPicture() {
        shopImage.setImageResource(R.drawable.hyperspace_start);
    }

    /**
     * Validates the selection, then branches on the package's goodsType. Type "1" goes to the
     * account or code flow chosen by the stored byLogin value; type "0" needs billing setup
     * finished before creating a server order. For example, selectedIndex 2 with three packages
     * whose third has goodsType "0" and setupState 0 shows loading and calls createOrder with that
     * package's goodsId and goodCode.
     */
    private void onPayClick() {
        // Type "1" targets an existing pad, so the attempt cannot proceed without padCode. This
        // check comes before the submitting guard, so it never sets the flag.
        if ("1".equals(selectType) && TextUtils.isEmpty(padCode)) {
            ToastUtil.showToast(GooglePayActivity.this, context.getResources().getString(R.string.data_error));
            return;
        }
        if (submitting) {
            return;
        }
        submitting = true;
        // Cleared so that an id from an earlier attempt is not carried over; createOrder fills it
        // from the server response.
        orderId = "";
        if (selectedIndex != -1) {
            if (packages != null) {
                if (selectedIndex < packages.size()) {
                    PayPackage pp = packages.get(selectedIndex);
                    if (pp != null) {
                        String goodId = pp.getGoodsId();
                        String goodsType = pp.getGoodsType();
                        String goodCode = pp.getGoodCode();
                        //商品类型:0: 普通、1:免费体验
                        if ("1".equals(goodsType)) {
                            // Google or Facebook logins with a saved email bind directly through
                            // payWithAccount. Without an email, and for "normal" logins,
                            // checkTrialPad leads to the email and code dialog.
                            String byLogin = SharedPrefUtil.getPref(context, "byLogin", "").toString();
                            String userEmail = SharedPrefUtil.getPref(context, "user_email", "").toString();
                            if (!TextUtils.isEmpty(byLogin)) {
                                if (byLogin.equals("normal")) {
                                    checkTrialPad("normal");
                                } else if (byLogin.equals("google")) {
                                    if (!TextUtils.isEmpty(userEmail)) {
                                        payWithAccount();
                                    } else {
                                        checkTrialPad("google");
                                    }
                                } else if (byLogin.equals("facebook")) {
                                    if (!TextUtils.isEmpty(userEmail)) {
                                        payWithAccount();
                                    } else {
                                        checkTrialPad("facebook");
                                    }
                                }
                            }
                        } else if ("0".equals(goodsType)) {
                            if (setupState == 0) {
                                showLoadingState();
                                createOrder(goodId, goodCode);
                            } else if (setupState == -1) {
                                submitting = false;
                                showNotExperienceDialog(context.getResources().getString(R.string.googel_error));
                            } else {
                                submitting = false;
                                ToastUtil.showToast(GooglePayActivity.this, context.getResources().getString(R.string.googel_error));
                            }
                        } else {
                            submitting = false;
                            ToastUtil.showToast(GooglePayActivity.this, context.getResources().getString(R.string.error_data));
                        }
                    } else {
                        submitting = false;
                        ToastUtil.showToast(GooglePayActivity.this, context.getResources().getString(R.string.error_data));
                    }

                } else {
                    submitting = false;
                    ToastUtil.showToast(GooglePayActivity.this, context.getResources().getString(R.string.error_data));
                }
            } else {
                submitting = false;
                ToastUtil.showToast(GooglePayActivity.this, context.getResources().getString(R.string.error_data));
            }
        } else {
            submitting = false;
            ToastUtil.showToast(GooglePayActivity.this, context.getResources().getString(R.string.error_data));
        }
    }

    /**
     * Binds a trial pad to the signed-in account without a verification code. The token sent is
     * the number of seconds between deviceId and now, as computed by TimeUtil.elapsedSeconds,
     * along with the hidden file's content.
     */
    private void payWithAccount() {
        sessionToken = TimeUtil.getCurrentTime();
        final String newToken =String.valueOf(TimeUtil.elapsedSeconds(sessionToken, deviceId));
        final String content = FileUtil.readFile(BriviTor.hiddenFilePath);

        if (context != null) {
            ServerApi.getInstance().thirdBindPad(context, newToken, content, new ApiRequest(createTime) {
                @Override
                public void onSuccess(JSONObject response) {
                    super.onSuccess(response);
                    submitting = false;
                    ToastUtil.showToast(context, response.getString("resultInfo"));
                    // On success, the pad and message lists are flagged for refresh and RESULT_OK
                    // is returned to the caller before this screen closes.
                    BriviTor.needRefreshPadList = true;
                    BriviTor.needRefreshMessageList = true;
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onErrorCode(JSONObject response) {
                    super.onErrorCode(response);
                    submitting = false;
                    String resultCode = response.getString("resultCode");
                    if(!TextUtils.isEmpty(resultCode)) {
                        // Result code "4" is stored under apply_pad_result_code and shown in the
                        // not-experience dialog; any other code, or none, only shows resultInfo as
                        // a toast.
                        if(resultCode.equals("4")) {
                            SharedPrefUtil.putPref(context, "apply_pad_result_code", resultCode);
                            showNotExperienceDialog(response.getString("resultInfo"));
                        } else {
                            ToastUtil.showToast(context, response.getString("resultInfo"));
                        }
                    } else {
                        ToastUtil.showToast(context, response.getString("resultInfo"));
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    super.onFailure(errorMessage);
                    submitting = false;
                    ToastUtil.showToast(context, errorMessage);
                }
            });
        }
    }

    /**
     * Asks the server for an order with channel "GOOGLE_PAY". The Play purchase starts only after
     * this returns, so a purchase launched from this screen always has a server order id stored
     * first.
     */
    private void createOrder(String goodId, final String goodCode) {
        String outerGoodsId = "" + goodId;
        ServerApi.getInstance().buy(GooglePayActivity.this, outerGoodsId, selectType, padCode, "GOOGLE_PAY", new ApiRequest(createTime) {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                showLoading(false);
                submitting = false;
                orderId = response.getString("resultInfo");
                // Persisted so that purchaseListener, and the inventory query on a later launch,
                // can pair a Play purchase with this server order.
                ConfigPrefs.setString(getApplicationContext(), "orderId", orderId);
                if (BriviTor.verboseLog) {
                    Log.d(TAG, "orderId:" + orderId);
                }
                if (payHelper != null) {
                    try {
                        // The helper launches the Play purchase for goodCode with request code
                        // 10001; purchaseListener receives the outcome. If launching throws, only
                        // a toast is shown and the created order is left as is.
                        payHelper.purchase(GooglePayActivity.this, goodCode, 10001, purchaseListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showToast(GooglePayActivity.this, context.getResources().getString(R.string.error_data));
                    }
                }
            }

            @Override
            public void onErrorCode(JSONObject response) {
                super.onErrorCode(response);
                showLoading(false);
                submitting = false;
                // A session error sends the user to LoginActivity and closes this screen; any
                // other code is shown as a toast.
                if (NetworkUtil.handleSessionResult(context, response)) {
                    launchActivity(LoginActivity.newIntent(context));
                    finish();
                } else {
                    ToastUtil.showToast(GooglePayActivity.this, response.getString("resultInfo"));
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                super.onFailure(errorMessage);
                showLoading(false);
                submitting = false;
                ToastUtil.showToast(GooglePayActivity.this, getResources().getString(R.string.connect_to_server_fail));
            }
        });
    }

    /*
        * 初始化 payHelper
     */
    private void setupPayHelper(final String publickey) {
        // Created only once per activity, so later goods loads reuse the same helper and its
        // connection.
        if(payHelper == null) {
            payHelper = new IabHelper(GooglePayActivity.this, publickey);
            payHelper.enableLogging(true);
        }
        Log.d(TAG, "Setup start.");
        // startSetup runs only while setupState is -1, so once setup has reported success or
        // failure, later goods loads do not start it again.
        if (setupState == -1) {
            payHelper.startSetup(new IabHelper.SetupFinishedListener() {
                @Override
                public void setupFinished(final IabResult result) {
                    // The result is applied on the UI thread because it writes setupState and may
                    // show a dialog.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Set to 0 first and overwritten with -2 on failure. If queryInventory
                            // throws, the state stays 0 and only the dialog is shown, so paying
                            // remains possible.
                            setupState = 0;
                            try {
                                if (!result.isSuccess()) {
                                    setupState = -2;
                                    showErrorDialog(context.getResources().getString(R.string.googel_error));
                                    return;
                                }
                                if (payHelper == null) {
                                    setupState = -2;
                                    showErrorDialog(context.getResources().getString(R.string.googel_error));
                                    return;
                                }
                                Log.d(TAG, "Setup successful. Querying inventory.");

                                if (payHelper != null) {
                                    // Successful setup immediately queries owned purchases, which
                                    // inventoryListener reports to the server.
                                    payHelper.queryInventory(inventoryListener);
                                }
                            } catch (IabHelper.IabException e) {
                                showErrorDialog(context.getResources().getString(R.string.googel_error));
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Disposes the helper and nulls the field the listeners check. An exception here is only
        // logged, so super.onDestroy still runs.
        try {
            Log.d(TAG, "Destroying helper.");
            if (payHelper != null) {
                payHelper.dispose();
                payHelper = null;
            }
        } catch (Exception e) {
            Log.d(TAG, "Destroying payActivity." + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * true only shows the layout. false hides it and also hides the indicator;
     * showLoadingState shows the indicator before showing.
     */
    private void showLoading(boolean isShow) {
        if (isShow) {
            if (loadingLayout != null) {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (loadingLayout != null) {
                loadingLayout.setVisibility(View.GONE);
            }
            if (loadingIndicator != null) {
                loadingIndicator.hide();
            }
        }
    }

    private void loadGoods() {
        // Needs a non-empty selectType; otherwise only a data_error toast is shown and the loading
        // indicator stays up.
        if (!TextUtils.isEmpty(selectType)) {
            publicKey = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";

            String content = FileUtil.readFile(BriviTor.hiddenFilePath);
            String ipv4Address = FileUtil.getLocalIp(context);
            String fromAlias = null;
            String fromType = null;
            // Maps the launch source to an alias and type code sent with getGoods. For example,
            // "click_menu_add_pad" gives "15" and "click_renewal_dialog_renewal_pad" gives "25".
            // Any other non-empty name becomes "is_not_frist_login" with "0", and an empty or
            // missing name leaves both null.
            if(!TextUtils.isEmpty(sourceName)) {
                if(sourceName.equals("click_expire_pad_add_pad")) {
                    fromAlias = "click_expire_pad_add_pad";
                    fromType = "22";
                } else if(sourceName.equals("click_menu_add_pad")) {
                    fromAlias= "click_menu_add_pad";
                    fromType = "15";
                } else if(sourceName.equals("click_has_pad_add")) {
                    fromAlias = "click_has_pad_add";
                    fromType = "23";
                } else if(sourceName.equals("click_renewal_button_renewal_pad")) {
                    fromAlias = "click_renewal_button_renewal_pad";
                    fromType = "24";
                } else if(sourceName.equals("click_renewal_dialog_renewal_pad")) {
                    fromAlias = "click_renewal_dialog_renewal_pad";
                    fromType = "25";
                } else {
                    fromAlias = "is_not_frist_login";
                    fromType = "0";
                }
            }
            ServerApi.getInstance().getGoods(this, selectType, content, "", ipv4Address, fromAlias, fromType, new ApiRequest(createTime, "getGoods") {
                @Override
                public void onSuccess(final JSONObject response) {
                    super.onSuccess(response);
                    if (BriviTor.verboseLog) {
                        Log.d(TAG, "getGoods:" + response.toString());
                    }
                    // Billing setup starts on each successful goods response, before the packages
                    // are shown.
                    setupPayHelper(publicKey);
                    if (titleView != null) {
                        titleView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (response != null) {
                                    if (packages == null) {
                                        packages = new ArrayList<PayPackage>();
                                    }
                                    // Cleared on the UI thread, then filled by the parser on a
                                    // worker thread; populatePackages switches back to the UI
                                    // thread before the adapter reads the list.
                                    packages.clear();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean isOk = ResponseParser.getInstance().parsePayPackages(response, packages);
                                            // populatePackages decides by list size, not by this
                                            // flag; an empty list ends in the data_error message.
                                            populatePackages(isOk);
                                        }
                                    }).start();
                                } else {
                                    showLoadError(context.getResources().getString(R.string.load_data_failed));
                                }
                            }
                        }, 500);
                    }
                    if (bottomButton != null) {
                        // The banner request is posted 500 ms after the goods response, so it
                        // follows the goods request.
                        bottomButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadBannerPicture();
                            }
                        }, 500);
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    super.onFailure(errorMessage);
                    if (BriviTor.verboseLog) {
                        Log.d(TAG, "getGoods onFailure:" + errorMessage);
                    }
                    showLoadError(context.getResources().getString(R.string.load_data_failed));
                }

                @Override
                public void onErrorCode(JSONObject response) {
                    super.onErrorCode(response);
                    if (BriviTor.verboseLog) {
                        Log.d(TAG, "getGoods ContainErrorCode:" + response.toString());
                    }
                    if (NetworkUtil.handleSessionResult(GooglePayActivity.this, response)) {
                        launchActivity(LoginActivity.newIntent(GooglePayActivity.this));
                        finish();
                    } else {
                        showLoadError(response.getString("resultInfo"));
                    }
                }
            });
        } else {
            ToastUtil.showToast(GooglePayActivity.this, context.getResources().getString(R.string.data_error));
        }
    }
    /**
     * Empties the list and refreshes any adapter so no stale package stays selectable. It then
     * turns the shared loading layout into an error view: empty image visible, message set,
     * indicator hidden.
     */
    private void showLoadError(String error) {
        if (packages != null) {
            packages.clear();
            if (packageAdapter != null) {
                packageAdapter.notifyDataSetChanged();
            }
        }
        if (emptyImage != null) {
            emptyImage.setVisibility(View.VISIBLE);
        }
        if (loadText != null) {
            loadText.setText(error);
        }
        if (loadingIndicator != null) {
            loadingIndicator.hide();
        }
        showLoading(true);
    }

    private void populatePackages(final boolean isSuccess) {
        // Runs on the UI thread because the worker thread in loadGoods calls it. The loading
        // layout is hidden before the list size is checked.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading(false);
                if (packages.size() > 0) {
                    // The adapter and layout manager are created on the first non-empty result.
                    // Later results only refresh the adapter, which already holds the same list.
                    if (packageAdapter== null) {
                        packageAdapter = new ShopAdapter(context, packages, new ShopAdapter.ShopClickListener() {
                            @Override
                            public void onClick(View view, Object obj, int position) {
                                // Single choice: only the tapped position is marked as chosen and
                                // each row is refreshed. The tapped position becomes
                                // selectedIndex, and the first tap enables the pay button.
                                for (int i = 0; i < packages.size(); i++) {
                                    if (position == i) {
                                        packages.get(i).setChoice(true);
                                    } else {
                                        packages.get(i).setChoice(false);
                                    }
                                    packageAdapter.notifyItemChanged(i);
                                }
                                packageAdapter.notifyDataSetChanged();
                                selectedIndex = position;
                                if (bottomButton != null && !bottomButton.isClickable()) {
                                    bottomButton.setClickable(true);
                                }
                            }
                        });
                        // One span laid out horizontally, so packages scroll in a single row.
                        packageList.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
                        packageList.setAdapter(packageAdapter);

                    } else {
                        packageAdapter.notifyDataSetChanged();
                    }
                } else {
                    showLoadError(context.getResources().getString(R.string.data_error));
                }
            }
        });
    }


    /**
     * Set by each pay tap and cleared after any successful consume, so only a consume that follows
     * a tap finishes the activity from consumeListener.
     */
    public boolean finishAfterConsume = false;

    /**
     * A failed consume is only logged; the purchase stays owned, so the inventory query after the
     * next setup reports it again.
     */
    IabHelper.ConsumeFinishedListener consumeListener = new IabHelper.ConsumeFinishedListener() {
        @Override
        public void consumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                Log.d(TAG, "Consume Success");
                if (finishAfterConsume) {
                    ToastUtil.showToast(GooglePayActivity.this, context.getResources().getString(R.string.payment_success));
                    finish();
                }
                finishAfterConsume = false;
            } else {
                Log.d(TAG, result.getMessage());
            }
        }
    };

    /**
     * Each purchase the inventory returns is sent to notifyServerOrder with the server order id
     * last stored in ConfigPrefs, or an empty string if none is stored. An exception from one call
     * is ignored so the rest are still reported.
     */
    IabHelper.QueryInventoryListener inventoryListener = new IabHelper.QueryInventoryListener() {
        @Override
        public void queryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (payHelper == null) {
                showErrorDialog(context.getResources().getString(R.string.googel_error));
            } else {
                if (result.isFailure()) {
                    showErrorDialog(context.getResources().getString(R.string.googel_error));
                } else {
                    Log.i("info", "Query inventory was successful.");
                    final List<Purchase> purchaseHistory = inventory.getAllPurchases();
                    if (purchaseHistory != null) {
                        try {
                            if (payHelper != null) {
                                for (int i = 0; i < purchaseHistory.size(); i++) {
                                    Purchase pur = purchaseHistory.get(i);
                                    String gOrder = pur.getOrderId();
                                    String sku = pur.getSku();
                                    String token = pur.getToken();
                                    String type = pur.getItemType();
                                    // Every purchase in the loop gets the same stored id, the one
                                    // saved by the most recent createOrder.
                                    String oId = ConfigPrefs.getString(getApplicationContext(), "orderId", "");
                                    try {
                                        notifyServerOrder(GooglePayActivity.this, pur, sku, gOrder, oId, token, type);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } catch (Exception e) {
                            showErrorDialog(context.getResources().getString(R.string.googel_error));
                        }
                    }
                    Log.d(TAG, "Initial inventory query finished; enabling main UI.");
                }
            }
        }
    };

    /**
     * Only logs the result of each item, and only when BriviTor.verboseLog is set.
     */
    IabHelper.ConsumeMultiListener consumeMultiListener = new IabHelper.ConsumeMultiListener() {
        @Override
        public void consumeMultiFinished(List<Purchase> purchase, final List<IabResult> results) {
            // The per-result logging runs on its own thread and only when verboseLog is set; the
            // end-of-flow line is logged directly.
            if (payHelper != null) {
                if (BriviTor.verboseLog) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (IabResult result : results) {
                                if (result.isSuccess()) {
                                    Log.d(TAG, "Consumption successful. Provisioning.");
                                } else {
                                    Log.d(TAG, "Error while consuming: " + result);
                                }
                            }
                        }
                    }).start();
                }
                Log.d(TAG, "End consumption flow.");
            }
        }

    };

    // Handles the result of the Google Play purchase flow
    IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        @Override
        public void purchaseFinished(IabResult result, Purchase purchase) {
            Log.i("shop", "购买完成：mPurchaseFinishedListener:" + result.toString());
            if (purchase != null) {
                Log.i("shop", "购买完成：mPurchaseFinishedListener:" + result.toString());
            }
            // Nothing happens when result is null or the helper has been disposed.
            if (result != null) {
                if (payHelper != null) {
                    if (result.isSuccess()){
                        if(purchase != null) {
                            // Only a purchase with state 0 is reported to the server. Any other
                            // state, or a success without a purchase object, shows payment_error.
                            if(purchase.getPurchaseState() == 0) {
                                String gOrder = purchase.getOrderId();
                                String sku = purchase.getSku();
                                String token = purchase.getToken();
                                String type = purchase.getItemType();
                                if (BriviTor.verboseLog) {
                                    Log.d(TAG, purchase.toString());
                                }
                                if (BriviTor.verboseLog) {
                                    Log.d(TAG, "gOrder=" + gOrder + " sku=" + sku + " type" + type);
                                }
                                // The id stored in ConfigPrefs takes precedence; the orderId field
                                // is used only when nothing is stored.
                                String oId = ConfigPrefs.getString(getApplicationContext(), "orderId", orderId);
                                Log.i("shop", "回调的订单ID---2*****:" + oId);
                                notifyServerOrder(GooglePayActivity.this, purchase, sku, gOrder, oId, token, type);
                            } else {
                                ToastUtil.showToast(GooglePayActivity.this, context.getResources().getString(R.string.payment_error));
                            }
                        } else {
                            ToastUtil.showToast(GooglePayActivity.this, context.getResources().getString(R.string.payment_error));
                        }
                    } else {
                        // Response -1005 is shown as a user cancellation; other failures show
                        // payment_error followed by the helper's message.
                        if (result.getResponse() == -1005) {
                            ToastUtil.showToast(GooglePayActivity.this, context.getResources().getString(R.string.payment_canceled_by_user));
                        } else {
                            Log.i("info", "77777777777777");
                            ToastUtil.showToast(GooglePayActivity.this, context.getResources().getString(R.string.payment_error) + result.getMessage());
                        }
                    }
                }
            }
        }
    };

    private void showErrorDialog(final String message) {
        // Skipped while the activity is finishing. The dialog dims the screen, ignores outside
        // touches and closes only through its OK button.
        if (!isFinishing()) {
            errorDialog = new BaseDialog(context, R.layout.dialog_error) {
                @Override
                public void bindViews(ViewHolder holder) {
                    if (!TextUtils.isEmpty(message)) {
                        holder.setText(R.id.tv_dialog_content, message);
                    }
                    holder.setText(R.id.tv_dialog_cancel, "OK");
                    holder.setOnClickListener(R.id.tv_dialog_cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (errorDialog != null) {
                                errorDialog.dismissDialog();
                            }
                        }
                    });
                }
            }.setBottomAnimation()
                    .matchWidth()
                    .matchHeight()
                    .setDimAmount(0.5)
                    .show()
                    .setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Resets the shared loading/error layout to its loading look: hides the empty image, clears
     * the message and shows the indicator.
     */
    private void showLoadingState() {
        if (emptyImage != null) {
            emptyImage.setVisibility(View.INVISIBLE);
        }
        if (loadingIndicator != null) {
            loadingIndicator.show();
        }
        if (loadText != null) {
            loadText.setText("");
        }
        showLoading(true);
    }

    /**
     * Checks whether a trial pad can be applied for. On success it stores isShowInvite, resultCode
     * and introductionInfo in preferences, using the cloud_phone_introduction text when
     * introductionInfo is empty, then opens the email and code dialog.
     */
    private void checkTrialPad(final String byLogin) {

        Log.i("info", "addPad申请体验设备1");

        showLoadingState();
        ServerApi.getInstance().checkPadProbation(context, new ApiRequest(createTime, "check available pad") {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                Log.i("info", "addPad申请体验设备2:" + response.toString());
                submitting = false;
                if (BriviTor.verboseLog) {
                    Log.d(TAG, "checkAvailableEXPRIENCElPad:" + response.toString());
                }
                showLoading(false);
                // Follow-up work is done only when isResponseValid accepts this request;
                // submitting and the loading view are reset in any case.
                if (isResponseValid(this)) {
                    introductionText = response.getString("resultInfo");
                    String isShowInvite = response.getString("isShowInvite");
                    String introductionInfo = response.getString("introductionInfo");
                    String resultCode = response.getString("resultCode");

                    if (!TextUtils.isEmpty(isShowInvite)) {
                        SharedPrefUtil.putPref(context, "apply_pad_is_show_invite", isShowInvite);
                    }
                    if (!TextUtils.isEmpty(introductionInfo)) {
                        SharedPrefUtil.putPref(context, "apply_pad_introduction_info", introductionInfo);
                    } else {
                        SharedPrefUtil.putPref(context, "apply_pad_introduction_info", context.getResources().getString(R.string.cloud_phone_introduction));
                    }
                    if (!TextUtils.isEmpty(resultCode)) {
                        SharedPrefUtil.putPref(context, "apply_pad_result_code", resultCode);
                    }

                    showInputCodeDialog(byLogin);
                }
            }

            @Override
            public void onErrorCode(JSONObject response) {
                super.onErrorCode(response);
                if (BriviTor.verboseLog) {
                    Log.d(TAG, "checkAvailableEXPRIENCElPad: ContainErrorCode " + response.toString());
                }
                showLoading(false);
                submitting = false;
                if (isResponseValid(this)) {
                    // A session error goes to LoginActivity; code "4" is stored and shown in the
                    // not-experience dialog, and other codes show a toast.
                    if (NetworkUtil.handleSessionResult(context, response)) {
                        launchActivity(LoginActivity.newIntent(context));
                        finish();
                    } else {
                        String resultCode = response.getString("resultCode");
                        if(!TextUtils.isEmpty(resultCode)) {
                            if(resultCode.equals("4")) {
                                SharedPrefUtil.putPref(context, "apply_pad_result_code", resultCode);
                                showNotExperienceDialog(response.getString("resultInfo"));
                            } else {
                                ToastUtil.showToast(context, response.getString("resultInfo"));
                            }
                        } else {
                            ToastUtil.showToast(context, response.getString("resultInfo"));
                        }
                    }
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                super.onFailure(errorMessage);
                submitting = false;
                if (BriviTor.verboseLog) {
                    Log.d(TAG, "checkAvailableEXPRIENCElPad: onFailure " + errorMessage);
                }
                showLoading(false);
                if (isResponseValid(this)) {
                    ToastUtil.showToast(context, context.getResources().getString(R.string.connect_to_server_fail));
                }
            }
        });
    }

    private void showInputCodeDialog(final String byLogin) {
        // Collects email and code. The text watchers added below keep the email and validCode
        // fields current, so the send-code button always uses the text now in the box.
        if (!isFinishing()) {
            inputCodeDialog = new BaseDialog(context, R.layout.dialog_input_code) {
                @Override
                public void bindViews(ViewHolder holder) {
                    emailEdit = (EditText) holder.findView(R.id.et_user_email);
                    codeEdit = (EditText) holder.findView(R.id.et_user_code);
                    String userEmail = SharedPrefUtil.getPref(GooglePayActivity.this.context, "user_email", "").toString();
                    // A saved email is filled in, copied to the email field and locked; otherwise
                    // the user types it.
                    if (TextUtils.isEmpty(userEmail)) {
                        emailEdit.setFocusable(true);
                    } else {
                        emailEdit.setText(userEmail);
                        email = emailEdit.getText().toString();
                        emailEdit.setFocusable(false);
                    }
                    holder.setOnClickListener(R.id.tv_dialog_submit, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            email = emailEdit.getText().toString();
                            validCode = codeEdit.getText().toString();
                            if (TextUtils.isEmpty(email)) {
                                ToastUtil.showToast(GooglePayActivity.this.context, GooglePayActivity.this.context.getResources().getString(R.string.enter_email));
                            } else if (TextUtils.isEmpty(validCode)) {
                                ToastUtil.showToast(GooglePayActivity.this.context, GooglePayActivity.this.context.getResources().getString(R.string.enter_code));
                            } else{
                                // For example, "CPU_ABI: armeabi-v7a" contains the substring and
                                // goes on to applyExperience, while "CPU_ABI: x86" shows
                                // will_cpu_model_normal_pad instead.
                                String c = "CPU_ABI: " + Build.CPU_ABI;
                                // trial pads are only applied for on armeabi devices
                                int index = c.indexOf("armeabi");
                                if (index == -1) {
                                    String will_normal_pad = GooglePayActivity.this.getResources().getString(R.string.will_cpu_model_normal_pad);
                                    showNotExperienceDialog(will_normal_pad);
                                }  else{
                                    applyExperience(validCode, email, byLogin);
                                }
                            }
                        }
                    });

                    sendCodeButton = (TextView) holder.findView(R.id.tv_send);
                    sendCodeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (TextUtils.isEmpty(email)) {
                                ToastUtil.showToast(GooglePayActivity.this.context, GooglePayActivity.this.context.getResources().getString(R.string.enter_email));
                            } else {
                                // Grayed and disabled until one of sendValidCode's callbacks
                                // restores it, which stops repeated code requests while one is
                                // pending.
                                sendCodeButton.setBackground(GooglePayActivity.this.getResources().getDrawable(R.drawable.bg_button_gray_n));
                                sendCodeButton.setClickable(false);
                                sendValidCode(email);
                            }
                        }
                    });
                }

            }.setBottomAnimation()
                    .matchWidth()
                    .matchHeight()
                    .setDimAmount(0.5)
                    .show()
                    .setCanceledOnTouchOutside(false);
        }

        // Attached after the dialog is built, because bindViews is what assigns emailEdit and
        // codeEdit.
        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                email = emailEdit.getText().toString();
            }
        });

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validCode = codeEdit.getText().toString();
            }
        });
    }

    /**
     * Requests a verification code for the email, sending the elapsed-seconds token, local IP and
     * the hidden file's content. Every outcome shows a toast and turns the gray send button back
     * to red and clickable.
     */
    private void sendValidCode(String email) {
        NetworkUtil.getWifiMacAddress(context);
        String ipv4Address = FileUtil.getLocalIp(context);
        sessionToken = TimeUtil.getCurrentTime();
        final String newToken =String.valueOf(TimeUtil.elapsedSeconds(sessionToken, deviceId));
        final String content = FileUtil.readFile(BriviTor.hiddenFilePath);
        ServerApi.getInstance().sendBindPadValidCode(context, email, "", content, newToken, ipv4Address, new ApiRequest(createTime, "sendBindPadValidCode") {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                String introductionInfo = response.getString("introductionInfo");
                if (TextUtils.isEmpty(introductionInfo)) {
                    introductionInfo = context.getResources().getString(R.string.introductionInfo);
                }
                ToastUtil.showToast(context, response.getString("resultInfo"));
                Log.i("info", "验证码结果：" + response.getString("resultInfo"));
                sendCodeButton.setBackground(getResources().getDrawable(R.drawable.bg_button_red));
                sendCodeButton.setClickable(true);
            }

            @Override
            public void onErrorCode(JSONObject response) {
                super.onErrorCode(response);
                ToastUtil.showToast(context, response.getString("resultInfo"));
                sendCodeButton.setBackground(getResources().getDrawable(R.drawable.bg_button_red));
                sendCodeButton.setClickable(true);
            }

            @Override
            public void onFailure(String errorMessage) {
                super.onFailure(errorMessage);
                ToastUtil.showToast(context, context.getResources().getString(R.string.connect_to_server_fail));
                sendCodeButton.setBackground(getResources().getDrawable(R.drawable.bg_button_red));
                sendCodeButton.setClickable(true);
            }
        });
    }

    /**
     * Binds a trial pad with the code, email and login type under the "addNormalPad" tag. Success
     * flags the pad and message lists for refresh, closes the code dialog and finishes with
     * RESULT_OK.
     */
    private void applyExperience(String code, final String email, String byLogin) {
        String ipv4Address = FileUtil.getLocalIp(context);
        sessionToken = TimeUtil.getCurrentTime();
        final String newToken =String.valueOf(TimeUtil.elapsedSeconds(sessionToken, deviceId));
        final String content = FileUtil.readFile(BriviTor.hiddenFilePath);
        String pic = "addNormalPad";
        ServerApi.getInstance().bindPad(context, code, email, byLogin, "", content, newToken, ipv4Address, pic, new FlaggedRequest(createTime, "apply experience pad", requestFlag) {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                ToastUtil.showToast(context, response.getString("resultInfo"));
                Log.i("info", "申请体验结果：" + response.getString("resultInfo"));
                BriviTor.needRefreshPadList = true;
                BriviTor.needRefreshMessageList = true;
                if (inputCodeDialog != null) {
                    inputCodeDialog.dismissDialog();
                }
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onErrorCode(JSONObject response) {
                super.onErrorCode(response);
                // Error handling runs only when isResponseValid accepts this request; a session
                // error goes to LoginActivity and anything else is shown as a toast.
                if(isResponseValid(this)) {
                    if (NetworkUtil.handleSessionResult(context, response)) {
                        launchActivity(LoginActivity.newIntent(context));
                        finish();
                    } else {
                        ToastUtil.showToast(context, response.getString("resultInfo"));
                    }
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                super.onFailure(errorMessage);
                ToastUtil.showToast(context, context.getResources().getString(R.string.connect_to_server_fail));
            }
        });
    }

    private void showNotExperienceDialog(final String message) {
        // Follows the same dialog rules as showErrorDialog with an "Oops..." title. It is used for
        // result code "4", unsupported CPUs and billing not ready.
        if (!isFinishing()) {
            notExperienceDialog = new BaseDialog(context, R.layout.dialog_not_experience) {
                @Override
                public void bindViews(ViewHolder holder) {
                    holder.setText(R.id.tv_dialog_title, "Oops...");
                    if (!TextUtils.isEmpty(message)) {
                        holder.setText(R.id.tv_dialog_content, message);
                    }
                    holder.setText(R.id.tv_dialog_cancel, "OK");
                    holder.setOnClickListener(R.id.tv_dialog_cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (notExperienceDialog != null) {
                                notExperienceDialog.dismissDialog();
                            }
                        }
                    });
                }
            }.setBottomAnimation()
                    .matchWidth()
                    .matchHeight()
                    .setDimAmount(0.5)
                    .show()
                    .setCanceledOnTouchOutside(false);
        }
    }
    /**
     * Reports a Play purchase (Play order id str, sku, token, type and server order oId) to the
     * server, keeping the pay button disabled and loading shown until it answers. Success and an
     * error code both consume the purchase; a network failure does not, so the purchase stays
     * owned.
     */
    private void notifyServerOrder(
            final Context context, final Purchase purchase, final String sku, final String str, final String oId, final String token,
            final String type) {
        submitting = true;
        if (bottomButton != null) {
            bottomButton.setClickable(false);
        }
        showLoadingState();
        ServerApi.getInstance().syntony(context, sku, str, oId, token, type, new ApiRequest(createTime,"orderCallService") {
            @Override
            public void onSuccess(JSONObject response) {
                Log.i("shop", "回调服务器结果：" + response.toString());
                super.onSuccess(response);
                if (bottomButton != null) {
                    bottomButton.setClickable(true);
                }
                if (BriviTor.verboseLog) {
                    Log.d(TAG, "CallService" + response.toString());
                }
                submitting = false;
                showLoading(false);
                BriviTor.needRefreshPadList = true;
                // Consumption is started here, and the activity finishes right after;
                // consumeListener handles the consume result.
                if (payHelper != null) {
                    try {
                        Log.i("shop", "开始消耗商品:"+purchase.getOrderId()+purchase.getSku());
                        payHelper.consume(purchase, consumeListener);
                    } catch (IabHelper.IabException e) {
                        e.printStackTrace();
                    }
                }
                ToastUtil.showToast(GooglePayActivity.this, context.getResources().getString(R.string.payment_success));
                finish();
            }

            @Override
            public void onFailure(String errorMessage) {
                super.onFailure(errorMessage);
                // The first failure repeats the same call once and then sets retryState to "no". A
                // later failure restores the button and loading view and schedules a
                // PayFailCallbackReceiver alarm with the same details.
                if (!TextUtils.isEmpty(retryState)) {
                    if (retryState.equals("yes")) {
                        notifyServerOrder(GooglePayActivity.this, purchase, sku, str, oId, token, type);
                        retryState = "no";
                    } else {
                        if (retryState.equals("no")) {
                            if (bottomButton != null) {
                                bottomButton.setClickable(true);
                            }
                            Log.d(TAG, "CallService onFailure" + errorMessage);
                            submitting = false;
                            showLoading(false);
                            ToastUtil.showToast(GooglePayActivity.this, context.getResources().getString(R.string.connection_failed_contact_us));
                            scheduleFailCallback(str, sku, token, type, oId);
                        }
                    }
                }
            }

            @Override
            public void onErrorCode(JSONObject response) {
                super.onErrorCode(response);
                try {
                    // An error code still consumes the purchase before the session check decides
                    // between LoginActivity and a toast.
                    payHelper.consume(purchase, consumeListener);
                } catch (IabHelper.IabException e) {
                    e.printStackTrace();
                }
                if (bottomButton != null) {
                    bottomButton.setClickable(true);
                }
                Log.d(TAG, "CallService ContainErrorCode" + response.toString());
                submitting = false;
                showLoading(false);
                if (NetworkUtil.handleSessionResult(context, response)) {
                    launchActivity(LoginActivity.newIntent(context));
                    finish();
                } else {
                    ToastUtil.showToast(GooglePayActivity.this, response.getString("resultInfo"));
                }
            }
        });
    }


    /*
     * 当使用Intent回调时，此方法将被调用。
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("shop","谷歌支付("+requestCode+","+resultCode+","+data);
        if (payHelper != null) {
            // When the helper takes the result, only the loading view is hidden. Other results go
            // to super, and request code 9004 with RESULT_OK closes this screen.
            if (!payHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
                if(requestCode == 9004) {
                    if(resultCode == RESULT_OK) {
                        finish();
                    }
                }

            } else {
                showLoading(false);
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as the toolbar back arrow: a retryCount of 1 is reset to 0 and reported once
        // before the normal back handling.
        if(!TextUtils.isEmpty(String.valueOf(BriviTor.retryCount))) {
            if(BriviTor.retryCount == 1) {
                BriviTor.retryCount = 0;
                reportPayEvent("firstLoginAddPad", "yes", "6");
            }
        }
        super.onBackPressed();
    }

    /**
     * 谷歌支付事件
     */
    private void reportPayEvent(String action, String isFirst, String kind) {
        // Duration stays 0 unless isFirst is "yes". For example, "firstLoginAddPad", "yes", "6"
        // sends the seconds since deviceId as the duration, with the local IP and the hidden
        // file's content.
        long duration = 0;
        sessionToken = TimeUtil.getCurrentTime();
        if(!TextUtils.isEmpty(isFirst)) {
            if(isFirst.equals("yes")) {
                duration =  TimeUtil.elapsedSeconds(sessionToken, deviceId);
            }
        }
        String content = FileUtil.readFile(BriviTor.hiddenFilePath);
        String ipv4Address = FileUtil.getLocalIp(context);
        StatisticsReporter.getInstance().report(context, String.valueOf(duration), ipv4Address, "MD_CP", kind, action, content, createTime, "yes");
    }

    /**
     * The two order ids are stored as the "gOrder" and "orderId" extras for PayFailCallbackReceiver.
     */
    public void scheduleFailCallback(String googleOrderId, String sku, String token, String type, String serverOrderId) {
        // Builds the broadcast that PayFailCallbackReceiver handles with its ACTION, carrying
        // every detail needed to repeat the server report.
        Intent intent = new Intent(this, PayFailCallbackReceiver.class);
        intent.setAction(PayFailCallbackReceiver.ACTION);
        intent.putExtra("orderId", serverOrderId);
        intent.putExtra("gOrder", googleOrderId);
        intent.putExtra("sku",  sku);
        intent.putExtra("token",  token);
        intent.putExtra("type",  type);

        // Written as 1 each time a fail callback is scheduled, before the alarm is set.
        SharedPrefUtil.putPref(this,  "googleCounts", 1);

        // Each order has its own request code, so its alarm and extras are its own.
        PendingIntent pi = PendingIntent.getBroadcast(this, ("" + serverOrderId).hashCode(), intent, 0);
        // The alarm fires RETRY_SECONDS after now on the wall clock, and RTC_WAKEUP wakes the
        // device for it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, PayFailCallbackReceiver.RETRY_SECONDS);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
    }

}
