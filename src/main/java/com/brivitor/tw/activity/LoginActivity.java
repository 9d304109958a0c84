/*
 * Runs the login screen and its three sign-in routes. The email route checks that the address
 * exists, fetches a sign key and sends a salted MD5 of the password. One-tap relogin replays the
 * credentials stored in preferences. Google and Facebook sign-in send DES-encrypted profile or
 * token data to thirdLogin. The tag on nextButton decides which step a click runs, and only the
 * show*View methods rewrite it. Every successful login writes session data to preferences, adopts
 * a server-supplied uuid and opens MainActivity after 100 ms. Creation also indexes installed apps
 * and .apk files on external storage into an UploadApkDao store.
 */
package com.brivitor.tw.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.gc.new_brivitor.NewPlayer;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.brivitor.tw.R;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.api.ServerConfig;
import com.brivitor.tw.api.ResponseParser;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.http.FlaggedRequest;
import com.brivitor.tw.bean.User;
import com.brivitor.tw.bean.download.ThreadOperator;
import com.brivitor.tw.bean.download.UploadApk;
import com.brivitor.tw.bean.download.UploadApkDao;
import com.brivitor.tw.statistics.StatisticsReporter;
import com.brivitor.tw.util.AppCleaner;
import com.brivitor.tw.util.DesUtil;
import com.brivitor.tw.util.FileUtil;
import com.brivitor.tw.util.Md5Util;
import com.brivitor.tw.util.NetworkUtil;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.util.TextUtil;
import com.brivitor.tw.util.ThrottleUtils;
import com.brivitor.tw.util.TimeUtil;
import com.brivitor.tw.util.ToastUtil;
import com.brivitor.tw.utils.ConfigPrefs;
import com.brivitor.tw.widget.loadinganimation.AVLoadingIndicatorView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LoginActivity extends BaseActivity implements
        View.OnClickListener, FacebookCallback,
        GraphRequest.GraphJSONObjectCallback {
    /**
     * Both fields hold the preference values in xorTransform form. Callers decode them with
     * xorTransform before showing or sending them. onActivityResult replaces them with freshly
     * encoded values after registration.
     */
    private String savedUsername;
    private String savedPassword;
    /**
     * Static and never assigned here, so it stays 0 unless code elsewhere sets it.
     * onActivityResult compares the result code, not the request code, against it.
     */
    private static int emailRequestCode;
    private TextView termsView, policyView;
    private String loginStage;
    private boolean emailVerified = false;
    private ProgressBar progressBar;
    private String email;
    private String password;
    private CallbackManager callbackManager;
    private AccessToken accessToken;
    /**
     * Mirrors the nextButton tag, which is one of "Continue", "Log in" or "Login". onClick reloads
     * it from the tag before dispatching, so the tag is the real state.
     */
    private String nextButtonMode = "Continue";
    /**
     * Drives progressRunnable. hideProgress removes its callbacks from this handler.
     */
    private Handler uiHandler = new Handler();
    private String leaveTime;
    private String reloginTime;
    private int retryCount = 0;
    private String enterTime;
    /**
     * Read from the "uuid_code" preference in onCreate and sent with Google and password logins.
     * reportLogin may overwrite it with the contents of BriviTor.hiddenFilePath or with a random
     * UUID.
     */
    private String deviceUuid;
    /**
     * True on the email/password route and false after the "other login" link is tapped.
     * handleBackPress uses it to decide where back leads.
     */
    private boolean isAccountMode = true;
    /**
     * Set as soon as an email check is sent. It makes the next back press return to the account
     * view instead of starting the exit sequence.
     */
    private boolean wasPasswordStep = false;
    /**
     * Delays the switch to MainActivity by 100 ms. onDestroy nulls it, so login replies that
     * arrive later skip the navigation.
     */
    private Handler delayHandler = new Handler();
    /**
     * apkInfoStore, cachedApkInfos and apkPaths are written only inside the ThreadOperator task
     * that scanApps starts.
     */
    private UploadApkDao apkInfoStore;
    private List<UploadApk> cachedApkInfos;
    private List<String> apkPaths;
    private PackageManager packageManager;
    /**
     * Built in bindViews with email scope. onClick signs it out before each sign-in attempt.
     */
    private GoogleSignInClient googleSignInClient;

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, LoginActivity.class);
    }

    /**
     * uuid is read first because requestStoragePermission can go straight to setupStorage, which
     * writes deviceUuid. initFacebook must run before any click so callbackManager exists for
     * onActivityResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        deviceUuid = SharedPrefUtil.getPref(context, "uuid_code", "").toString();
        requestStoragePermission();
        initFacebook();
        bindViews();
    }

    /**
     * Initialises the Facebook SDK and creates callbackManager. loginWithFacebook registers this
     * activity with callbackManager, and onActivityResult feeds it.
     */
    private void initFacebook() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        //SDK初始化
        AppEventsLogger.activateApp(this);
        callbackManager = CallbackManager.Factory.create();
    }

    private TextView titleText;
    private TextView loggedInAsText;
    private EditText usernameInput;
    private EditText passwordInput;
    private TextView nextButton;
    private TextView forgotPasswordView;
    private RelativeLayout googleButton;
    private RelativeLayout facebookButton;
    private LinearLayout termsLayout;
    private TextView otherLoginView;
    private RelativeLayout loadingLayout;
    private AVLoadingIndicatorView loadingIndicator;
    private TextView loadingText;
    private TextView firstLineText;
    private TextView secondLineText;

    /**
     * Binds the views, loads the stored credentials, wires clicks and then picks the first screen.
     * Google sign-in is set up and the app scan started last.
     */
    private void bindViews() {
        titleText = findViewById(R.id.tv_login_icon_m);
        loggedInAsText = findViewById(R.id.username_y);
        googleButton = findViewById(R.id.rl_google_button);
        facebookButton = findViewById(R.id.rl_facebook_button);
        termsLayout = findViewById(R.id.ll_trems);
        firstLineText = findViewById(R.id.tv_line);
        termsView = findViewById(R.id.tv_terms);
        policyView = findViewById(R.id.tv_policy);
        secondLineText = findViewById(R.id.tv_line_p);
        usernameInput = findViewById(R.id.username_m);
        passwordInput = findViewById(R.id.password_m);
        nextButton = findViewById(R.id.btn_next);
        // The starting tag is "Continue", so the first tap on the button runs the email check.
        nextButton.setTag(nextButtonMode);
        forgotPasswordView = findViewById(R.id.forgetpassword_m);
        otherLoginView = findViewById(R.id.login_other_y);
        loadingLayout = findViewById(R.id.loading);
        progressBar = findViewById(R.id.progressbar);
        loadingIndicator = findViewById(R.id.icon_view);
        loadingText = findViewById(R.id.load_tv);

        // 重置字体
        passwordInput.setTypeface(Typeface.DEFAULT);

        // 重置加载进度
        progressBar.setProgress(0);

        // Stored values stay in their xorTransform form here and are decoded only when they are
        // shown or sent.
        savedUsername = (String) SharedPrefUtil.getPref(context, "username", "");
        savedPassword = (String) SharedPrefUtil.getPref(context, "password", "");

        nextButton.setOnClickListener(this);
        forgotPasswordView.setOnClickListener(this);
        otherLoginView.setOnClickListener(this);
        googleButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        termsView.setOnClickListener(this);
        policyView.setOnClickListener(this);

        String byLogin = SharedPrefUtil.getPref(context, "byLogin", "").toString();

        // No decodable saved username shows the email view. Otherwise the "log in as" label is
        // filled, and a "byLogin" of "normal" opens the relogin view. Any other non-empty value
        // opens the account view, and an empty value leaves the views as the layout set them.
        if (TextUtils.isEmpty(TextUtil.xorTransform(savedUsername))) {
            showAccountView();
            isAccountMode = true;
        } else {
            loggedInAsText.setText(context.getResources().getString(R.string.log_in_as) + " " + TextUtil.xorTransform(savedUsername));
            if (!TextUtils.isEmpty(byLogin)) {
                if (byLogin.equals("normal")) {
                    showReloginView();
                } else {
                    showAccountView();
                }
            }
            isAccountMode = true;
        }

        usernameInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        // DEFAULT_SIGN_IN plus requestEmail lets loginWithGoogle read getEmail. Without that email
        // loginWithGoogle sends nothing.
        googleSignInClient = GoogleSignIn.getClient(this, signInOptions);
        // 扫描已经安装的应用和存储中的安装包
        scanApps();
    }

    /**
     * The screen view is sent only when the inherited tracker exists. The app's signing key hash
     * is logged on every resume.
     */
    protected void onResume() {
        super.onResume();
        if (tracker != null) {
            tracker.setScreenName("Page:Login");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        Log.i("info", logKeyHashes());
    }

    /**
     * Hashes the first signing certificate with SHA-1 (the "SHA" digest) and Base64-encodes the
     * result, which includes a trailing newline under Base64.DEFAULT. Returns "" when the package
     * lookup fails, SHA is unavailable or there are no signatures.
     */
    public String logKeyHashes() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (0 < signatures.length) {
                Signature signature = signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("KeyHash:", "KeyHash:" + keyHash);
                Log.d("KeyHash:", "KeyHash:" + keyHash);
                return keyHash;
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
        return "";
    }

    /**
     * Dispatches all clicks. The next button branches on its own tag, not on the field.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_terms:
                // Both links require 1000 ms since the last throttled action, so a quick double
                // tap opens only one WebActivity.
                if (ThrottleUtils.isIntervalElapsed(1000)) {
                    String url = "http://www.cloudphone.example/help/Global_Terms_Conditions.html";
                    openWebPage(url, "terms");
                }
                break;
            case R.id.tv_policy:
                if (ThrottleUtils.isIntervalElapsed(1000)) {
                    String url2 = "http://www.cloudphone.example/help/Privacy%20Policy.html";
                    openWebPage(url2, "policy");
                }
                break;
            case R.id.btn_next:
                // The tag is set only by bindViews and the show*View methods, so it always names
                // the screen that is currently shown.
                nextButtonMode = nextButton.getTag().toString();
                if (!TextUtils.isEmpty(nextButtonMode)) {
                    // An empty email field only shows a toast. Otherwise the trimmed text goes to
                    // the server, and wasPasswordStep is set before the reply arrives.
                    if (nextButtonMode.equals("Continue")) {
                        if (TextUtils.isEmpty(usernameInput.getText().toString())) {
                            ToastUtil.showToast(context, context.getResources().getString(R.string.enter_email));
                        } else {
                            checkEmailExists(usernameInput.getText().toString().trim());
                            wasPasswordStep = true;
                        }
                    } else {
                        if (nextButtonMode.equals("Log in")) {
                            // 登录
                            retryCount = 0;
                            // Both fields are trimmed before sending. Empty values are left as
                            // they are, and loginWithPassword rejects them with a toast.
                            lastLoginClickTime = System.currentTimeMillis();
                            email = usernameInput.getText().toString();
                            password = passwordInput.getText().toString();
                            if (!TextUtils.isEmpty(email)) {
                                email = email.trim();
                            }
                            if (!TextUtils.isEmpty(password)) {
                                password = password.trim();
                            }
                            loginWithPassword(email, password);
                        } else {
                            // Relogin decodes the stored credentials and resends them. It does
                            // nothing at all if either one is empty.
                            if (nextButtonMode.equals("Login")) {
                                // 重新登录
                                reloginTime = TimeUtil.getCurrentTime();
                                String username = TextUtil.xorTransform(savedUsername);
                                String password = TextUtil.xorTransform(savedPassword);
                                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                                    loginWithPassword(username, password);
                                }
                            }
                        }
                    }
                }
                break;
            case R.id.rl_google_button:
                // Signing out first clears the cached Google account, so the sign-in intent offers
                // account choice again. Request code 10088 is matched in onActivityResult.
                googleSignInStarted = true;
                googleSignInClient.signOut();
                Intent intent = googleSignInClient.getSignInIntent();
                startActivityForResult(intent, 10088);
                break;

            case R.id.rl_facebook_button:
                loginWithFacebook();
                break;
            case R.id.forgetpassword_m:
                launchActivity(ForgetPasswordActivity.createIntent(context));
                break;
            // Shows the email view while leaving the remembered account. isAccountMode false makes
            // back return to the relogin view.
            case R.id.login_other_y:
                showAccountView();
                isAccountMode = false;
                break;
        }
    }

    /**
     * Logging out first drops any cached Facebook session so a new login is always run. The
     * callback is registered after the login starts. That still works because the result arrives
     * later through callbackManager in onActivityResult.
     */
    private void loginWithFacebook() {
        List<String> permissionNeeds = new ArrayList<>();
        permissionNeeds.add("public_profile");
        LoginManager manager = LoginManager.getInstance();
        manager.logOut();
        // 登出
        manager.logInWithReadPermissions(this, permissionNeeds);
        // 登录这里可能会获取头像信息，所以加上权限
        manager.registerCallback(callbackManager, this);
        // 注册登录回调
    }

    /**
     * WebActivity reads the page from the "mConsultUrl" extra and its title from "webTitle".
     */
    private void openWebPage(String url, String title) {
        Intent intent = new Intent(LoginActivity.this, WebActivity.class);
        Bundle b = new Bundle();
        b.putString("mConsultUrl", url);
        b.putString("webTitle", title);
        intent.putExtras(b);
        startActivity(intent);
    }

    boolean googleSignInStarted = false;

    /**
     * Every result is passed to callbackManager first so the Facebook login can finish. Request
     * 10088 carries the Google result. Request 1 with RESULT_OK is RegisterActivity returning new
     * credentials.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (resultCode == emailRequestCode) {
            reportLogin("login_activity_email", "no", "1");
        }
        // 处理返回的google数据
        if (requestCode == 10088) {
            Task<GoogleSignInAccount> googleSignInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
            Log.d("handleSignInResult", "signInResult2:" + "返回：" + "task=" + googleSignInAccountTask);
            handleGoogleSignInResult(googleSignInAccountTask);
        }

        // After registration the screen returns to the relogin view. The returned username and
        // password are kept only in the encoded fields, not in preferences, until a login
        // succeeds.
        if (1 == requestCode && Activity.RESULT_OK == resultCode) {
            emailVerified = false;
            loginStage = "frist";
            resetLoginState();

            if (null != data) {
                String username = data.getStringExtra("username");
                String password = data.getStringExtra("password");
                // Returns without changing anything if either extra is missing.
                if (null == username | null == password) return;
                loggedInAsText.setText(context.getResources().getString(R.string.log_in_as) + "\t" + username);
                savedUsername = TextUtil.xorTransform(username);
                savedPassword = TextUtil.xorTransform(password);
            }
        }
    }

    // 获取google信息
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        // getResult throws ApiException when sign-in failed. On success the progress animation
        // starts, and the server call follows 500 ms later.
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.i("google登陆:", account.getAccount().toString());
            uiHandler.post(progressRunnable);
            // If the host that last logged in differs from the current main URL, polling is turned
            // off. The thirdLogin success handler then saves the new host.
            String mainUrl = ConfigPrefs.getString(context, "hostUrl", "");
            if (!mainUrl.equals(ServerConfig.mainUrl)) {
                ServerConfig.setPollEnabled(false);
            }
            // No posted login happens after onDestroy, because that nulls messageHandler.
            if (messageHandler != null) {
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loginWithGoogle(account);
                    }
                }, 500);
            }
        } catch (ApiException e) {
            // Status 12501 gets the cancellation toast. Every other status code gets the generic
            // error toast.
            if (TextUtils.isEmpty(String.valueOf(e.getStatusCode())) || e.getStatusCode() != 12501) {
                ToastUtil.showToast(context, context.getResources().getString(R.string.login_error));
            } else {
                ToastUtil.showToast(context, context.getResources().getString(R.string.login_cancel));
            }
            Log.d("handleSignInResult", "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Packs the Google profile into a small JSON text and DES-encrypts it with the current time.
     * The call is signed with an MD5 of the ciphertext plus a fixed suffix. It sends the data only
     * when an email and both encrypted strings are present.
     */
    private void loginWithGoogle(GoogleSignInAccount account) {
        String name = account.getDisplayName();
        String accountEmail = account.getEmail();
        String id = account.getId();
        String photoUrl = String.valueOf(account.getPhotoUrl());
        String idToken = account.getIdToken();
        // Only the name goes through JSON.toJSONString, which adds the quotes and escapes. id,
        // email and photo URL are placed inside literal quotes as they are.
        String googleJson = "{\"id\":\"" + id + "\",\"name\":" + JSON.toJSONString(String.valueOf(name)) +
                ",\"email\":\"" + accountEmail + "\",\"picture\":\"" + photoUrl + "\"}";
        long timeStamp = System.currentTimeMillis();
        // The same timestamp is sent as "timeStamp" so the server can rebuild the DES key.
        String params = DesUtil.desEncrypt(googleJson, timeStamp);
        String encryptParams = Md5Util.md5(params + "SIGN_SALT_PLACEHOLDER");
        if (!TextUtils.isEmpty(accountEmail) && !TextUtils.isEmpty(params) && !TextUtils.isEmpty(encryptParams)
                && !TextUtils.isEmpty(String.valueOf(timeStamp))) {
            Map<String, String> thirdData = new HashMap<>();
            thirdData.put("encryptParams", encryptParams);
            thirdData.put("timeStamp", String.valueOf(timeStamp));
            thirdData.put("params", params);
            thirdData.put("loginType", "google");
            thirdData.put("uuid", deviceUuid);
            uiHandler.post(progressRunnable);
            ServerApi.getInstance().thirdLogin(context, thirdData, new ApiRequest(createTime, "loginByThrid") {
                @Override
                public void onSuccess(JSONObject responseMap) {
                    // "byLogin" and "hostUrl" are stored before the validity check, so they change
                    // even when isResponseValid then rejects the response.
                    super.onSuccess(responseMap);
                    SharedPrefUtil.putPref(context, "byLogin", "google");
                    ConfigPrefs.setString(context, "hostUrl", ServerConfig.mainUrl);
                    if (isResponseValid(this)) {
                        String username = responseMap.getJSONObject("resultInfo").getString("userName");
                        String imageUrl = responseMap.getJSONObject("resultInfo").getString("imageUrl");
                        String isFirstLogin = responseMap.getJSONObject("resultInfo").getString("isFirstLogin");
                        String sessionKey = responseMap.getJSONObject("resultInfo").getString("session");
                        String userEmail = responseMap.getJSONObject("resultInfo").getString("userEmail");
                        // Integer.parseInt throws NumberFormatException if userId is not a decimal
                        // string, and the rest of the handler is then skipped.
                        int userId = Integer.parseInt(responseMap.getJSONObject("resultInfo").getString("userId"));
                        String uuid = responseMap.getJSONObject("resultInfo").getString("uuid");
                        String encryptedParams = responseMap.getJSONObject("resultInfo").getString("params");
                        Long replyTimeStamp = Long.valueOf(responseMap.getJSONObject("resultInfo").getString("timeStamp"));
                        BriviTor.userName = username;
                        BriviTor.avatarUrl = imageUrl;
                        String md5 = null;
                        try {
                            // The server returns its own DES-encrypted params keyed by its
                            // timeStamp. If decryption or parsing fails, md5 stays null and the
                            // stored password is left unchanged.
                            JSONObject decryptedParams = JSON.parseObject(DesUtil.desDecrypt(encryptedParams, replyTimeStamp));
                            md5 = decryptedParams.getString(("userPwdMd5"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The raw email goes to "user_email" and the xorTransform form later goes
                        // to "username". An empty email stores "" and leaves "username" unchanged.
                        String encodedEmail = null;
                        if (!TextUtils.isEmpty(userEmail)) {
                            SharedPrefUtil.putPref("user_email", userEmail);
                            encodedEmail = TextUtil.xorTransform(userEmail);
                        } else {
                            SharedPrefUtil.putPref("user_email", "");
                        }
                        NewPlayer.updateLoginData(userId, userEmail, sessionKey);
                        // A server uuid that differs from the local one replaces the contents of
                        // BriviTor.hiddenFilePath and the "uuid_code" preference. The deviceUuid
                        // field itself is not updated here.
                        if (!TextUtils.isEmpty(uuid) && !uuid.equals(deviceUuid)) {
                            FileUtil.clearFile(BriviTor.hiddenFilePath);
                            FileUtil.appendToFile(uuid, BriviTor.hiddenFilePath);
                            SharedPrefUtil.putPref(context, "uuid_code", uuid);
                        }
                        // A missing flag is stored as "0" and BriviTor.firstLogin is left alone.
                        // Otherwise the value is parsed into it, and a non-numeric value would
                        // throw.
                        if (TextUtils.isEmpty(isFirstLogin)) {
                            isFirstLogin = "0";
                        } else {
                            BriviTor.firstLogin = Integer.parseInt(isFirstLogin);
                        }
                        SharedPrefUtil.putPref(context, "isFirstLogin", isFirstLogin);
                        // On a first login the three event-sent flags are reset so those analytics
                        // events can fire again for the new account.
                        if ("1".equals(isFirstLogin)) {
                            // 如果首登，则将谷歌埋点上报标识置为false
                            SharedPrefUtil.putPref(context, "addPadIsSendedEvent", false);
                            SharedPrefUtil.putPref(context, "PlayIsSendedEvent", false);
                            SharedPrefUtil.putPref(context, "PlaySuccessIsSendedEvent", false);
                        }
                        if (!TextUtils.isEmpty(encodedEmail)) {
                            SharedPrefUtil.putPref(context, "username", encodedEmail);
                        }
                        if (!TextUtils.isEmpty(md5)) {
                            SharedPrefUtil.putPref(context, "password", md5);
                        }
                        SharedPrefUtil.putPref(context, "userId", userId);
                        if (!TextUtils.isEmpty(imageUrl)) {
                            BriviTor.avatarUrl = imageUrl;
                        } else {
                            BriviTor.avatarUrl = null;
                        }
                        if (!TextUtils.isEmpty(username)) {
                            BriviTor.userName = username;
                        }
                        SharedPrefUtil.putPref(context, "session_id", sessionKey);
                        // The key is built from the userId just saved. For userId 42 it becomes
                        // "42firstResume".
                        ConfigPrefs.setBoolean(context, SharedPrefUtil.getPref(context, "userId", 0).toString()
                                + "firstResume", true);
                        BriviTor.appInstance.padControl = null;
                        lastLoginTime = System.currentTimeMillis();
                        // A 100 ms delay lets the toasts and views settle before MainActivity
                        // opens and this activity finishes.
                        if (delayHandler != null) {
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    launchActivity(MainActivity.createIntent(context));
                                    finish();
                                }
                            }, 100);
                        }
                    }
                }

                // A server error stops the progress animation and shows the server's resultInfo
                // text. "byLogin" is not changed.
                @Override
                public void onErrorCode(JSONObject errorResponse) {
                    super.onErrorCode(errorResponse);
                    hideProgress();
                    ToastUtil.showToast(context, errorResponse.getString("resultInfo"));
                }

                // A network failure stops the animation and shows the generic connection error.
                @Override
                public void onFailure(String failureMsg) {
                    super.onFailure(failureMsg);
                    hideProgress();
                    ToastUtil.showToast(context, context.getResources().getString(R.string.connect_to_server_fail));
                }
            });
        }
    }

    /**
     * enterTime marks page entry for reportLogin durations. The permission check repeats on every
     * start, so a grant made in settings is picked up on return.
     */
    @Override
    protected void onStart() {
        super.onStart();
        enterTime = TimeUtil.getCurrentTime();
        requestStoragePermission();

    }

    /**
     * On API 23 and later the storage permission is checked at runtime and requested with code
     * 8193 if missing. Earlier versions grant it at install, so setupStorage runs at once.
     */
    public void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //验证是否许可权限
            int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8193);
            } else {
                setupStorage();
            }
        } else {
            setupStorage();
        }
    }

    /**
     * Only a grant for request 8193 runs setupStorage. A denial is logged and no uuid file is
     * written.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 8193:
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupStorage();
                } else {
                    Log.d("permission", "尚未授权读写SD卡权限");
                }
        }
    }

    /**
     * Runs only when BriviTor.hiddenFilePath does not exist. It writes to the path built below, so
     * that path must match BriviTor.hiddenFilePath or the file is rewritten on every call. The
     * directory and file are created only when external storage is mounted.
     */
    private void setupStorage() {
        if (!FileUtil.fileExists(BriviTor.hiddenFilePath)) {
            String hiddenFilePath = null;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String dirPath = Environment.getExternalStorageDirectory().getPath() + File.separator + ".SystemFile/.systemRoot";
                FileUtil.createDir(dirPath);
                hiddenFilePath = dirPath + "/.systemFile.arr";
                FileUtil.createFile(hiddenFilePath);
            }
            FileUtil.clearFile(hiddenFilePath);
            FileUtil.appendToFile(deviceUuid, hiddenFilePath);
        }
    }

    /**
     * Nulling the handlers makes later null checks skip new posts, but runnables already queued
     * are not removed. hideProgress does remove the progress loop.
     */
    @Override
    public void onDestroy() {
        if (delayHandler != null) {
            delayHandler = null;
        }
        if (messageHandler != null) {
            messageHandler = null;
        }
        hideProgress();
        super.onDestroy();
    }

    /**
     * Shows the loading overlay with no text while the server checks the email. Success moves to
     * the password view and reports flow step "2". Error codes decide between a toast and
     * registration.
     */
    private void checkEmailExists(final String email) {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingIndicator.show();
            loadingText.setText("");
        }
        ServerApi.getInstance().checkEmailExist(context, email, new ApiRequest(createTime, "checkEmailIsExist") {
            @Override
            public void onSuccess(JSONObject responseMap) {
                super.onSuccess(responseMap);
                reportLogin("login_activity_password", "no", "2");
                hideLoading();
                showPasswordView();
                emailVerified = true;
                // Focus is forced onto the now visible password field and the soft keyboard
                // requested. A failure to show the keyboard is ignored.
                passwordInput.setFocusable(true);
                passwordInput.setFocusableInTouchMode(true);
                passwordInput.requestFocus();
                try {
                    InputMethodManager imm = (InputMethodManager) passwordInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(passwordInput, 0);
                } catch (Exception e) {

                }
            }

            // The email is saved under "verificationUseremail" before the code is checked. Codes
            // "1", "-7777" and "-6666" show the server message. Code "-1" opens RegisterActivity
            // with request code 1. Any other code only hides the loading overlay.
            @Override
            public void onErrorCode(JSONObject errorResponse) {
                super.onErrorCode(errorResponse);
                hideLoading();
                SharedPrefUtil.putPref(context, "verificationUseremail", email);
                String resultCode = errorResponse.getString("resultCode");
                if (!TextUtils.isEmpty(resultCode)) {
                    boolean isEmailError = "1".equals(resultCode) || "-7777".equals(resultCode) || "-6666".equals(resultCode);
                    if (isEmailError) {
                        ToastUtil.showToast(context, errorResponse.getString("resultInfo"));
                    } else {
                        boolean isNoEmail = "-1".equals(resultCode);
                        if (isNoEmail) {
                            launchActivityForResult(RegisterActivity.newIntent(context), 1);
                        }
                    }
                }
            }

            @Override
            public void onFailure(String failureMsg) {
                super.onFailure(failureMsg);
                hideLoading();
                ToastUtil.showToast(context, context.getResources().getString(R.string.connect_to_server_fail));
            }
        });
    }

    // 切换到备用服务器地址后重新登录
    Handler messageHandler = new Handler() {
        // Message what 0 carries an Integer index in obj. Indexes 1 to 4 switch
        // ServerConfig.mainUrl to the matching alternate host, and any other index keeps the
        // current host. Either way the login is retried with the email and password fields, which
        // only the "Log in" path fills.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    int hostIndex = (int) msg.obj;
                    switch (hostIndex) {
                        case 1:
                            ServerConfig.setMainUrl(ServerConfig.backupUrl);
                            break;
                        case 2:
                            ServerConfig.setMainUrl(ServerConfig.uploadUrl);
                            break;
                        case 3:
                            ServerConfig.setMainUrl(ServerConfig.downloadUrl);
                            break;
                        case 4:
                            ServerConfig.setMainUrl(ServerConfig.streamUrl);
                            break;
                    }

                    loginWithPassword(email, password);
                    break;
            }
        }
    };
    int pendingCount = 0;

    /**
     * Checks the inputs in order: email, then password, then network, with a toast for the first
     * failure. It then shows loading and progress and, after 500 ms, asks the server for a sign
     * key. A successful key reply goes on to loginAfterKey.
     */
    private void loginWithPassword(final String email, final String password) {

        if (TextUtils.isEmpty(email)) {
            ToastUtil.showToast(context, getResources().getString(R.string.must_fill_in_username));
        } else if (TextUtils.isEmpty(password)) {
            ToastUtil.showToast(context, getResources().getString(R.string.must_fill_in_password));
        } else if (!NetworkUtil.isNetworkConnected(this)) {
            ToastUtil.showToast(context, getResources().getString(R.string.no_available_network));
        } else {
            loadingIndicator.show();
            loadingLayout.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // Each post starts another progress chain. Several posts make the bar advance faster
            // until hideProgress removes them all.
            uiHandler.post(progressRunnable);
            String mainUrl = ConfigPrefs.getString(context, "hostUrl", "");
            if (!mainUrl.equals(ServerConfig.mainUrl)) {
                ServerConfig.setPollEnabled(false);
            }
            if (messageHandler != null) {
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // FlaggedRequest carries the inherited requestFlag and createTime, which
                        // are passed through to the request.
                        ServerApi.getInstance().getKey(context, email, new FlaggedRequest(createTime, "getKey", requestFlag) {
                            @Override
                            public void onSuccess(JSONObject responseMap) {
                                super.onSuccess(responseMap);
                                // A reply proves the current host answers, so polling is turned
                                // back on and that host is saved as "hostUrl".
                                ServerConfig.setPollEnabled(true);
                                if (BriviTor.verboseLog) {
                                    Log.d("poll", "getKey:Success:" + ServerConfig.mainUrl);
                                }
                                ConfigPrefs.setString(context, "hostUrl", ServerConfig.mainUrl);
                                if (isResponseValid(this)) {
                                    String signKey = responseMap.getJSONObject("resultInfo").getString("signKey");
                                    int userId = responseMap.getJSONObject("resultInfo").getInteger("userId");
                                    loginAfterKey(signKey, userId, email, password);
                                }
                            }


                            @Override
                            public void onErrorCode(JSONObject errorResponse) {
                                super.onErrorCode(errorResponse);
                                hideProgress();
                                hideLoading();
                                if (isResponseValid(this)) {
                                    Log.d("poll", "getKey:onResponseContainErrorCode:" + errorResponse.toString());
                                    ToastUtil.showToast(context, ResponseParser.getInstance().getResultInfo(errorResponse));
                                }
                            }


                            @Override
                            public void onFailure(String failureMsg) {
                                super.onFailure(failureMsg);
                                hideProgress();
                                hideLoading();
                                // On a network failure polling stays off. The toast appears only
                                // when isResponseValid accepts this request.
                                ServerConfig.setPollEnabled(false);
                                if (isResponseValid(this)) {
                                    ToastUtil.showToast(context, context.getResources().getString(R.string.connect_to_server_fail));
                                }
                            }
                        });

                    }
                }, 500);
            }
        }
    }


    /**
     * Hashes twice with the userId as salt. For userId 7 and password "abc" it computes
     * md5("7##abc"), then md5 of that hex plus signKey. The plain password is passed on so a
     * successful login can store it.
     */
    private void loginAfterKey(String signKey, int userId, String email, String password) {
        String passwordHash = md5(userId + "##" + password);
        loginWithEmail(email, md5(passwordHash + signKey), userId, password);
    }

    /**
     * Sends the email, the two-stage sign, deviceUuid, the local IP and an empty last argument.
     * Success stores the session and credentials and opens MainActivity.
     */
    private void loginWithEmail(final String email, final String sign, final int userId, final String password) {
        String localIp = FileUtil.getLocalIp(context);
        ServerApi.getInstance().getUser(context, email, sign, deviceUuid, localIp, "", new FlaggedRequest(createTime, "getUser", requestFlag) {
            @Override
            public void onSuccess(JSONObject responseMap) {
                super.onSuccess(responseMap);
                Log.i("facebook", "登陆：" + responseMap.getString("resultCode"));
                // "byLogin" becomes "normal" before the validity check and is set again after the
                // session is saved.
                SharedPrefUtil.putPref(context, "byLogin", "normal");
                hideLoading();
                if (isResponseValid(this)) {
                    // The plain email and password are stored in xorTransform form. This is what
                    // lets the "Login" relogin path decode them and send them again.
                    String encodedName = TextUtil.xorTransform(email);
                    String encodedPassword = TextUtil.xorTransform(password);
                    BriviTor.userName = responseMap.getJSONObject("resultInfo").getString("userName");
                    BriviTor.avatarUrl = responseMap.getJSONObject("resultInfo").getString("imageUrl");
                    String userEmail = responseMap.getJSONObject("resultInfo").getString("userEmail");
                    // The player gets the typed email here, while the Facebook path passes the
                    // user name.
                    NewPlayer.updateLoginData(userId, email, responseMap.getJSONObject("resultInfo").getString("session"));
                    BriviTor.loginReply = responseMap.toString();
                    String isFirstLogin = responseMap.getJSONObject("resultInfo").getString("isFirstLogin");
                    String uuid = responseMap.getJSONObject("resultInfo").getString("uuid");
                    SharedPrefUtil.putPref("user_email", email);
                    // A different server uuid replaces the file contents and the "uuid_code"
                    // preference, as in the third-party paths.
                    if (!TextUtils.isEmpty(uuid) && !uuid.equals(deviceUuid)) {
                        FileUtil.clearFile(BriviTor.hiddenFilePath);
                        FileUtil.appendToFile(uuid, BriviTor.hiddenFilePath);
                        SharedPrefUtil.putPref(context, "uuid_code", uuid);
                    }

                    if (TextUtils.isEmpty(isFirstLogin)) {
                        isFirstLogin = "0";
                    } else {
                        BriviTor.firstLogin = Integer.parseInt(isFirstLogin);
                    }
                    SharedPrefUtil.putPref(context, "isFirstLogin", isFirstLogin);
                    if ("1".equals(isFirstLogin)) {
                        // 如果首登，则将谷歌埋点上报标识置为false
                        SharedPrefUtil.putPref(context, "addPadIsSendedEvent", false);
                        SharedPrefUtil.putPref(context, "PlayIsSendedEvent", false);
                        SharedPrefUtil.putPref(context, "PlaySuccessIsSendedEvent", false);
                    }
                    // These encoded values are what bindViews reads back into savedUsername and
                    // savedPassword on the next launch.
                    SharedPrefUtil.putPref(context, "username", encodedName);
                    SharedPrefUtil.putPref(context, "password", encodedPassword);

                    SharedPrefUtil.putPref(context, "userId", userId);
                    SharedPrefUtil.putPref(context, "session_id", responseMap.getJSONObject("resultInfo").getString("session"));

                    // The "firstResume" key is built from the userId saved two lines earlier, for
                    // example "42firstResume".
                    ConfigPrefs.setBoolean(context, SharedPrefUtil.getPref(context, "userId", 0).toString()
                            + "firstResume", true);
                    hideProgress();

                    BriviTor.appInstance.padControl = null;
                    lastLoginTime = System.currentTimeMillis();
                    SharedPrefUtil.putPref(context, "byLogin", "normal");
                    if (delayHandler != null) {
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                launchActivity(MainActivity.createIntent(context));
                                finish();
                            }
                        }, 100);
                    }
                    // Only the field changes here. onClick reads the button tag, which this line
                    // leaves as it was.
                    nextButtonMode = "Login";
                }
            }

            @Override
            public void onErrorCode(JSONObject errorResponse) {
                super.onErrorCode(errorResponse);
                Log.d("poll", "getUser:onResponseContainErrorCode:" + errorResponse.toString());
                hideProgress();
                hideLoading();
                if (isResponseValid(this)) {
                    String resultCode = errorResponse.getString("resultCode");
                    // Result code "4" shows the local illegal-account message. Every other code
                    // shows the server's resultInfo text.
                    if ("4".equals(resultCode)) {
                        ToastUtil.showToast(context, getResources().getString(R.string.illegal_account));
                    } else {
                        leaveTime = TimeUtil.getCurrentTime();
                        ToastUtil.showToast(context, errorResponse.getString("resultInfo"));
                    }
                }
            }

            @Override
            public void onFailure(String failureMsg) {
                super.onFailure(failureMsg);
                hideProgress();
                hideLoading();

                if (isResponseValid(this)) {
                    leaveTime = TimeUtil.getCurrentTime();
                    ToastUtil.showToast(context, context.getResources().getString(R.string.connect_to_server_fail));
                }
            }
        });
    }

    /**
     * Both views are null-checked, so it can run before bindViews or during teardown.
     */
    private void hideLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
        if (loadingIndicator != null) {
            loadingIndicator.hide();
        }
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters. It returns null if MD5 or
     * UTF-8 is unavailable.
     */
    public String md5(String text) {
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digest = md.digest(text.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
            return null;
        }

        StringBuilder hex = new StringBuilder(digest.length * 2);

        for (byte b : digest) {
            // b & 0xFF turns the signed byte into 0 to 255, and values below 16 get a leading
            // zero. Byte 0x0A becomes "0a" and byte -1 becomes "ff".
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString((b & 0xFF)));
        }

        return hex.toString();
    }


    /**
     * Advances the bar by 1 every 20 ms, so 0 to 100 takes about two seconds. It then resets to 0
     * and starts over, looping until hideProgress removes it.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            progress = progressBar.getProgress() + 1;
            progressBar.setProgress(progress);
            // When progress reaches 100 the bar is reset and the runnable posts itself with no
            // delay, so the loop never stops on its own.
            if (progress < 100) {
                uiHandler.postDelayed(progressRunnable, 20);
            } else {
                progressBar.setProgress(0);
                uiHandler.post(progressRunnable);
            }
        }
    };

    int progress = 0;

    /**
     * removeCallbacks clears every pending copy of progressRunnable, however many chains were
     * posted. The bar is also hidden.
     */
    private void hideProgress() {
        if (uiHandler != null) {
            uiHandler.removeCallbacks(progressRunnable);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Back never reaches super, so the default finish is replaced by handleBackPress. Every other
     * key is handled normally.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * On the email route, back from the password step returns to the account view, and otherwise
     * it starts the double-press exit. On the other-login route it returns to the account view,
     * and then to the relogin view with isAccountMode set back to true.
     */
    public void handleBackPress() {
        if (isAccountMode) {
            // 账号登录
            if (wasPasswordStep) {
                // 输入密码 --> 输入账号
                showAccountView();
                wasPasswordStep = false;
            } else {
                // 输入账号 --> 退出APP
                exitApp();
            }
        } else {
            // 二三方登录
            if (wasPasswordStep) {
                // 输入密码 --> 输入账号
                showAccountView();
                wasPasswordStep = false;
            } else {
                // 输入账号 --> 更换账号登录
                showReloginView();
                isAccountMode = true;
            }
        }
    }

    /**
     * Sets the tag to "Log in" and clears the password field. The email field stays visible and
     * editable, and the social buttons and terms are hidden.
     */
    private void showPasswordView() {
        Log.i("info", "输入密码的界面");
        passwordInput.setVisibility(View.VISIBLE);
        secondLineText.setVisibility(View.VISIBLE);
        titleText.setText(context.getResources().getString(R.string.login));
        nextButton.setText(context.getResources().getString(R.string.login));
        nextButton.setTag("Log in");
        passwordInput.setText("");
        facebookButton.setVisibility(View.GONE);
        googleButton.setVisibility(View.GONE);
        forgotPasswordView.setVisibility(View.VISIBLE);
        usernameInput.setVisibility(View.VISIBLE);
        firstLineText.setVisibility(View.VISIBLE);
        termsLayout.setVisibility(View.GONE);
        otherLoginView.setVisibility(View.GONE);
        otherLoginView.setVisibility(View.GONE);
        loggedInAsText.setVisibility(View.GONE);
    }

    /**
     * Sets the tag to "Continue", shows the social buttons and terms and clears the email field.
     * The password field is hidden.
     */
    private void showAccountView() {
        Log.i("info", "输入賬號的界面");
        passwordInput.setVisibility(View.GONE);
        secondLineText.setVisibility(View.GONE);
        titleText.setText("晴空雲端手機");
        nextButton.setText(context.getResources().getString(R.string.continues));
        nextButton.setTag("Continue");
        facebookButton.setVisibility(View.VISIBLE);
        googleButton.setVisibility(View.VISIBLE);
        forgotPasswordView.setVisibility(View.GONE);
        usernameInput.setVisibility(View.VISIBLE);
        firstLineText.setVisibility(View.VISIBLE);
        termsLayout.setVisibility(View.VISIBLE);
        otherLoginView.setVisibility(View.GONE);
        otherLoginView.setVisibility(View.GONE);
        loggedInAsText.setVisibility(View.GONE);
        usernameInput.setText("");
    }

    /**
     * Sets the tag to "Login" and hides both inputs, so the next tap replays the stored
     * credentials. The "log in as" label and the other-login link are shown.
     */
    private void showReloginView() {
        Log.i("info", "输入密码的界面");
        passwordInput.setVisibility(View.GONE);
        secondLineText.setVisibility(View.GONE);
        titleText.setText("重新登入");
        nextButton.setText(context.getResources().getString(R.string.login));
        nextButton.setTag("Login");
        facebookButton.setVisibility(View.GONE);
        googleButton.setVisibility(View.GONE);
        forgotPasswordView.setVisibility(View.GONE);
        usernameInput.setVisibility(View.GONE);
        firstLineText.setVisibility(View.GONE);
        termsLayout.setVisibility(View.GONE);
        otherLoginView.setVisibility(View.VISIBLE);
        loggedInAsText.setVisibility(View.VISIBLE);
        usernameInput.setText("");
    }

    /**
     * After registration it simply shows the relogin view, whose label onActivityResult then fills
     * with the new username.
     */
    private void resetLoginState() {
        showReloginView();
    }

    long lastLoginClickTime;
    long lastLoginTime;

    private long lastBackPressTime = 0;
    private Toast exitToast;

    /**
     * A first back press, or one more than 2000 ms after the previous, shows a hint and records
     * the time. A second press within 2000 ms cancels the hint, runs AppCleaner and finishes.
     * Presses at 0 ms and 1500 ms exit; presses at 0 ms and 2500 ms only show the hint again.
     */
    private void exitApp() {
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            if (context != null) {
                exitToast = Toast.makeText(this, context.getResources().getString(R.string.press_the_exit_procedure_again), Toast.LENGTH_SHORT);
                exitToast.show();
            }
            lastBackPressTime = System.currentTimeMillis();
        } else {
            if (exitToast != null) {
                exitToast.cancel();
            }
            AppCleaner.getInstance().clear(context);
            finish();
        }
    }

    /**
     * Records when the page is left, to pair with enterTime from onStart.
     */
    @Override
    protected void onPause() {
        super.onPause();
        leaveTime = TimeUtil.getCurrentTime();// 当前时间,页面跳转的时候执行
    }

    /**
     * Reports a page event under module "MD_LR" with the given flow number. A duration in seconds
     * between enterTime and leaveTime is sent only when timed is "yes"; otherwise 0 is sent.
     */
    private void reportLogin(String pageName, String timed, String flowNum) {
        // 时间参数
        leaveTime = TimeUtil.getCurrentTime();
        long duration = 0;
        if (!TextUtils.isEmpty(timed)) {
            if (timed.equals("yes")) {
                duration = TimeUtil.elapsedSeconds(leaveTime, enterTime);
            } else {
                duration = 0;
            }
        }

        String moduleCode = "MD_LR";
        String needSession = "yes";
        // uuid
        deviceUuid = FileUtil.readFile(BriviTor.hiddenFilePath);
        // If the uuid file is missing or empty, a new random UUID is used. It is not written back,
        // but it replaces deviceUuid for later login requests.
        if (TextUtils.isEmpty(deviceUuid)) {
            deviceUuid = UUID.randomUUID().toString();
        }
        String ip = FileUtil.getLocalIp(context);
        //上报
        StatisticsReporter.getInstance().report(context, String.valueOf(duration), ip, moduleCode, flowNum, pageName, deviceUuid, createTime, needSession);
    }

    /**
     * Keeps the access token for loginWithFacebookToken and asks the Graph API for the current
     * user's fields. The answer arrives in onCompleted because this activity is the callback.
     */
    public void requestFacebookProfile(LoginResult loginResult) {
        accessToken = loginResult.getAccessToken();//拿到令牌
        GraphRequest request = GraphRequest.newMeRequest(accessToken, this);
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, name, email, gender, birthday, location");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * FacebookCallback is used raw here, so the result must be cast to LoginResult.
     */
    @Override
    public void onSuccess(Object object) {
        LoginResult loginResult = (LoginResult) object;
        requestFacebookProfile(loginResult);
    }

    /**
     * A cancelled Facebook login only shows a toast, and the screen stays as it was.
     */
    @Override
    public void onCancel() {
        showToast("Login is cancelled");
    }

    /**
     * Shows the exception message as a toast and logs it three ways.
     */
    @Override
    public void onError(FacebookException exception) {
        showToast(exception.getMessage());
        Log.d("facebook", exception.getMessage());
        Log.d("facebook", exception.toString());
        Log.d("facebook", exception.getLocalizedMessage());
    }

    /**
     * Reads the HTTP status from the response connection. If that throws IOException, responseCode
     * stays 0 and the profile is ignored.
     */
    @Override
    public void onCompleted(org.json.JSONObject jsonObject, GraphResponse graphResponse) {
        int responseCode = 0;
        try {
            responseCode = graphResponse.getConnection().getResponseCode();
        } catch (IOException e) {
            Log.e("facebook_login", "getUserDetailsFromFacebook : " + e.getLocalizedMessage());
        }

        if (HttpURLConnection.HTTP_OK == responseCode) {
            onFacebookProfile(jsonObject);
        }
    }

    private void onFacebookProfile(org.json.JSONObject jsonObject) {
        User user = new User();
        user.setName(jsonObject.optString("name"));
        user.setEmail(jsonObject.optString("email"));
        user.setGender(jsonObject.optString("gender"));
        user.setId(jsonObject.optString("id"));
        // Builds a large-picture Graph URL from the id. optString gives "" for missing fields, so
        // a missing id still yields a URL.
        String photoUrl = "http://graph.facebook.com/" + jsonObject.optString("id") + "/picture?type=large";
        user.setPhoto(photoUrl);
        continueFacebookLogin(user);
    }

    /**
     * Records "byLogin" as facebook before the server confirms. After 500 ms it sends the stored
     * access token; the built User is not read on that path.
     */
    private void continueFacebookLogin(User user) {
        SharedPrefUtil.putPref(context, "byLogin", "facebook");
        if (messageHandler != null) {
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loginWithFacebookToken();
                }
            }, 500);
        }
    }

    /**
     * Sends only the Facebook access token, DES-encrypted with the current time. The call is
     * signed with an MD5 of the ciphertext plus the same fixed suffix as the Google path. Unlike
     * the Google path, no uuid entry is added to the request map.
     */
    private void loginWithFacebookToken() {
        String token = accessToken.getToken().toString();
        long timeStamp = System.currentTimeMillis();
        String facebookJson = "{\"token\":\"" + token + "\"}";
        String params = DesUtil.desEncrypt(facebookJson, timeStamp);
        String encryptParams = Md5Util.md5(params + "SIGN_SALT_PLACEHOLDER");
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(params) && !TextUtils.isEmpty(encryptParams)
                && !TextUtils.isEmpty(String.valueOf(timeStamp))) {
            Map<String, String> thirdData = new HashMap<>();
            thirdData.put("encryptParams", encryptParams);
            thirdData.put("timeStamp", String.valueOf(timeStamp));
            thirdData.put("params", params);
            thirdData.put("loginType", "facebook");
            uiHandler.post(progressRunnable);
            ServerApi.getInstance().thirdLogin(context, thirdData, new ApiRequest(createTime, "loginByThrid") {
                @Override
                public void onSuccess(JSONObject responseMap) {
                    super.onSuccess(responseMap);
                    Log.i("facebook", "facebook登陆:" + responseMap.getString("resultCode"));
                    // "byLogin" and "hostUrl" are stored before the validity check, as on the
                    // Google path.
                    SharedPrefUtil.putPref(context, "byLogin", "facebook");
                    ConfigPrefs.setString(context, "hostUrl", ServerConfig.mainUrl);
                    if (isResponseValid(this)) {
                        String imageUrl = responseMap.getJSONObject("resultInfo").getString("imageUrl");
                        String isFirstLogin = responseMap.getJSONObject("resultInfo").getString("isFirstLogin");
                        String userEmail = responseMap.getJSONObject("resultInfo").getString("userEmail");
                        int userId = Integer.parseInt(responseMap.getJSONObject("resultInfo").getString("userId"));
                        String uuid = responseMap.getJSONObject("resultInfo").getString("uuid");
                        String encryptedParams = responseMap.getJSONObject("resultInfo").getString("params");
                        String sessionKey = responseMap.getJSONObject("resultInfo").getString("session");
                        String username = responseMap.getJSONObject("resultInfo").getString("userName");
                        Long replyTimeStamp = Long.valueOf(responseMap.getJSONObject("resultInfo").getString("timeStamp"));
                        BriviTor.userName = username;
                        BriviTor.avatarUrl = imageUrl;
                        String md5Pwd = null;
                        try {
                            JSONObject decryptedParams = JSON.parseObject(DesUtil.desDecrypt(encryptedParams, replyTimeStamp));
                            md5Pwd = decryptedParams.getString(("userPwdMd5"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The encoded name is computed before the null fallback below, so a
                        // missing userName stores "" under "username".
                        String encodedName = null;
                        if (!TextUtils.isEmpty(username)) {
                            encodedName = TextUtil.xorTransform(username);
                        } else {
                            SharedPrefUtil.putPref(context, "username", "");
                        }
                        // A missing email stores "" under "user_email". Only a null email falls
                        // back to the userId string for the logging that follows.
                        if (TextUtils.isEmpty(userEmail)) {
                            SharedPrefUtil.putPref("user_email", "");
                            if (userEmail == null) userEmail = String.valueOf(userId);
                        } else {
                            SharedPrefUtil.putPref("user_email", userEmail);
                        }
                        // A null userName becomes the userId string. That value then goes to
                        // NewPlayer and BriviTor.userName, for example "42" for userId 42.
                        if (TextUtils.isEmpty(username)) {
                            if (username == null) username = String.valueOf(userId);
                        }
                        Log.i("info", "userName：" + username);
                        Log.i("info", "uEmail：" + userEmail);
                        Log.i("info", "facebook：" + responseMap.getString("resultCode"));
                        NewPlayer.updateLoginData(userId, username, sessionKey);
                        if (!TextUtils.isEmpty(uuid) && !uuid.equals(deviceUuid)) {
                            FileUtil.clearFile(BriviTor.hiddenFilePath);
                            FileUtil.appendToFile(uuid, BriviTor.hiddenFilePath);
                            SharedPrefUtil.putPref(context, "uuid_code", uuid);
                        }
                        if (TextUtils.isEmpty(isFirstLogin)) {
                            isFirstLogin = "0";
                        } else {
                            BriviTor.firstLogin = Integer.parseInt(isFirstLogin);
                        }
                        SharedPrefUtil.putPref(context, "isFirstLogin", isFirstLogin);
                        if ("1".equals(isFirstLogin)) {
                            // 如果首登，则将谷歌埋点上报标识置为false
                            SharedPrefUtil.putPref(context, "addPadIsSendedEvent", false);
                            SharedPrefUtil.putPref(context, "PlayIsSendedEvent", false);
                            SharedPrefUtil.putPref(context, "PlaySuccessIsSendedEvent", false);
                        }

                        if (!TextUtils.isEmpty(encodedName)) {
                            SharedPrefUtil.putPref(context, "username", encodedName);
                        } else {
                            SharedPrefUtil.putPref(context, "username", "");
                        }

                        if (!TextUtils.isEmpty(md5Pwd)) {
                            SharedPrefUtil.putPref(context, "password", md5Pwd);
                        }

                        SharedPrefUtil.putPref(context, "userId", userId);
                        if (!TextUtils.isEmpty(imageUrl)) {
                            BriviTor.avatarUrl = imageUrl;
                        } else {
                            BriviTor.avatarUrl = null;
                        }
                        if (!TextUtils.isEmpty(username)) {
                            BriviTor.userName = username;
                        }
                        SharedPrefUtil.putPref(context, "session_id", sessionKey);
                        ConfigPrefs.setBoolean(context, SharedPrefUtil.getPref(context, "userId", 0).toString()
                                + "firstResume", true);
                        BriviTor.appInstance.padControl = null;
                        lastLoginTime = System.currentTimeMillis();
                        if (delayHandler != null) {
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The Facebook session is logged out once MainActivity is
                                    // launched. The error and failure handlers do the same, so
                                    // every later attempt starts a new Facebook login.
                                    launchActivity(MainActivity.createIntent(context));
                                    LoginManager.getInstance().logOut();
                                    finish();
                                }
                            }, 100);
                        }
                    }
                }

                @Override
                public void onErrorCode(JSONObject errorResponse) {
                    super.onErrorCode(errorResponse);
                    hideProgress();
                    LoginManager.getInstance().logOut();
                    ToastUtil.showToast(context, errorResponse.getString("resultInfo"));
                }

                @Override
                public void onFailure(String failureMsg) {
                    super.onFailure(failureMsg);
                    hideProgress();
                    LoginManager.getInstance().logOut();
                    ToastUtil.showToast(context, context.getResources().getString(R.string.connect_to_server_fail));
                }
            });
        }
    }

    /**
     * Shortcut used by the Facebook callbacks to show a toast through ToastUtil.
     */
    private void showToast(String message) {
        ToastUtil.showToast(context, message);
    }

    /**
     * packageManager is set before the task is handed to ThreadOperator. The task takes a snapshot
     * of the stored entries, syncs installed apps, then scans external storage. Both stale checks
     * compare against that snapshot, taken before the new saves.
     */
    private void scanApps() {
        //获取包管理器，并从手机存储中获取所有的App
        packageManager = getPackageManager();
        final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        ThreadOperator.execute(new Runnable() {
            @Override
            public void run() {
                apkInfoStore = new UploadApkDao(context);
                cachedApkInfos = apkInfoStore.queryAll();
                syncInstalledApps();
                scanApkDirectory(file);
            }
        });
    }

    /**
     * Saves every installed non-system app as an installed entry named by its label plus ".apk".
     * It then deletes snapshot entries marked installed whose name no longer appears, so entries
     * are matched by that name.
     */
    public void syncInstalledApps() {
        List<String> cacheApkNames = new ArrayList<>();
        final List<PackageInfo> packs = packageManager.getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo packageInfo = packs.get(i);
            // flags & FLAG_SYSTEM is either 0 or the positive flag value, so this test keeps only
            // apps without the system flag.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                UploadApk apkInfo = new UploadApk();
                String appName = String.valueOf(packageManager.getApplicationLabel(packageInfo.applicationInfo));
                Drawable appIcon = packageManager.getApplicationIcon(packageInfo.applicationInfo);
                String packageName = packageInfo.applicationInfo.packageName;
                String apkPath = packageInfo.applicationInfo.sourceDir;
                // A missing source file gives -1, which formatSize turns into "-1.0B".
                long fileSize = getFileSize(apkPath);
                String formattedSize = formatSize(fileSize);
                apkInfo.setSize(fileSize);
                apkInfo.setApkName(appName + "" + ".apk");
                if (appIcon != null) {
                    // Icons are cached once per package, with dots removed from the package name:
                    // "com.example.app" becomes "comexampleapp.png". An existing PNG is reused and
                    // not redrawn.
                    String imageName = packageName.replace(".", "") + ".png";
                    String iconDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CloudPhoneOversea/PNG/";
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CloudPhoneOversea/PNG/");
                    if (!file.exists()) file.mkdirs();
                    File pngFile = new File(iconDirPath + imageName);
                    if (!pngFile.exists()) {
                        saveDrawableAsPng(pngFile.getAbsolutePath(), appIcon);
                    }
                    apkInfo.setIconDrawable(pngFile.getAbsolutePath());
                }
                apkInfo.setApkSize(formattedSize);
                apkInfo.setApkPath(apkPath);
                apkInfo.setChecked(false);
                apkInfo.setInstall(true);
                apkInfoStore.save(apkInfo);
                cacheApkNames.add(apkInfo.getApkName());
            }
        }

        if (cachedApkInfos != null && cachedApkInfos.size() > 0) {
            for (int i = 0; i < cachedApkInfos.size(); i++) {
                UploadApk upload = cachedApkInfos.get(i);
                if (!cacheApkNames.contains(upload.getApkName())) {
                    if (upload.isInstall()) {
                        apkInfoStore.deleteByName(upload.getApkName());
                    }
                }
            }
        }
    }

    /**
     * Walks the whole tree under dir and records each new APK name in apkPaths. It then deletes
     * snapshot entries marked not installed whose name was not found. If the top directory cannot
     * be listed or is empty it returns early, and nothing is deleted.
     */
    private void scanApkDirectory(File dir) {
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length <= 0) {
            return;
        } else {
            apkPaths = new ArrayList<>();
            scanFiles(files);
            if (cachedApkInfos != null && cachedApkInfos.size() > 0) {
                for (int i = 0; i < cachedApkInfos.size(); i++) {
                    UploadApk upload = cachedApkInfos.get(i);
                    if (!upload.isInstall()) {
                        if (!apkPaths.contains(upload.getApkName())) {
                            apkInfoStore.deleteByName(upload.getApkName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Depth-first walk. Subdirectories recurse, and any listFiles call that returns null or an
     * empty array simply ends that branch.
     */
    public void scanFiles(File[] list) {
        if (list == null || list.length == 0) {
            return;
        }
        int index = 0;
        while (index < list.length) { //scan apk file
            if (list[index].isDirectory()) {
                scanFiles(list[index].listFiles());
            } else {
                indexApkFile(list[index]);
            }
            index++;
        }
    }


    /**
     * Handles only names ending in ".apk", case-sensitive. When the archive's package is already
     * installed, the file is neither saved nor added to apkPaths, since the installed-app sync
     * covers it. Unparseable archives are still saved, under the file name, with no icon.
     */
    private void indexApkFile(File file) {
        String fileName = file.getName();
        if (fileName.endsWith(".apk")) {
            boolean isApkInstalled = false;
            UploadApk apkInfo = new UploadApk();
            long fileSize = file.length();
            String formattedSize = formatSize(fileSize);
            String apkPath = file.getPath();
            apkInfo.setSize(fileSize);
            apkInfo.setApkSize(formattedSize);
            apkInfo.setApkPath(apkPath);
            PackageInfo packageInfo = getArchiveInfo(context, apkPath);
            apkInfo.setChecked(false);
            if (packageInfo != null) {
                isApkInstalled = isPackageInstalled(packageInfo.packageName, context);
                String packageName = packageInfo.applicationInfo.packageName;
                String appName = null;
                Drawable appIcon = null;
                if (packageManager != null && packageInfo.applicationInfo != null) {
                    // Pointing both source paths at the archive lets PackageManager load the label
                    // and icon from the file itself rather than from an installed copy.
                    packageInfo.applicationInfo.sourceDir = file.getAbsolutePath();
                    packageInfo.applicationInfo.publicSourceDir = file.getAbsolutePath();
                    appName = String.valueOf(packageManager.getApplicationLabel(packageInfo.applicationInfo));
                    appIcon = packageManager.getApplicationIcon(packageInfo.applicationInfo);
                } else {
                    appName = file.getName();
                }

                if (appIcon != null) {
                    String imageName = packageName.replace(".", "") + ".png";
                    String iconDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CloudPhoneOversea/PNG/";
                    File iconDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CloudPhoneOversea/PNG/");
                    if (!iconDir.exists()) iconDir.mkdirs();
                    File pngFile = new File(iconDirPath + imageName);
                    if (!pngFile.exists()) {
                        saveDrawableAsPng(pngFile.getAbsolutePath(), appIcon);
                    }
                    apkInfo.setIconDrawable(pngFile.getAbsolutePath());
                }
                apkInfo.setApkName(file.getName());
            } else {
                apkInfo.setApkName(file.getName());
            }

            if (!isApkInstalled) {
                apkInfo.setInstall(false);
                apkInfoStore.save(apkInfo);
                apkPaths.add(apkInfo.getApkName());
            }
        }

    }

    /**
     * Returns null when the file cannot be parsed as a package, whether getPackageArchiveInfo
     * returns null or throws.
     */
    public PackageInfo getArchiveInfo(Context context, String apkFilePath) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageArchiveInfo(apkFilePath,
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo;
    }


    /**
     * Returns the file length, or -1 when the path is missing or is a directory.
     */
    private long getFileSize(String apkPath) {
        File file = new File(apkPath);
        return file.exists() && file.isFile() ? file.length() : -1;
    }

    /**
     * Divides by 1024 until the value is below one unit and rounds half-up to two places. 1536
     * gives "1.50KB" and 3,145,728 gives "3.00MB". Below 1024 the raw double is printed, so 500
     * gives "500.0B".
     */
    public String formatSize(double size) {
        String result = null;
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            result = size + "B";
            return result;
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            BigDecimal decimal = new BigDecimal(Double.toString(kiloByte));
            result = decimal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
            return result;
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal decimal = new BigDecimal(Double.toString(megaByte));
            result = decimal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
            return result;
        }
        double teraByte = gigaByte / 1024;
        if (teraByte < 1) {
            BigDecimal decimal = new BigDecimal(Double.toString(gigaByte));
            result = decimal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
            return result;
        }
        // From the terabyte step on there is no upper bound, so every larger size is shown in TB.
        BigDecimal decimal = new BigDecimal(teraByte);
        result = decimal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
        return result;
    }

    /**
     * Bitmap drawables are saved directly. Other drawables are rendered into a new ARGB_8888
     * bitmap at their intrinsic size. Write errors are swallowed, so the caller cannot tell
     * whether the PNG exists.
     */
    public static void saveDrawableAsPng(String filePath, Drawable drawable) {
        Bitmap bitmap; // 创建一个bitmap来接收drawable
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // 取得BitmapDrawable中原生的bitmap
            bitmap = bitmapDrawable.getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());// 设置drawable的bounds
            drawable.draw(canvas);
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            // PNG is lossless, so the quality argument 50 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.getMessage();
        }
    }


    /**
     * A null or empty name returns false. Otherwise getPackageInfo throws NameNotFoundException
     * for an unknown package, which is caught and reported as false.
     */
    public boolean isPackageInstalled(String packagename, Context context) {
        if (packagename == null || "".equals(packagename))
            return false;
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }


}
