/*
 * Builds form-parameter maps for the app's server endpoints and hands each map, with a URL and the
 * caller's request object, to VolleyUtil.post or VolleyUtil.postWithTimeout. initChannel fills the
 * static channel fields that most methods copy into their maps, so it needs to run before those
 * methods are used; getLanguageType supplies the languageType value. Most methods first pass the
 * request through prepareRequest or startRequest, which attach the Context and set the in-flight
 * flag of a FlaggedRequest, but only prepareRequest's result can stop a call. Calls that need a
 * login read userId and session_id through SharedPrefUtil, and several add tracking fields through
 * putPollParams. The base URL comes from the stored hostUrl preference or from ServerConfig
 * fields, and thirdLogin and getKey can overwrite ServerConfig.mainUrl after posting.
 */
package com.brivitor.tw.api;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;

import com.brivitor.tw.BriviTor;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.http.FlaggedRequest;
import com.brivitor.tw.http.RefreshRequest;
import com.brivitor.tw.util.ChannelUtil;
import com.brivitor.tw.util.NetworkUtil;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.util.VolleyUtil;
import com.brivitor.tw.utils.ConfigPrefs;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no per-instance state. Every request method reads only the static channel fields,
 * preferences and ServerConfig, so the singleton and any other instance behave the same.
 */
public class ServerApi {
    private static final String TAG = ServerApi.class.getSimpleName();
    /**
     * Chooses the branch in initChannel. When true, fixed channel values are used instead of
     * values from ChannelUtil. It must be set before initChannel runs to have any effect.
     */
    public static boolean isBuildConfig=false;
    /**
     * Set only by initChannel. Until then it is null, and each request method that copies it puts
     * a null value under "channelCode".
     */
    public static String channelCode;
    /**
     * Sent as "channelVersionCode", and by signUp also as "version" and by getUser as "v". It is
     * null until initChannel runs.
     */
    public static String channelVersionCode;
    /**
     * Joined query fragment built by initChannel from the two channel fields. In this class it is
     * only read by checkActivationCode, countFailTime and a log line in signUp.
     */
    public static String channelQuery;


    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static ServerApi instance = null;
    public static ServerApi getInstance() {
        if (instance == null) {
            instance = new ServerApi();
        }
        return instance;
    }

    /**
     * Fills channelCode, channelVersionCode and channelQuery from either the fixed values or
     * ChannelUtil, depending on isBuildConfig. Calling it again recomputes all three fields from
     * the current flag.
     */
    public static void initChannel(Context context){
        Log.i("info","isBuildConfig："+isBuildConfig);
        if (isBuildConfig){
            channelCode="com.brivitor.tw";
            channelVersionCode="10023010";
            // verboseLog only adds a debug log line here. Channel values are set the same way
            // either way.
            if (BriviTor.verboseLog){
                Log.d("Urlchannel","BuildConfig+"+channelCode);
            }
        }else {
            channelCode = ChannelUtil.getInstance(context).getChannelId();
            channelVersionCode=ChannelUtil.getInstance(context).getChannelVersion();
            if (BriviTor.verboseLog){
                Log.d("Urlchannel","ChannelUtil+"+channelCode);
            }
        }
        // The leading "&" lets this be appended to an existing query string. For example,
        // channelVersionCode "10023010" and channelCode "com.brivitor.tw" give
        // "&channelVersionCode=10023010&channelCode=com.brivitor.tw".
        channelQuery ="&channelVersionCode="+channelVersionCode+"&channelCode="+channelCode;
        Log.i("info","source："+channelCode);
    }

    /**
     * Returns false only for a FlaggedRequest whose flag is already enabled, which lets callers
     * that check the result skip a duplicate call while one is outstanding. Otherwise it enables
     * the flag and returns true. Plain ApiRequest objects always get true. This class never
     * disables the flag.
     */
    private boolean prepareRequest(Context context, ApiRequest apiRequest) {
        // The Context is attached before the flag check, so even a rejected duplicate request
        // receives the new Context.
        apiRequest.setContext(context);

        // 只要是继承自 FlaggedRequest 的请求都需要控制请求是否已结束, 防止重复请求.

        if (apiRequest instanceof FlaggedRequest) {
            FlaggedRequest flaggedRequest = (FlaggedRequest) apiRequest;
            if (flaggedRequest.requestFlag.isEnabled()) {
                return false;
            }
            // The flag is enabled before the caller builds its map or posts. A later call with the
            // same request object is therefore refused until other code disables the flag.
            flaggedRequest.requestFlag.enable();
        }

        return true;
    }

    /**
     * 调用 prepareRequest，但忽略其结果，总是返回 true。
     *
     * @param context
     * @param apiRequest
     * @return
     */
    private boolean startRequest(Context context, ApiRequest apiRequest) {
        // The prepareRequest result is discarded. A FlaggedRequest still gets its flag enabled,
        // but a second call through startRequest is not blocked by an already enabled flag.
        prepareRequest(context, apiRequest);
        return true;
    }

    /**
     * Posts a registration with optional email and macId, the password, channel and language
     * fields, and poll fields for the signup page. The request must be a FlaggedRequest, so a
     * repeat call while one is outstanding is dropped by prepareRequest.
     */
    public void signUp(Context context, String userEmail,  String recommendUserId,
                       String macId, String pwd, String uuid,
                       String remainTime, String inviteCode, FlaggedRequest request) {
        // This early return is the only duplicate guard. When it fires, no map is built and no
        // post is made.
        if (!prepareRequest(context, request)) return;
        Map<String, String> params = new HashMap<String, String>();
        if (userEmail != null) {
            params.put("userEmail", userEmail);
        }
        if (macId != null) {
            params.put("macId", macId);
        }
        params.put("pwd", pwd);
        // The same channelVersionCode is sent under both "version" and "channelVersionCode".
        params.put("version", channelVersionCode);
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);

        // 轮询参数

        this.putPollParams(params, uuid, remainTime, inviteCode, "MD_LR", "5", "signUp_sumbit", "com.brivitor.tw");

        // The URL base is the stored hostUrl preference, with ServerConfig.mainUrl given as the
        // default, followed by the endpoint path.
        VolleyUtil.post(
                context,
                ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingerlogin/user/signup.html",
                params,
                request);

        Log.d("channel",channelQuery);
    }

    /**
     * Adds fields directly into the caller's map, so that map also holds languageType, client,
     * channel, model, os and mac after the call returns.
     */
    public void thirdLogin(Context context, Map<String, String> params, ApiRequest request) {
        if (!prepareRequest(context, request)) return;
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        params.put("model", android.os.Build.MODEL);
        params.put("os", android.os.Build.VERSION.RELEASE);
        // Unlike getUser, the mac value from NetworkUtil is put without a null check, and no
        // putPollParams call replaces it afterwards.
        String mac = NetworkUtil.getWifiMacAddress(context);
        params.put("mac", mac);

        // Both branches post to ServerConfig.mainUrl directly rather than to the hostUrl
        // preference. The branches differ only in their log text and in the mainUrl update that
        // follows the post.
        if (!ServerConfig.pollEnabled) {
            VolleyUtil.post(context, ServerConfig.mainUrl + "/osfingerlogin/user/thirdLogin.html", params, request);
            Log.d("poll", "getKey:API:" + "默认");
        } else {
            Log.d("poll", "getKey:API:" + "本地");
            Log.d("checkEmailExist", "url=" + ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingerlogin/user/thirdLogin.html");
            VolleyUtil.post(context, ServerConfig.mainUrl + "/osfingerlogin/user/thirdLogin.html", params, request);
            // Runs after the post has been handed to VolleyUtil. It switches ServerConfig.mainUrl
            // to the stored hostUrl, with "" given as default, so every later call that reads
            // ServerConfig.mainUrl directly or as a default uses the new value.
            ServerConfig.setMainUrl(ConfigPrefs.getString(context, "hostUrl", ""));

        }

    }

    /**
     * Sends the email under the key "email", and only when it is non-null. Without an email the
     * server gets just the common language and channel fields.
     */
    public void checkEmailExist(Context context, String userEmail, ApiRequest request) {
        if (!prepareRequest(context, request)) return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        if (userEmail != null) {
            params.put("email", userEmail);
        }

        // The hostUrl preference is preferred, with ServerConfig.mainUrl as fallback, which is the
        // same URL pattern as signUp.
        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingerlogin/user/checkEmailExist.html", params, request);

    }
    /**
     * Posts a reset-password code for checking. emailCode is left out of the map entirely when it
     * is null or empty, instead of being sent blank.
     */
    public void checkResetPawValidCode(Context context, String emailCode, ApiRequest request) {
        if (!prepareRequest(context, request)) return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("languageType", getLanguageType());
        // TextUtils.isEmpty treats both null and "" as empty, so either one omits the key.
        if (!TextUtils.isEmpty(emailCode)) {
            params.put("emailCode", emailCode);
        }
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);

        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingerlogin/user/checkResetPawValidCode.html", params, request);

    }

    /**
     * Sends email, pwd and pwdRepeat exactly as given, including null values. Any comparison of
     * the two passwords is not done here.
     */
    public void resetPassword(Context context, String email, String pwd, String pwdRepeat, ApiRequest request) {
        if (!prepareRequest(context, request)) return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        params.put("email", email);
        params.put("pwd", pwd);
        params.put("pwdRepeat", pwdRepeat);

        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingerlogin/user/resetPassword.html", params, request);

    }

    /**
     * Posts the user email under "userName". Like thirdLogin, it uses ServerConfig.mainUrl
     * directly, and when polling is enabled it repoints mainUrl afterwards.
     */
    public void getKey(Context context, String userEmail, ApiRequest request) {
        if (!prepareRequest(context, request)) return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("languageType", getLanguageType());
        params.put("userName", userEmail);
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);

        // With pollEnabled false, mainUrl stays as it is. With it true, the post still goes to the
        // current mainUrl, and only later calls see the hostUrl-based value.
        if (!ServerConfig.pollEnabled) {
            VolleyUtil.post(context, ServerConfig.mainUrl + "/osfingerlogin/user/getKey.html", params, request);
            Log.d("poll", "getKey:API:" + "默认");
        } else {
            Log.d("poll", "getKey:API:" + "本地");
            VolleyUtil.post(context, ServerConfig.mainUrl + "/osfingerlogin/user/getKey.html", params, request);
            // The order matters: the URL is built before this assignment, so this request goes to
            // the old mainUrl and the next one to the new value.
            ServerConfig.setMainUrl(ConfigPrefs.getString(context, "hostUrl", ""));

        }


    }

    /**
     * Sends login data: userName, sign, device model and OS release, and poll fields for the login
     * page. The poll call comes last, so its mac and languageType values are the ones posted.
     */
    public void getUser(Context context, String userEmail, String sign,
                        String uuid, String inviteCode, String remainTime,
                        ApiRequest request) {
        if (!prepareRequest(context, request)) return;
        Map<String, String> params = new HashMap<String, String>();
        params.put("languageType", getLanguageType());
        params.put("userName", userEmail);
        params.put("sign", sign);
        // channelVersionCode is sent a second time here, under the short key "v".
        params.put("v", channelVersionCode);
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        params.put("model", android.os.Build.MODEL);
        params.put("os", android.os.Build.VERSION.RELEASE);
        String mac = NetworkUtil.getWifiMacAddress(context);
        // putPollParams, called further down, writes "mac" again with BriviTor.macAddress. The
        // value put here is therefore replaced whether or not it is null. The null check only
        // matters if that later call is removed or moved above this line.
        if (mac != null) {
            // 取得设备的MAC地址，如果为 null 则交由服务器取
            params.put("mac", mac);
        }

        // The fixed arguments name the login module and page, and uuid and remainTime are
        // normalised inside putPollParams. For example, uuid "" becomes "0" and remainTime "0"
        // becomes "".
        this.putPollParams(params, uuid, remainTime, inviteCode, "MD_LR", "3", "login_sumbit", channelCode);

        // The hostUrl preference is used with ServerConfig.mainUrl as default; the request was
        // already given its Context by prepareRequest.
        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingerlogin/user/getUser.html",
                params,
                request);
    }

    /**
     * Fetches the first page of 20 notices for the stored user. from only selects between the two
     * putPollParams calls below.
     */
    public void getUserNoticePage(Context context, String uuid, String inviteCode, String remainTime, String from, ApiRequest request) {
        if (!startRequest(context, request)) return;
        // This check runs after startRequest, so a FlaggedRequest already has its Context and
        // enabled flag, even though nothing is posted when the user is logged out.
        if (BriviTor.isLoggedOut(context)) return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        // userId is read with 0 as its default and session_id with "" as its default, and both are
        // turned into strings with toString().
        params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
        params.put("pageNum", "1");
        params.put("pageSize", "20");

        // from is checked with TextUtils.isEmpty first, so a null from does not reach equals and
        // falls to the else branch.
        if (!TextUtils.isEmpty(from) && from.equals("messageListActivity")) {
            this.putPollParams(params, uuid, "", inviteCode, "MD_CP", "18", "message_activity", channelCode);
        } else {
            this.putPollParams(params, uuid, "", inviteCode, "MD_CP", "18", "message_activity", channelCode);
        }
        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingerauth/userNotice/getUserNoticePage.html",
                params,
                request);

    }

    /**
     * Requests one page of orders with a fixed page size of 10. pageNo is passed through
     * unchanged, so the caller chooses the page numbering.
     */
    public void getOrders(Context context, String pageNo, ApiRequest request) {
        if (!startRequest(context, request)) return;
        if (BriviTor.isLoggedOut(context)) return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
        // pageNo goes into the map as given; a null value is stored without complaint by HashMap.
        params.put("pageNo", pageNo);
        params.put("pageSize", "10");

        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingerauth/order/getOrders.html",
                params,
                request);


    }

    /**
     * Sends only moduleCode, client and channel fields: no language, user or session fields. A
     * request for a picture therefore does not depend on login state.
     */
    public void getPicture(Context context, String moduleCode, ApiRequest request) {
        if (!startRequest(context, request)) return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("moduleCode", moduleCode);
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingerauth/picture/getPicture.html", params, request);

    }

    /**
     * Posts a notice update for the logged-in user and returns without posting when logged out,
     * after startRequest has run.
     */
    public void updateUserNotice(Context context, int userNoticeId, int noticeId, ApiRequest request) {
        if (!startRequest(context, request)) return;
        if (BriviTor.isLoggedOut(context)) return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
        // A userNoticeId of exactly 1 is sent as an empty string, and any other value as its
        // decimal text. For example, 42 is sent as "42", and 1 is sent as "".
        if (userNoticeId != 1) {
            params.put("userNoticeId", String.valueOf(userNoticeId));
        } else {
            params.put("userNoticeId", "");
        }
        params.put("noticeId", String.valueOf(noticeId));
        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingerauth/notice/updateUserNotice.html", params, request);

    }

    /**
     * 检查是否是试用机
     *
     * @param context
     * @param request
     */
    public void checkPadProbation(Context context, ApiRequest request) {
        // startRequest always returns true, so this return never fires. Grade "2" is sent together
        // with the stored user and session, whether or not the user is logged in.
        if (!startRequest(context, request)) return;


        Map<String, String> params = new HashMap<String, String>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
        params.put("grade","2");
        // Uses "" rather than ServerConfig.mainUrl as the default host. Without a stored hostUrl
        // the URL is just the path.
        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl","") + "/osfingerauth/user/checkPadProbation.html", params, request);

    }

    /**
     * 绑定pad
     *
     * @param context
     * @param activationCode    激活码
     * @param userEmail         用户邮箱
     * @param loginType         登录类型
     * @param inviteCode        邀请码
     * @param uuid              用户id
     * @param remainTime        剩余时间
     * @param inviteCode2       邀请码
     * @param fromActivity      来自哪个activity
     * @param request
     */
    public void bindPad(Context context, String activationCode, String userEmail, String loginType, String inviteCode,
                        String uuid, String remainTime, String inviteCode2, String fromActivity, FlaggedRequest request) {

        // The boolean result is not checked, and startRequest always returns true anyway. So a
        // FlaggedRequest whose flag is already enabled still gets posted again.
        this.startRequest(context, request);

        Map<String, String> params = new HashMap<String, String>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        params.put("grade","2");
        params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());

        // inviteCode is only sent when non-empty. inviteCode2 goes to putPollParams, which does
        // not put an inviteCode key, so only this value reaches the map under that name.
        if (!TextUtils.isEmpty(inviteCode) ) {
            params.put("inviteCode", inviteCode);
        }

        params.put("code", activationCode);
        params.put("email", userEmail);
        params.put("loginType", loginType);

        // 轮询参数

        if (!TextUtils.isEmpty(fromActivity) && fromActivity.equals("addNormalPad")) {
            this.putPollParams(params, uuid, "", inviteCode2, "MD_CP", "8", "add_pad", channelCode);
        } else {
            this.putPollParams(params, uuid, "", inviteCode2, "MD_CP", "8", "add_pad", channelCode);
        }

        // activationCode, email and loginType are sent as given, together with the stored user and
        // session fields, which are added without a login check.
        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl",ServerConfig.mainUrl) + "/osfingerauth/user/bindPad.html", params, request);

    }

    /**
     * 获取登录用户绑定的pad列表
     *
     * @param context
     * @param uuid              用户id
     * @param remainTime        剩余时间
     * @param inviteCode        邀请码
     * @param request
     */

    public void getPadList(Context context, String uuid, String remainTime, String inviteCode, ApiRequest request) {
        // Requests the first page of up to 50 pads for the stored user, plus poll fields for the
        // menu-refresh page.
        if (!startRequest(context, request)) return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());

        params.put("pageNum", "1");
        params.put("pageSize", "50");

        // 轮询参数

        this.putPollParams(params, uuid, "", inviteCode, "MD_CP", "16", "click_menu_refresh", channelCode);
        // Uses "" as the default host, like checkPadProbation, rather than ServerConfig.mainUrl.
        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl","") + "/osfingerlogin/pad/getPadList.html", params, request);

    }

    /**
     * 截图接口
     *
     * @param context
     * @param request
     */
    public void screen(Context context, String padCode, ApiRequest request) {
        // Posts to ServerConfig.commandUrl, not to the hostUrl preference. "os" here is the fixed
        // text "android" rather than the OS release, and "rotate" is always "0".
        if (!startRequest(context, request)) return;

        Map<String, String> params = new HashMap<>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        params.put("os", "android");
        params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
        params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        params.put("padCode", padCode);
        params.put("rotate", "0");

        // The command host is read from ServerConfig at call time, so a change made there
        // elsewhere applies to the next call.
        VolleyUtil.post(context, ServerConfig.commandUrl + "/screen.html", params, request);

    }

    /**
     * 重启接口
     *
     * @param context
     * @param request
     */
    public void reboot(Context context, String padCode, String uuid, String inviteCode, String remainTime, ApiRequest request) {
        // Sends a reboot command for padCode to the command host, adding poll fields. The
        // remainTime argument is not passed on; putPollParams receives "".
        if (!startRequest(context, request)) return;

        Map<String, String> params = new HashMap<>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
        params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        params.put("padCode", padCode);

        //轮询预留参数
        this.putPollParams(params, uuid, "", inviteCode, "MD_CP", "13", "reboot_click", channelCode);

        VolleyUtil.post(context, ServerConfig.commandUrl + "/reboot.html", params, request);

    }

    /**
     * 重置功能
     *
     * @param context
     * @param request
     */
    public void resetPad(Context context, String padCode, String uuid, String inviteCode, String remainTime, RefreshRequest request) {
        // Same map and command host as reboot, but with the reset endpoint and different poll flow
        // and page values. The request type here is RefreshRequest.
        if (!startRequest(context, request)) return;
        Map<String, String> params = new HashMap<>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
        params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        params.put("padCode", padCode);

        this.putPollParams(params, uuid, "", inviteCode, "MD_CP", "14", "reset_click", channelCode);

        VolleyUtil.post(context, ServerConfig.commandUrl + "/resetPad.html", params, request);

    }

    /**
     * 获取用户信息
     *
     * @param context
     * @param request
     */
    public void getUserInfo(Context context, ApiRequest request) {

        // Neither prepareRequest nor startRequest is called, so the request is not given the
        // Context here and no in-flight flag is set.
        Map<String, String> params = new HashMap<>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
        // Uses "" as the default host. Because no flag is set, repeated calls each post
        // independently.
        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl","") + "/osfingerauth/user/getUserInfo.html", params, request);

    }

    /**
     * 上报错误
     *
     * @param context
     * @param contactType
     * @param padCode
     * @param labelId
     * @param contact
     * @param content
     * @param inviteCode
     * @param remainTime
     * @param uuid
     * @param request
     */
    public void saveFault(Context context, String contactType, String padCode, int labelId, String contact, String content, String inviteCode, String remainTime, String uuid, ApiRequest request) {
        // Builds a fault report. Session fields are included only when logged in, so a logged-out
        // user can still report. labelId is converted to text by string concatenation, for example
        // 7 becomes "7".
        if (!startRequest(context, request)) return;
        Map<String, String> params = new HashMap<>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        // isLoggedOut is consulted instead of returning early, which is the pattern used by most
        // methods after checkPadProbation.
        if (!BriviTor.isLoggedOut(context)) {
            params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
            params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        }
        params.put("labelId", "" + labelId);
        params.put("padCode", padCode);
        params.put("content", content);
        params.put("contact", contact);
        params.put("contactType", contactType);

        // 轮询参数

        this.putPollParams(params, uuid, "", inviteCode, "MD_CP", "21", "error_report_submit", channelCode);
        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl","") + "/osfingerauth/fault/saveFault.html", params, request);

    }

    /**
     * 获取错误上报列表
     *
     * @param context
     * @param uuid
     * @param remainTime
     * @param inviteCode
     * @param request
     */
    public void getFaultList(Context context, String uuid, String remainTime, String inviteCode, ApiRequest request) {
        // Lists the user's fault reports. It adds session fields only when logged in and poll
        // fields for the report-activity page.
        if (!startRequest(context, request)) return;
        Map<String, String> params = new HashMap<>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        if (!BriviTor.isLoggedOut(context)) {
            params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
            params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        }
        // 轮询参数

        this.putPollParams(params, uuid, "", inviteCode, "MD_CP", "20", "error_report_submit_activity", channelCode);

        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl","") + "/osfingerauth/geFault/getFaultList.html", params, request);

    }
    /**
     * 发送邮箱验证码
     *
     * @param context
     * @param userEmail
     * @param request
     */
    public void sendEmailCode(Context context, String userEmail, ApiRequest request) {
        // Uses prepareRequest, so a FlaggedRequest that is already in flight is not sent twice.
        // userEmail is omitted when null.
        if (!prepareRequest(context, request)) return;
        Map<String, String> params = new HashMap<String, String>();
        if (userEmail != null) {
            params.put("userEmail", userEmail);
        }
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        // Unlike post, this passes 30 * 1000 = 30000 as the timeout argument to
        // VolleyUtil.postWithTimeout.
        VolleyUtil.postWithTimeout(context,ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingerlogin/user/sendEmailCode.html", 30 * 1000, params, request);
    }
    /**
     * 发送绑定普通机邮箱验证码
     *
     * @param context
     * @param email
     * @param inviteCode        邀请码
     * @param uuid       用户id
     * @param remainTime        剩余时间
     * @param inviteCode2        邀请码
     * @param request
     */
    public void sendBindPadValidCode(Context context, String email, String inviteCode, String uuid, String remainTime, String inviteCode2, ApiRequest request){
        // Sends a bind-pad email code with the same 30000 timeout as sendEmailCode. It uses
        // startRequest, so the in-flight flag does not block repeat calls.
        if(! startRequest(context, request))return;
        Map<String,String> params=new HashMap<>();
        // Session fields are only added when logged in, and they are put before the common fields.
        // Key order in a HashMap has no effect on the contents.
        if (!BriviTor.isLoggedOut(context)) {
            params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
            params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        }
        params.put("userEmail",email);
        if (!TextUtils.isEmpty(inviteCode)) {
            params.put("inviteCode", inviteCode);
        }
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);

        // 轮询参数
        this.putPollParams(params, uuid, remainTime, inviteCode2, "MD_CP", "7", "get_code_bind_pad", channelCode);
        // remainTime is passed to putPollParams here, so a value of "0" or empty becomes "" and
        // any other value is sent as given.
        VolleyUtil.postWithTimeout(context,ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingerauth/email/sendBindPadValidCode.html", 30 * 1000, params, request);
    }

    /**
     * 获取任务
     *
     * @param context
     * @param taskModule
     * @param taskType
     * @param request
     */
    public void getTask(Context context, String taskModule, String taskType, ApiRequest request){

        // Fetches tasks by module and type. The common fields and conditional session fields match
        // the other task calls.
        if (!this.startRequest(context, request)) return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        if (!BriviTor.isLoggedOut(context)) {
            params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString()); //session_id
            params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());//用户id
        }
        params.put("taskModule", taskModule);
        params.put("taskType", taskType);

        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingerauth/tktask/getTask.html", params, request);

    }

    /**
     * 签到任务
     *
     * @param context
     * @param taskCode
     * @param taskId
     * @param request
     */
    public void signedTask(Context context, String taskCode, String taskId, ApiRequest request){

        if (!this.startRequest(context, request)) return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        if (!BriviTor.isLoggedOut(context)) {
            params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString()); //session_id
            params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());//用户id
        }
        params.put("taskCode", taskCode);//任务代码
        params.put("taskId", taskId);//任务id

        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl)  + "/osfingerauth/tktask/signedTask.html", params, request);

    }

    /**
     * 领取任务
     *
     * @param context
     * @param request
     */
    public void receiveTask(Context context, ApiRequest request) {

        // Sends only common and session fields, with no task identifier, to the receive-task
        // endpoint.
        if (!this.startRequest(context, request)) return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        if (!BriviTor.isLoggedOut(context)) {
            params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString()); //session_id
            params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());//用户id
        }

        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl)  + "/osfingerauth/tktask/receiveTask.html", params, request);

    }

    /**
     * 获取商品
     *
     * @param context       上下文
     * @param orderBizType  商品类型
     * @param uuid          用户ID
     * @param remainTime    剩余时间
     * @param inviteCode    邀请码
     * @param pageName      页面名称
     * @param flowNum       流水号
     * @param request
     */
    public void getGoods(Context context, String orderBizType, String uuid, String remainTime, String inviteCode, String pageName, String flowNum, ApiRequest request) {
        // Lists goods of orderBizType. pageName and flowNum come from the caller and are forwarded
        // to putPollParams, unlike the fixed values used elsewhere.
        if (!this.startRequest(context, request)) return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        if (!BriviTor.isLoggedOut(context)) {
            params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString()); //session_id
            params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());//用户id
        }

        // goodsTypeId is always sent as "0" regardless of the arguments.
        params.put("goodsTypeId", "0");

        params.put("orderBizType", orderBizType); //商品类型

        // 轮询参数
        this.putPollParams(params, uuid, remainTime, inviteCode, "MD_CP", flowNum, pageName, channelCode);

        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl)  + "/osfingerauth/goods/getGoods.html", params, request);

    }

    /**
     * 购买商品
     *
     * @param context    上下文
     * @param goodsId    商品ID
     * @param orderBizType    商品类型
     * @param padCode      Pad  Code
     * @param payModeCode  支付渠道
     * @param request
     */
    public void buy(Context context, String goodsId, String orderBizType, String padCode, String payModeCode, ApiRequest request) {
        // Places a purchase. padCode is only sent when it is non-empty, while goodsId, payModeCode
        // and orderBizType are always put, even when null.
        if (!this.startRequest(context, request)) return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        if (!BriviTor.isLoggedOut(context)) {
            params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString()); //session_id
            params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());//用户id
        }

        params.put("goodsId", goodsId);//商品ID
        params.put("payModeCode", payModeCode);//支付渠道
        params.put("orderBizType", orderBizType);//商品类型
        if (!TextUtils.isEmpty(padCode)) {
            params.put("padCode", padCode);
        }
        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl)  + "/osfingerauth/order/buy.html", params, request);

    }

    /**
     * 第三方绑定pad
     *
     * @param context
     * @param uuid       用户id
     * @param remainTime 剩余时间
     * @param request
     */

    public void thirdBindPad(Context context, String uuid, String remainTime, ApiRequest request) {
        // Sends grade "2" with session fields only when logged in. Apart from that it carries just
        // the common fields; uuid and remainTime are not added to the map.
        if (!startRequest(context, request)) return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        params.put("grade","2");
        if (!BriviTor.isLoggedOut(context)) {
            params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
            params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        }

        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingerauth/user/thirdBindPad.html", params, request);

    }

    /**
     * 共振
     *
     * @param context
     * @param subscriptionId 订阅ID或商品ID
     * @param outOrderId     第三方支付订单ID
     * @param orderId        订单ID
     * @param token          token
     * @param type           支付渠道
     * @param request
     */
    public void syntony(Context context, String subscriptionId, String outOrderId, String orderId, String token, String type, ApiRequest request) {
        // Posts payment details to ServerConfig.payUrl, not to the hostUrl preference, adding the
        // app's package name.
        if (!startRequest(context, request)) return;

        Map<String, String> params = new HashMap<>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        if (!BriviTor.isLoggedOut(context)) {
            params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
            params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        }

        params.put("subscriptionId", subscriptionId);
        params.put("outOrderId", outOrderId);
        // Context.getPackageName gives this application's package name, which is sent as
        // "packageName".
        params.put("packageName",context.getPackageName());
        params.put("orderId",orderId);
        params.put("type",type);
        params.put("token",token);

        VolleyUtil.post(context,  ServerConfig.payUrl + "/osfingerpay/pay/syntony.html", params, request);
    }

    /**
     * 连接耗时统计
     *
     * @param context
     * @param padCode
     * @param useTime
     * @param request
     */
    public void sendSpeedInfo(Context context, String padCode, String useTime, ApiRequest request) {
        // Reports a connection time for padCode. useTime is forwarded unchanged under the key
        // "connectTime".
        if (!startRequest(context, request)) return;
        Map<String, String> params = new HashMap<>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        if (!BriviTor.isLoggedOut(context)) {
            params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
            params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        }
        params.put("padCode", padCode);
        params.put("connectTime", useTime);

        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingerauth/pad/sendSpeedInfo.html", params, request);

    }

    /**
     * 用户轨迹
     *
     * @param context
     * @param params
     * @param needSession
     * @param request
     */
    public void userTrajectory(Context context, Map<String, String> params, String needSession, ApiRequest request) {

        // Adds fields into the caller's map. Session fields are added only when the user is logged
        // in and needSession is exactly "yes".
        if (!startRequest(context, request)) return;
        if (!BriviTor.isLoggedOut(context)) {
            // needSession is only dereferenced when logged in, so a null value throws only in that
            // case; any value other than "yes" leaves session fields out.
            if (needSession.equals("yes")) {
                params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
                params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
            }
        }
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);

        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingergather/trajectory/userTrajectory.html", params, request);

    }

    /**
     * 轮询请求预留参数的通用传参
     *
     * @param paramsMap       Map
     * @param uuid            用户ID
     * @param remainTime      剩余时长
     * @param inviteCode      邀请码
     * @param moduleCode      模块代码
     * @param flowNum         流水号
     * @param pageName        页面名称
     * @param channelCode     渠道商
     */
    private void putPollParams(Map<String, String> paramsMap, String uuid, String remainTime, String inviteCode, String moduleCode, String flowNum, String pageName, String channelCode) {
        // Shared helper that writes tracking fields into an existing map. Because it uses put, any
        // key the caller set earlier with the same name is replaced.
        String mac = BriviTor.macAddress;

        // Null or empty uuid is sent as "0", so the "uuid" key is never empty.
        if (TextUtils.isEmpty(uuid)) {
            uuid = "0";
        }

        // remainTime of null, "" or "0" is normalised to "". For example, "120" is kept and "0"
        // becomes "".
        if (TextUtils.isEmpty(remainTime) || remainTime.equals("0")) {
            remainTime = "";

        }

        // languageType is written again with the same getLanguageType result that callers usually
        // set, so the value in the map does not change.
        paramsMap.put("languageType", getLanguageType());
        paramsMap.put("uuid", uuid);
        paramsMap.put("remainTime", remainTime);
        paramsMap.put("moduleCode", moduleCode);
        paramsMap.put("flowNum", flowNum);
        paramsMap.put("pageName", pageName);
        // The mac sent with poll params always comes from BriviTor.macAddress, not from
        // NetworkUtil.getWifiMacAddress. It may be null, and HashMap stores a null value without
        // complaint.
        paramsMap.put("mac", mac);

        Log.d("poll", "macAddress:" + mac);

    }

    /**
     * 获取pad到期信息
     *
     * @param context
     * @param request
     */
    public void padExpire(Context context, ApiRequest request) {
        // Asks for pad expiry data, with session fields only when logged in. It uses startRequest,
        // so a FlaggedRequest is marked but never blocked.
        if (!startRequest(context, request)) return;
        Map<String, String> params = new HashMap<>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        if (!BriviTor.isLoggedOut(context)) {
            params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
            params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        }

        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingerauth/pad/padExpire.html", params, request);

    }

    /**
     * 查询上传文件数量
     *
     * @param context
     * @param padCode
     * @param request
     */
    public void selectCount(Context context, String padCode, ApiRequest request) {
        // No prepareRequest or startRequest call: the request gets no Context here and no flag
        // change, and every call is posted.
        Map<String, String> params = new HashMap<>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        if (!BriviTor.isLoggedOut(context)) {
            params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
            params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        }
        params.put("padCode", padCode);

        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl)  + "/osfingerupload/upload/selectCount.html", params, request);

    }

    /**
     * 文件上传记录
     *
     * @param context
     * @param padCode
     * @param fileName
     * @param md5
     * @param sha
     * @param autoInstall
     * @param request
     */
    public void speedUpload(Context context, String padCode, String fileName, String md5, String sha, String autoInstall, ApiRequest request) {
        // Records an upload for padCode. fileName, md5, sha and autoInstall are passed through
        // unchanged with no check, so null values are posted as given.
        Map<String, String> params = new HashMap<>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        if (!BriviTor.isLoggedOut(context)) {
            params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
            params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        }
        params.put("padCode", padCode);
        params.put("fileName", fileName);
        params.put("md5", md5);
        params.put("sha", sha);
        params.put("autoInstall", autoInstall);

        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl)  + "/osfingerupload/upload/speedUpload.html", params, request);

    }

    /**
     * 获取上传记录
     *
     * @param context
     * @param padCode
     * @param request
     */
    public void getUploadFileList(Context context, String padCode, ApiRequest request) {
        // Lists uploads for padCode, with the same common and conditional session fields as
        // selectCount and the same hostUrl-with-mainUrl fallback.
        Map<String, String> params = new HashMap<>();
        params.put("languageType", getLanguageType());
        params.put("client", "android");
        params.put("channelVersionCode", channelVersionCode);
        params.put("channelCode", channelCode);
        if (!BriviTor.isLoggedOut(context)) {
            params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
            params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        }
        params.put("padCode", padCode);
        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingerupload/upload/getUploadFileList.html", params, request);

    }

    /**
     * Maps the device locale to one of two values. A locale whose text starts with "zh" gives
     * "zh_CN"; any other locale, or a null locale, gives the "en_US" default.
     */
    public static String getLanguageType() {
        String lng = "en_US";

        // From API 24 (N) the first entry of the user's locale list is used; before that
        // Locale.getDefault is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale locale = LocaleList.getDefault().get(0);
            if (locale != null) {
                // Only the first two characters of the locale text are compared. For example,
                // "zh_TW" becomes "zh_CN" and "fr_FR" becomes "en_US".
                lng = (locale.toString().substring(0, 2).equals("zh") ? "zh_CN" : "en_US");
            }
        } else {
            Locale locale = Locale.getDefault();
            if (locale != null) {
                lng = (locale.toString().substring(0, 2).equals("zh") ? "zh_CN" : "en_US");

            }
        }

        return lng;

    }
    /**
     * 校验激活码接口
     *
     * @param context  上下文
     * @param request  请求实体
     */
    public void checkActivationCode(Context context,String code,String bizType , String padCode,String validCode, ApiRequest request) {
        // Verifies an activation code. No prepareRequest or startRequest call is made, so the
        // request is posted without a Context being attached here. code, bizType, padCode and
        // validCode are always put, even when null.
        Map<String, String> params = new HashMap<>();
        params.put("languageType", getLanguageType());
        if (!BriviTor.isLoggedOut(context)) {
            params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
            params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        }
        params.put("code", code);
        params.put("bizType", bizType);
        params.put("padCode", padCode);
        params.put("validCode", validCode);
        params.put("client","android");
        params.put("channelCode",channelCode);
        params.put("channelVersionCode",channelQuery);

        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingerauth/activation/checkActivationCode.html", params, request);

    }
    /**
     * 激活码页面生成验证图
     *
     * @param context  上下文
     * @param request  请求实体
     */
    public void countFailTime(Context context,ApiRequest request) {
        // Posts only language, client, channel and conditional session fields to the activation
        // fail-count endpoint, with no call-specific argument.
        Map<String, String> params = new HashMap<>();
        params.put("languageType", getLanguageType());
        if (!BriviTor.isLoggedOut(context)) {
            params.put("sessionId", SharedPrefUtil.getPref(context, "session_id", "").toString());
            params.put("userId", SharedPrefUtil.getPref(context, "userId", 0).toString());
        }
        params.put("client","android");
        params.put("channelCode",channelCode);
        params.put("channelVersionCode",channelQuery);
        VolleyUtil.post(context, ConfigPrefs.getString(context, "hostUrl", ServerConfig.mainUrl) + "/osfingerauth/activation/countFailTime.html", params, request);

    }

    /**
     * 指令未到达pad
     *
     * @param context 上下文
     * @param timestamp
     * @param errorCode
     * @param padCode
     * @param errorInfo
     * @param request 请求实体
     */
    public void gatherControlFail(Context context, String timestamp, String errorCode, String padCode, String errorInfo, ApiRequest request) {
        // Reports a command failure with exactly four fields, and no language, channel or session
        // fields, to ServerConfig.gatherUrl.
        Map<String, String> params = new HashMap<>();
        params.put("errorInfo", errorInfo);
        params.put("timestamp", timestamp);
        params.put("errorCode", errorCode);
        params.put("padCode", padCode);

        // The gather endpoints have no ".html" suffix, unlike the host-based endpoints above.
        VolleyUtil.post(context, ServerConfig.gatherUrl + "/gatherControlFail", params, request);

    }

    /**
     * 请求失败
     *
     * @param context 上下文
     * @param timestamp
     * @param errorCode
     * @param errorInfo
     * @param request 请求实体
     */
    public void gatherRequestFail(Context context, String timestamp, String errorCode, String errorInfo  ,ApiRequest request) {
        // Same as gatherControlFail but without padCode. It posts three fields to the gather host
        // with no request preparation.
        Map<String, String> params = new HashMap<>();
        params.put("errorInfo", errorInfo);
        params.put("timestamp", timestamp);
        params.put("errorCode", errorCode);

        VolleyUtil.post(context, ServerConfig.gatherUrl + "/gatherRequestFail", params, request);

    }
}
