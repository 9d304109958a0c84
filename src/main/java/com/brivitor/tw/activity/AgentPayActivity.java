/*
 * Lets the user either claim a free trial cloud phone or redeem a 12-character exchange code to
 * buy a new one or recharge the pad passed in as "padCode". onCreate loads a promo picture and
 * calls checkLoginState once as a silent probe. While firstCheck is true, checkAvailablePad only
 * records results and may hide the free-try option, and bindPad sends nothing. Later submits route
 * the free kind through checkLoginState to the email/code dialog or a direct bind, and the buy and
 * recharge kinds through checkExchangeStatus to the exchange dialog. Every success sets the
 * BriviTor refresh flags, returns RESULT_OK and finishes.
 */
package com.brivitor.tw.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.brivitor.tw.R;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.api.ServerConfig;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.http.FlaggedRequest;
import com.brivitor.tw.bean.ExchangeBean;
import com.brivitor.tw.dialog.BaseDialog;
import com.brivitor.tw.dialog.ViewHolder;
import com.brivitor.tw.util.FileUtil;
import com.brivitor.tw.util.NetworkUtil;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.util.TimeUtil;
import com.brivitor.tw.util.ToastUtil;
import com.brivitor.tw.utils.ConfigPrefs;
import com.brivitor.tw.widget.InputView;

import java.lang.ref.WeakReference;

public class AgentPayActivity extends BaseActivity implements View.OnClickListener, InputView.OnCodeInputListener {

    /**
     * Used only to map the redeem response onto ExchangeBean; every other response is read as a
     * fastjson JSONObject.
     */
    Gson gson = new Gson();
    ImageView backButton;
    private TextView titleView;
    private View toolbarView;

    private BaseDialog inputCodeDialog;
    private BaseDialog notExperienceDialog;
    private BaseDialog exchangeDialog;

    private ImageView introImage;
    private TextView freeTryTv;
    private TextView codeInChargeTv;
    private TextView submitTv;

    private PayKind payKind;
    private TextView sendCodeTv;

    private EditText emailEdit;
    private EditText codeEdit;
    private TextView submitDialogTv;

    /**
     * Reset to the current time just before each signed request; the "permission" value sent is
     * TimeUtil.elapsedSeconds of this token against deviceToken.
     */
    private String requestToken;
    /**
     * Captured once in onCreate, so every permission value in this activity is measured from when
     * the screen opened.
     */
    private String deviceToken;
    /**
     * Null means the code-in-charge option buys a new pad (KIND_BUY); non-null means it recharges
     * this pad (KIND_RECHANGE).
     */
    private String padCode;

    private  String padResultInfo;
    private  String email;
    private  String code;

    private  ImageView closeImv;
    private  TextView exchangeSubmitTv;

    private  TextView codeEt;

    private InputView codeOneInput;
    private InputView codeTwoInput;
    private InputView codeThreeInput;
    private LinearLayout verifyLayout;

    /**
     * Always codePart1 + codePart2 + codePart3, rebuilt on every keystroke in onCodeChanged; stays
     * null until the first change.
     */
    private  String exchangeCode;
    /**
     * The parts start as empty strings rather than null, so the concatenation never contains the
     * text "null" when only some boxes are filled.
     */
    private String codePart1 = "";
    private String codePart2 = "";
    private String codePart3 = "";

    private ImageView codeImage;
    /**
     * True until the first login-state probe finishes. bindPad clears it synchronously.
     * checkAvailablePad clears it on success, and on an error code that passes isResponseValid and
     * is not a session result. A failed request leaves it set.
     */
    private boolean firstCheck = true;
    /**
     * Count of failed redemptions. It is seeded from the server in checkExchangeStatus, set to 0
     * each time the exchange dialog opens and raised by one on each redeem error code. The value
     * exactly 3 reveals the captcha row and makes the captcha required.
     */
    private int failCount = 0;

    /**
     * Trimmed captcha text, read from codeEt when the exchange submit is tapped and passed as the
     * verification argument.
     */
    private String inputCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_pay);
        // Baseline timestamp for every later permission value; see requestToken.
        deviceToken = TimeUtil.getCurrentTime();
        introImage = (ImageView) findViewById(R.id.tv_shop_introduction);
        freeTryTv = (TextView) findViewById(R.id.tv_free_try);
        codeInChargeTv = (TextView) findViewById(R.id.tv_code_in_charge);
        submitTv = (TextView) findViewById(R.id.submit_tv);
        submitTv.setOnClickListener(this);
        freeTryTv.setOnClickListener(this);
        codeInChargeTv.setOnClickListener(this);
        // Must be read before any click, because tapping code-in-charge checks it to choose
        // between buy and recharge.
        padCode = getIntent().getStringExtra("padCode");
        initToolbar();
        loadGoodsPicture();
        // Runs while firstCheck is still true, so this call only probes: it can hide the free-try
        // option but opens no dialog and binds nothing.
        checkLoginState();
    }

    public void initToolbar() {
        toolbarView = findViewById(R.id.layout_toolbar_main);
        titleView = (TextView) toolbarView.findViewById(R.id.title);
        titleView.setText("購買云手機使用權限");
        backButton = (ImageView) toolbarView.findViewById(R.id.back);
        backButton.setOnClickListener(this);
    }

    private void loadGoodsPicture() {
        if (context == null) {
            return;
        }
        // Asks the server for pictures under the "agentGoodsPage" key. The first entry's
        // pictureUrl is loaded with Glide. An empty array, an empty URL, an error code or a
        // failure all fall back to the bundled drawable.
        ServerApi.getInstance().getPicture(context, "agentGoodsPage", new ApiRequest(createTime, "get picture") {
            @Override
            public void onSuccess(JSONObject json) {
                super.onSuccess(json);
                JSONArray jsonArray = json.getJSONArray("resultInfo");
                if (jsonArray == null || jsonArray.size() <= 0) {
                    showDefaultPicture();
                } else {
                    if (jsonArray.size() > 0) {
                        String pictureUrl = jsonArray.getJSONObject(0).getString("pictureUrl");
                        if (!TextUtils.isEmpty(pictureUrl)) {
                            // The application context ties the load to the app rather than to this
                            // activity. The placeholder is the same drawable showDefaultPicture
                            // uses, so nothing changes visibly if the load never completes.
                            Glide.with(getApplicationContext()).load(pictureUrl).placeholder(R.drawable.hyperspace_start)
                                    .crossFade().into(introImage);
                        } else {
                            showDefaultPicture();
                        }
                    } else {
                        showDefaultPicture();
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                showDefaultPicture();
            }
            @Override
            public void onErrorCode(JSONObject json) {
                super.onErrorCode(json);
                Log.i("info","json4:"+json.toString());
                showDefaultPicture();
            }
        });
    }

    private void showDefaultPicture() {
        introImage.setImageResource(R.drawable.hyperspace_start);
    }

    @Override
    public void onClick(View v) {
        // Selecting an option only records payKind and swaps the two highlight backgrounds;
        // nothing is sent until submit_tv is tapped.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.tv_free_try:
                payKind = PayKind.KIND_FREE;
                freeTryTv.setBackground(getResources().getDrawable(R.drawable.text_sloid_white_stroke_red_selected));
                codeInChargeTv.setBackground(getResources().getDrawable(R.drawable.text_silod_white_select_normal));
                break;
            case R.id.tv_code_in_charge:
                // With padCode null the code buys a new pad (activationType "0" later); otherwise
                // it recharges padCode (activationType "1").
                if (padCode == null) {
                    payKind = PayKind.KIND_BUY;
                } else {
                    payKind = PayKind.KIND_RECHANGE;
                }
                freeTryTv.setBackground(getResources().getDrawable(R.drawable.text_silod_white_select_normal));
                codeInChargeTv.setBackground(getResources().getDrawable(R.drawable.text_sloid_white_stroke_red_selected));
                break;
            case R.id.submit_tv:
                // With no option chosen yet, payKind is null and only a "please select" toast is
                // shown.
                if (payKind != null) {
                    Log.i("info","Kind : " + payKind.name());
                    switch (payKind) {
                        case KIND_FREE:
                            // By now firstCheck has normally been cleared by the startup probe, so
                            // this pass really opens the dialog or binds.
                            checkLoginState();
                            break;
                        case KIND_BUY:
                        case KIND_RECHANGE:
                            // Buy and recharge share one path; the difference is applied later,
                            // when the exchange dialog submits.
                            checkExchangeStatus();
                            break;
                    }
                } else {
                    ToastUtil.showToast(this,getBaseContext().getResources().getString(R.string.please_select));
                }
                break;
        }
    }

    public void checkLoginState(){
        // Login type and saved email are read fresh on each call. An empty or unknown "byLogin"
        // value makes the method do nothing.
        String byType = SharedPrefUtil.getPref(context, "byLogin", "").toString();
        String email = SharedPrefUtil.getPref(context, "user_email", "").toString();
        if (!TextUtils.isEmpty(byType)) {
            if (byType.equals("normal")) {
                // Normal logins always go through the availability check and the email/code
                // dialog, even when an email is saved.
                checkAvailablePad("normal");
            } else  if (byType.equals("google")) {
                if (!TextUtils.isEmpty(email)) {
                    // Third-party logins that already have a saved email skip the dialog and bind
                    // directly; without an email they go through the dialog, tagged with their
                    // login type.
                    bindPad();
                } else {
                    checkAvailablePad("google");
                }

            } else if(byType.equals("facebook")) {
                if (!TextUtils.isEmpty(email)) {
                    bindPad();
                } else {
                    checkAvailablePad("facebook");
                }
            }
        }
    }

    private void bindPad(){
        // On the startup probe no request is sent; the method only clears firstCheck below.
        if (!firstCheck){
            requestToken = TimeUtil.getCurrentTime();
            String permission = String.valueOf(TimeUtil.elapsedSeconds(requestToken,deviceToken));
            // Contents of the file at BriviTor.hiddenFilePath are sent with the request, together
            // with the permission value derived from the two timestamps.
            String contents = FileUtil.readFile(BriviTor.hiddenFilePath);
            if (context == null) {
                return;
            }
            ServerApi.getInstance().thirdBindPad(context, permission,contents,new ApiRequest(createTime) {
                @Override
                public void onSuccess(JSONObject json) {
                    super.onSuccess(json);
                    ToastUtil.showToast(requestContext, json.getString("resultInfo"));
                    BriviTor.needRefreshPadList = true;
                    BriviTor.needRefreshMessageList = true;
                    AgentPayActivity.this.setResult(RESULT_OK);
                    AgentPayActivity.this.finish();
                }
                @Override
                public void onErrorCode(JSONObject json) {
                    super.onErrorCode(json);
                    String resultCode = json.getString("resultCode");
                    Log.i("pad",json.toJSONString());
                    // Result code "4" is stored under "apply_pad_result_code" and its message
                    // shown in the not-experience dialog; any other code only shows a toast.
                    if(!TextUtils.isEmpty(resultCode)&&resultCode.equals("4")){
                        SharedPrefUtil.putPref(requestContext, "apply_pad_result_code", resultCode);
                        ToastUtil.showToast(requestContext,json.getString("resultInfo"));
                        showNotExperienceDialog(json.getString("resultInfo"));
                    }else {
                        ToastUtil.showToast(requestContext, json.getString("resultInfo"));
                    }
                }
                @Override
                public void onFailure(String message) {
                    super.onFailure(message);
                    ToastUtil.showToast(requestContext, message);
                }
            });
        }
        // Cleared synchronously, before the response arrives, so a second call sends the request
        // whatever the first outcome was.
        firstCheck = false;
    }
    /**
     * 检测账户是否能申请体验机
     */
    private void checkAvailablePad(final String loginType) {
        // Success opens the email/code dialog only after the probe. Error codes either send the
        // user to login or are reported, and during the probe code "2" hides free-try.
        ServerApi.getInstance().checkPadProbation(context, new ApiRequest(createTime, "check available pad") {
            @Override
            public void onSuccess(JSONObject json) {
                super.onSuccess(json);
                // The first success is treated as the probe: nothing is stored or shown, and only
                // firstCheck is cleared below.
                if(!firstCheck){
                    if (BriviTor.verboseLog) {
                        Log.d("AgentPayActivity", "checkAvailableEXPRIENCElPad:" + json.toString());
                    }

                    // Stops here if isResponseValid rejects this request, leaving firstCheck set.
                    if (!isResponseValid(this)) {
                        return;
                    }
                    padResultInfo = json.getString("resultInfo");
                    String isShowInvite = json.getString("isShowInvite");
                    String introInfo = json.getString("introductionInfo");
                    String resultCode = json.getString("resultCode");
                    // The server values are cached in shared preferences under "apply_pad_*" keys.
                    // A missing introduction falls back to the local cloud_phone_introduction
                    // string, so that key always holds text after a successful check.
                    if (!TextUtils.isEmpty(isShowInvite)) {
                        SharedPrefUtil.putPref(requestContext, "apply_pad_is_show_invite", isShowInvite);
                    }
                    if (!TextUtils.isEmpty(introInfo)) {
                        SharedPrefUtil.putPref(requestContext, "apply_pad_introduction_info", introInfo);
                    } else {
                        SharedPrefUtil.putPref(requestContext, "apply_pad_introduction_info", requestContext.getResources().getString(R.string.cloud_phone_introduction));
                    }
                    if (!TextUtils.isEmpty(resultCode)) {
                        SharedPrefUtil.putPref(requestContext, "apply_pad_result_code", resultCode);
                    }
                    // loginType is passed through so that addNormalPad can send the same type
                    // ("normal", "google" or "facebook").
                    showInputCodeDialog(loginType);
                }
                firstCheck = false;
            }
            @Override
            public void onErrorCode(JSONObject json) {
                super.onErrorCode(json);
                Log.d("AgentPayActivity", "checkAvailableEXPRIENCElPad: ContainErrorCode " + json.toString());
                if (!isResponseValid(this)) {
                    return;
                }

                // When handleSessionResult returns true, the login screen is launched and this
                // activity finishes without touching firstCheck.
                if (NetworkUtil.handleSessionResult(requestContext, json)) {
                    launchActivity(LoginActivity.newIntent(requestContext));
                    finish();
                } else {
                    String resultCode = json.getString("resultCode");
                    if(!firstCheck){
                        // After the probe, code "4" is recorded silently and any other code shows
                        // the server message.
                        if (!TextUtils.isEmpty(resultCode) && resultCode.equals("4")) {
                            SharedPrefUtil.putPref(requestContext, "apply_pad_result_code", resultCode);
                        } else {
                            ToastUtil.showToast(requestContext, json.getString("resultInfo"));
                        }
                    }else {
                        // During the probe, code "2" hides the free-try option; no toast is shown,
                        // because the user has not asked for anything yet.
                        if (!TextUtils.isEmpty(resultCode) && resultCode.equals("2")) {
                            freeTryTv.setVisibility(View.GONE);
                        }
                    }
                    firstCheck = false;
                }
            }
            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                if (BriviTor.verboseLog) {
                    Log.d("AgentPayActivity", "checkAvailableEXPRIENCElPad: onFailure " + message);
                }

                if (!isResponseValid(this)) {
                    return;
                }

                // firstCheck is left as it was, so if the startup probe fails the next free-try
                // submit is handled as the probe.
                ToastUtil.showToast(requestContext, requestContext.getResources().getString(R.string.connect_to_server_fail));
            }
        });
    }

    public void showInputCodeDialog(final String loginType){
        // The dialog is built once and reused. loginType is captured when it is first built, so
        // later calls keep that first value.
        if (inputCodeDialog == null) {
            inputCodeDialog = new BaseDialog(this, R.layout.dialog_input_code) {
                @Override
                public void bindViews(ViewHolder holder) {
                    emailEdit = (EditText) holder.findView(R.id.et_user_email);
                    codeEdit = (EditText) holder.findView(R.id.et_user_code);

                    // A saved email is filled in and made unfocusable; without one, the user must
                    // type it.
                    String savedEmail = SharedPrefUtil.getPref(getApplicationContext(), "user_email", "").toString();
                    if(TextUtils.isEmpty(savedEmail)){
                        emailEdit.setFocusable(true);
                    }else {
                        emailEdit.setText(savedEmail);
                        emailEdit.setFocusable(false);
                    }

                    submitDialogTv = (TextView) holder.findView(R.id.tv_dialog_submit);
                    submitDialogTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            email = emailEdit.getText().toString();
                            code = codeEdit.getText().toString();
                            if(TextUtils.isEmpty(email)){
                                ToastUtil.showToast(context, context.getResources().getString(R.string.enter_email));
                            }else if(TextUtils.isEmpty(code)){
                                ToastUtil.showToast(context, context.getResources().getString(R.string.enter_code));
                            }else{
                                // The board must report an ABI containing "armeabi". For example
                                // "armeabi-v7a" matches, while "x86" and "arm64-v8a" give -1 and
                                // open the not-experience dialog instead of binding.
                                String cpu = "CPU_ABI: " + Build.CPU_ABI;
                                int r1 = cpu.indexOf("armeabi");
                                if (r1 == -1) {
                                    String introInfo = getResources().getString(R.string.will_cpu_model_normal_pad); //cpu机型不正常的introInfo information
                                    showNotExperienceDialog(introInfo);
                                }else{
                                    addNormalPad(code,email,loginType);
                                    // Submit stays grey and unclickable until a callback in
                                    // addNormalPad restores it, which blocks duplicate bind
                                    // requests.
                                    submitDialogTv.setBackground(getResources().getDrawable(R.drawable.bg_button_gray_n));
                                    submitDialogTv.setClickable(false);
                                }
                            }
                        }
                    });

                    sendCodeTv = (TextView) holder.findView(R.id.tv_send);
                    sendCodeTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            email = emailEdit.getText().toString();
                            if(TextUtils.isEmpty(email)){
                                ToastUtil.showToast(context, context.getResources().getString(R.string.enter_email));
                            }else {
                                sendValidCode(email);
                                // The send button is disabled the same way and re-enabled by every
                                // outcome of sendValidCode.
                                sendCodeTv.setBackground(getResources().getDrawable(R.drawable.bg_button_gray_n));
                                sendCodeTv.setClickable(false);
                            }
                        }
                    });
                }
            };
        }
        inputCodeDialog.setBottomAnimation().matchWidth().matchHeight()
                .setDimAmount(0.5).show().setCanceledOnTouchOutside(false);
    }

    /**
     * 绑定普通用户体验云手机
     */
    private void addNormalPad(final String code,final String email,final String loginType) {
        // Sends the code, email, login type, local IP, hidden-file contents and permission value.
        // A FlaggedRequest carrying requestFlag is used here instead of a plain ApiRequest.
        String ip = FileUtil.getLocalIp(context);
        requestToken = TimeUtil.getCurrentTime();
        String permission = String.valueOf(TimeUtil.elapsedSeconds(requestToken,deviceToken));
        String contents = FileUtil.readFile(BriviTor.hiddenFilePath);
        ServerApi.getInstance().bindPad(context, code,email,loginType,"",contents,permission,ip,"addNormalPad",new FlaggedRequest(createTime, "apply experience pad", requestFlag) {
            @Override
            public void onSuccess(JSONObject json) {
                super.onSuccess(json);
                // Restores the button before dismissing the dialog and finishing, so a reused
                // dialog would not open with it still disabled.
                submitDialogTv.setBackground(getResources().getDrawable(R.drawable.bg_button_red));
                submitDialogTv.setClickable(true);
                ToastUtil.showToast(requestContext, json.getString("resultInfo"));
                BriviTor.needRefreshPadList = true;
                BriviTor.needRefreshMessageList = true;
                if (inputCodeDialog != null) {
                    inputCodeDialog.dismissDialog();
                }
                AgentPayActivity.this.setResult(RESULT_OK);
                AgentPayActivity.this.finish();
            }
            @Override
            public void onErrorCode(JSONObject json) {
                super.onErrorCode(json);
                // If isResponseValid rejects the request, the method returns before the button is
                // re-enabled.
                if (!isResponseValid(this)) {
                    return;
                }
                // A session result sends the user to login; any other error shows the message and
                // makes submit tappable again.
                if (NetworkUtil.handleSessionResult(requestContext, json)) {
                    launchActivity(LoginActivity.newIntent(requestContext));
                    finish();
                } else {
                    ToastUtil.showToast(requestContext, json.getString("resultInfo"));
                    submitDialogTv.setBackground(getResources().getDrawable(R.drawable.bg_button_red));
                    submitDialogTv.setClickable(true);
                }
            }
            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                ToastUtil.showToast(requestContext, requestContext.getResources().getString(R.string.connect_to_server_fail));
                submitDialogTv.setBackground(getResources().getDrawable(R.drawable.bg_button_red));
                submitDialogTv.setClickable(true);
            }
        });
    }

    /**
     * 免费体验云手机应该登陆状态下验证码
     */
    private void sendValidCode(String email){
        // Sends the verification email with the same IP, hidden-file and permission fields that
        // addNormalPad uses.
        NetworkUtil.getWifiMacAddress(context);
        String ip = FileUtil.getLocalIp(context);
        requestToken = TimeUtil.getCurrentTime();
        String permission = String.valueOf(TimeUtil.elapsedSeconds(requestToken,deviceToken));
        String contents = FileUtil.readFile(BriviTor.hiddenFilePath);
        ServerApi.getInstance().sendBindPadValidCode(context, email,"",contents,permission,ip,new ApiRequest(createTime, "sendBindPadValidCode") {
            @Override
            public void onSuccess(JSONObject json) {
                super.onSuccess(json);
                String padIntroduction = "";
                padIntroduction = json.getString("introductionInfo");
                if(TextUtils.isEmpty(padIntroduction))
                    padIntroduction = requestContext.getResources().getString(R.string.introductionInfo);
                // Each of the three outcomes ends by restoring the red background and clickability
                // of sendCodeTv.
                ToastUtil.showToast(requestContext, json.getString("resultInfo"));
                sendCodeTv.setBackground(getResources().getDrawable(R.drawable.bg_button_red));
                sendCodeTv.setClickable(true);
            }

            @Override
            public void onErrorCode(JSONObject json) {
                super.onErrorCode(json);
                ToastUtil.showToast(requestContext, json.getString("resultInfo"));
                sendCodeTv.setBackground(getResources().getDrawable(R.drawable.bg_button_red));
                sendCodeTv.setClickable(true);
            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                ToastUtil.showToast(requestContext, requestContext.getResources().getString(R.string.connect_to_server_fail));
                sendCodeTv.setBackground(getResources().getDrawable(R.drawable.bg_button_red));
                sendCodeTv.setClickable(true);
            }
        });
    }

    private void showNotExperienceDialog(final String introductionInfo) {
        // Built at most once, and never while finishing. The content text is the argument captured
        // when it is first built, so later calls show the first message again.
        if (!isFinishing() && notExperienceDialog == null) {
            notExperienceDialog = new BaseDialog(context, R.layout.dialog_not_experience) {
                @Override
                public void bindViews(ViewHolder holder) {
                    holder.setText(R.id.tv_dialog_title, "Oops...");

                    // An empty message keeps whatever text the layout defines for
                    // tv_dialog_content.
                    if (!TextUtils.isEmpty(introductionInfo)) {
                        holder.setText(R.id.tv_dialog_content, introductionInfo);
                    }

                    holder.setText(R.id.tv_dialog_cancel, "OK");
                    holder.setOnClickListener(R.id.tv_dialog_cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(notExperienceDialog != null)
                                notExperienceDialog.dismissDialog();
                        }
                    });
                }
            };
        }
        // Still null only when the activity was already finishing at the first call, in which case
        // nothing is shown.
        if (notExperienceDialog != null) {
            notExperienceDialog.setBottomAnimation().matchWidth().matchHeight()
                    .setDimAmount(0.5).show().setCanceledOnTouchOutside(false);
        }
    }


    /**
     * activationType is "0" with an empty padCode for buying, or "1" with the pad to recharge.
     * verification is the captcha text, which may be empty.
     */
    public void redeemExchangeCode(String code, String activationType, String padCode, final String verification) {
        ServerApi.getInstance().checkActivationCode(this, code, activationType, padCode, verification, new ApiRequest(createTime) {
            @Override
            public void onSuccess(JSONObject json) {
                super.onSuccess(json);
                // Only getResultInfo of the bean is used, for the toast; the refresh flags,
                // RESULT_OK and finish follow as in the other success paths.
                ExchangeBean exchange = gson.fromJson(json.toString(), ExchangeBean.class);
                ToastUtil.showToast(AgentPayActivity.this, exchange.getResultInfo());
                BriviTor.needRefreshPadList = true;
                BriviTor.needRefreshMessageList = true;
                if (exchangeDialog != null) {
                    exchangeDialog.dismissDialog();
                }
                exchangeSubmitTv.setBackground(getResources().getDrawable(R.drawable.bg_button_red));
                exchangeSubmitTv.setClickable(true);
                AgentPayActivity.this.setResult(RESULT_OK);
                AgentPayActivity.this.finish();
            }
            @Override
            public void onErrorCode(JSONObject json) {
                super.onErrorCode(json);
                if (!isResponseValid(this)) {
                    return;
                }

                if (NetworkUtil.handleSessionResult(AgentPayActivity.this, json)) {
                    launchActivity(LoginActivity.newIntent(AgentPayActivity.this));
                    finish();
                } else {
                    ToastUtil.showToast(AgentPayActivity.this, json.getString("resultInfo"));
                    // The count drives message 3 below. Going from 2 to 3 reveals the captcha row;
                    // any later increase leaves the row as it is.
                    failCount++;
                    // Submit was disabled by message 1 before the request; after an error it
                    // becomes tappable again only 5000 ms later, which spaces out retries.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exchangeSubmitTv.setBackground(getResources().getDrawable(R.drawable.bg_button_red));
                            exchangeSubmitTv.setClickable(true);
                        }
                    },5000);
                    // Runs on the handler's thread, after the toast, and shows verifyLayout only
                    // if failCount is now exactly 3.
                    handler.sendEmptyMessage(3);
                }
            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                // A transport failure does not count as a failed attempt and re-enables submit at
                // once.
                ToastUtil.showToast(AgentPayActivity.this, message);
                exchangeSubmitTv.setBackground(getResources().getDrawable(R.drawable.bg_button_red));
                exchangeSubmitTv.setClickable(true);
            }
        });
    }

    public  void showExchangeDialog(final boolean showVerify){
        // Views are looked up once inside bindViews and kept in fields, which the handler and the
        // redeem callbacks use later.
        if (exchangeDialog == null) {
            exchangeDialog = new BaseDialog(this, R.layout.dialog_exchange_code) {
                @Override
                public void bindViews(ViewHolder holder) {
                     closeImv = (ImageView) holder.findView(R.id.close_imv);
                    holder.setOnClickListener(R.id.close_imv, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exchangeDialog.dismissDialog();
                        }
                    });

                    codeImage = (ImageView) holder.findView(R.id.imv_code);
                    codeOneInput = (InputView) holder.findView(R.id.tv_code_one);
                    codeTwoInput = (InputView) holder.findView(R.id.tv_code_two);
                    codeThreeInput = (InputView) holder.findView(R.id.tv_code_three);


                    bindCodeInputs(holder);
                    codeEt = (TextView) holder.findView(R.id.code_et);

                    holder.setOnClickListener(R.id.refresh_code_tv, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A new millisecond signature gives Glide a different cache key, so
                            // the captcha image is downloaded again instead of being reused.
                            String cacheKey = String.valueOf(System.currentTimeMillis());
                            // The host comes from ConfigPrefs "hostUrl", falling back to
                            // ServerConfig.mainUrl.
                            Glide.with(getApplicationContext()).load(
                                    ConfigPrefs.getString(getApplicationContext(), "hostUrl", ServerConfig.mainUrl) +
                                    "/osfingerauth/images/getActivationImage.html?client=android")
                                    .signature(new com.bumptech.glide.signature.StringSignature(cacheKey)).placeholder(R.drawable.hyperspace_start)
                                    .crossFade().into(codeImage);
                        }
                    });
                    holder.setOnClickListener(R.id.cancel_tv, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exchangeDialog.dismissDialog();
                        }
                    });

                    exchangeSubmitTv = (TextView) holder.findView(R.id.submit_tv);
                    holder.setOnClickListener(R.id.submit_tv, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // exchangeCode stays null until a box has changed, so tapping submit
                            // on a blank form does nothing.
                            if (exchangeCode != null) {
                                inputCode = codeEt.getText().toString().trim();
                                // All 12 characters are required, for example "AB12CD34EF56" from
                                // three 4-character boxes; any other length shows the
                                // incomplete-code toast.
                                if(exchangeCode.length() == 12){
                                    // When failCount is exactly 3, both code and captcha must be
                                    // non-empty, so 3 with an empty captcha gives the "complete
                                    // the info" toast. At any other count only the code is
                                    // checked.
                                    if ((!TextUtils.isEmpty(exchangeCode) && !TextUtils.isEmpty(inputCode) && failCount == 3) ||
                                            (failCount != 3 && !TextUtils.isEmpty(exchangeCode))) {
                                        // Message 1 greys out submit before the request starts,
                                        // preventing double submission.
                                        handler.sendEmptyMessage(1);
                                        // The request is sent only when payKind and padCode agree:
                                        // buy with no pad, or recharge with a pad.
                                        if (payKind == PayKind.KIND_BUY && padCode == null) {
                                            redeemExchangeCode(exchangeCode, "0", "", inputCode);
                                        } else if (payKind == PayKind.KIND_RECHANGE && padCode != null) {
                                            redeemExchangeCode(exchangeCode, "1", padCode, inputCode);
                                        }
                                    } else {
                                        ToastUtil.showToast(AgentPayActivity.this, "請補全信息");
                                    }
                                }else {
                                    ToastUtil.showToast(AgentPayActivity.this, "請輸入完整的兌換碼");
                                }
                            }
                        }
                    });
                    verifyLayout = (LinearLayout) holder.findView(R.id.layout_verify);

                }
            };
        }
        // verifyLayout comes from bindViews; it is shown when checkExchangeStatus reported three
        // or more failures.
        if (showVerify) {
            verifyLayout.setVisibility(View.VISIBLE);
        } else {
            verifyLayout.setVisibility(View.GONE);
        }
        // Reset on every showing, along with the captcha text, so a reopened dialog starts with a
        // clean attempt count and an empty captcha.
        failCount = 0;
        codeEt.setText("");
        exchangeDialog.setBottomAnimation().matchWidth().matchHeight().setDimAmount(0.5).show().setCanceledOnTouchOutside(false);
        // Fetches a fresh captcha each time the dialog is shown, bypassing Glide's cache as the
        // refresh button does.
        String cacheKey = String.valueOf(System.currentTimeMillis());
        Glide.with(getApplicationContext()).load(
                ConfigPrefs.getString(getApplicationContext(), "hostUrl", ServerConfig.mainUrl) +
                "/osfingerauth/images/getActivationImage.html?client=android").signature(new com.bumptech.glide.signature.StringSignature(cacheKey)).placeholder(R.drawable.hyperspace_start).crossFade().into(codeImage);
    }

    /**
     * Routes all three boxes to onCodeChanged on this activity.
     */
    public  void bindCodeInputs(ViewHolder holder){
        codeOneInput.setListener(this);
        codeTwoInput.setListener(this);
        codeThreeInput.setListener(this);
    }


    @Override
    public  void onCodeChanged(EditText editView, String content) {
        Log.i("info","code:"+content);
        // Each box is matched by view id. Its text is uppercased, and a full 4-character entry
        // moves focus to the next box. The third box only stores its part.
        switch (editView.getId()) {
            case R.id.tv_code_one:
                codePart1 = content.toUpperCase();
                if(codePart1.length() == 4){
                    if(codeTwoInput!= null){
                        codeTwoInput.requestFocus();
                    }
                }
                break;
            case R.id.tv_code_two:
                codePart2 = content.toUpperCase();
                if(codePart2.length() == 4){
                    if(codeThreeInput!= null)
                        codeThreeInput.requestFocus();
                }
                break;
            case R.id.tv_code_three:
                codePart3 = content.toUpperCase();
                break;
            default:
                break;
        }
        // Rebuilt after every change, so with parts "AB12", "CD34" and "ef5" the code is
        // "AB12CD34EF5" (11 characters) and is rejected by the length check.
        exchangeCode = codePart1 + codePart2 + codePart3;
    }

    public  void checkExchangeStatus(){
        // The server's fail count decides whether the captcha row starts visible. For example, 3
        // or more opens the dialog with the row shown.
        ServerApi.getInstance().countFailTime(this, new ApiRequest(createTime) {
            @Override
            public void onSuccess(JSONObject json) {
                super.onSuccess(json);
                try {
                    // If resultInfo cannot be read as an integer, the exception is ignored and the
                    // previous failCount is used.
                    failCount = json.getInteger("resultInfo");
                }catch (Exception e){

                }
                 showExchangeDialog(failCount >= 3);
            }

            @Override
            public void onErrorCode(JSONObject json) {
                // Error codes and failures are only passed to the base handler, so the exchange
                // dialog is not opened.
                super.onErrorCode(json);
            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
            }
        });
    }

    /**
     * KIND_FREE claims a trial pad; KIND_BUY and KIND_RECHANGE redeem an exchange code for a new
     * pad or for padCode.
     */
    public enum PayKind {
        KIND_FREE,
        KIND_BUY,
        KIND_RECHANGE
    }
    /**
     * The base handler keeps only a weak reference to the activity, and its handleMessage adds
     * nothing to the default.
     */
    private  static  class ActivityHandler extends Handler{

        private WeakReference<Activity> activityRef;

        public ActivityHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

        }
    }

    /**
     * What 1 greys out and disables the exchange submit. What 3 reveals the captcha row once
     * failCount is exactly 3. Any other message is ignored.
     */
    private ActivityHandler handler = new ActivityHandler(this){
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what){
                case 1:
                    exchangeSubmitTv.setBackground(getResources().getDrawable(R.drawable.bg_button_gray_n));
                    exchangeSubmitTv.setClickable(false);
                    break;
                case 3:
                    if(failCount == 3){
                        verifyLayout.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

}
