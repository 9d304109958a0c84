/*
 * Turns fastjson response objects into the app's beans, reading everything from the top-level
 * resultInfo key. The list parsers fill or refill a list the caller passes in and, apart from
 * parsePayPackages, catch every failure and only write a debug log, so callers learn of errors
 * through a null return or an unchanged or partly filled list. parseControlBean and parsePads read
 * the same pad fields into Pad, while regroup and its three private builders copy the control, pad
 * and video sections into a new, trimmed JSONObject instead of beans. The parser keeps no state
 * and is reached through getInstance.
 */
package com.brivitor.tw.api;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivitor.tw.bean.ControlBean;
import com.brivitor.tw.bean.ControlInfoBean;
import com.brivitor.tw.bean.FaultBean;
import com.brivitor.tw.bean.Message;
import com.brivitor.tw.bean.Orders;
import com.brivitor.tw.bean.Pad;
import com.brivitor.tw.bean.PadControlBean;
import com.brivitor.tw.bean.PayPackage;
import com.brivitor.tw.bean.UserInfo;
import com.brivitor.tw.bean.VideoBean;
import com.brivitor.tw.bean.VideoInfoBean;
import com.brivitor.tw.util.DefaultValueUtil;
import com.brivitor.tw.util.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ResponseParser {
    /**
     * The single shared parser, null until the first getInstance call creates it.
     */
    private static ResponseParser instance = null;

    /**
     * Creates the instance on first use with a plain null check and no locking, then returns that
     * same object on every later call.
     */
    public static ResponseParser getInstance() {
        if (instance == null) {
            instance = new ResponseParser();
        }
        return instance;
    }


    /**
     * Returns the resultInfo value as text; fastjson's getString gives null when the key is
     * absent, so a missing key reaches the caller as null rather than as an exception.
     */
    public String getResultInfo(JSONObject jo) {
        return jo.getString("resultInfo");
    }

    /**
     * Replaces the contents of messageList with one Message per element of the resultInfo array.
     * Any exception ends parsing with only a debug log and a normal return, so messages added
     * before the failing element stay in the list.
     */
    public void parseMessages(JSONObject jo, List<Message> messageList) {
        try {
            JSONArray jsonArray = jo.getJSONArray("resultInfo");
            // getJSONArray returns null for a missing key; throwing here sends that case to the
            // catch before the list is cleared, so the caller's previous messages stay in place.
            if (jsonArray == null) {
                throw new ResponseParseException("parse message error with KEY resultInfo");
            }
            messageList.clear();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String noticeTitle = jsonObject.getString("noticeTitle");
                String noticeContent = jsonObject.getString("noticeContent");
                String popStatus = jsonObject.getString("popStatus");
                // getInteger returns null for an absent field, and the fallbacks passed differ: 0
                // for noticeId but 1 for userNoticeId.
                Integer noticeId = DefaultValueUtil.defaultInteger(jsonObject.getInteger("noticeId"), 0);
                Integer userNoticeId = DefaultValueUtil.defaultInteger(jsonObject.getInteger("userNoticeId"), 1);
                String userNoticeStatus = jsonObject.getString("userNoticeStatus");
                String createTime = jsonObject.getString("createTime");
                // Message receives userNoticeId before noticeId, the reverse of the order in which
                // they are read above.
                messageList.add(new Message(noticeTitle, noticeContent, popStatus, userNoticeId, noticeId, userNoticeStatus, createTime));
            }

        } catch (Exception e) {
            Log.d("cloudPhoneParser", "parseMessageList json error" + e.getMessage());
        }
    }

    /**
     * Appends one Orders per entry of resultInfo.orderList without clearing orderList first, so
     * calling it twice with the same list and a response holding 3 orders leaves 6 entries.
     */
    public void parseOrders(JSONObject jo, List<Orders> orderList) {
        try {
            JSONObject jsonObject = jo.getJSONObject("resultInfo");
            if (jsonObject == null) {
                throw new ResponseParseException("parse message error with KEY resultInfo");
            }
            JSONArray jsonArray = jsonObject.getJSONArray("orderList");
            // A resultInfo without orderList counts as no orders: nothing is added and nothing is
            // logged.
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String orderId = object.getString("orderId");
                    // orderPrice uses getIntValue and so becomes 0 when absent, while onlineTime
                    // uses getInteger and stays null, which Orders receives unchanged.
                    int orderPrice = object.getIntValue("orderPrice");
                    Integer onlineTime = object.getInteger("onlineTime");
                    String orderCreateTime = object.getString("orderCreateTime");
                    String orderStatus = object.getString("orderStatus");
                    orderList.add(new Orders(orderId, orderPrice, onlineTime, orderCreateTime, orderStatus));
                }
            }
        } catch (Exception e) {
            // Orders appended before the failing entry remain in the caller's list.
            Log.d("cloudPhoneParser", "parseMessageList json error" + e.getMessage());
        }
    }

    /**
     * Builds a new UserInfo from resultInfo; the userInfo argument is only overwritten, so its
     * incoming value is never returned. Any failure, including a missing resultInfo, yields null.
     */
    public UserInfo parseUserInfo(JSONObject jsonInfo, UserInfo userInfo, Context context) {
        try {
            JSONObject jsonObject = jsonInfo.getJSONObject("resultInfo");
            if (jsonObject == null) {
                throw new ResponseParseException("parse task error with KEY resultInfo");
            }

            String imageUrl = DefaultValueUtil.defaultString(jsonObject.getString("imageUrl"), "");
            // With no nickName in the response, the fallback is the preference read under the key
            // username, with an empty-string default.
            String nickName = DefaultValueUtil.defaultString(jsonObject.getString("nickName"), (String) SharedPrefUtil.getPref(context, "username", ""));
            String userEmail = DefaultValueUtil.defaultString(jsonObject.getString("userEmail"), "");
            // rbcAmount is read with getInteger, so an absent value reaches its fallback as null,
            // and that fallback is -1 rather than 0.
            Integer rbcAmount = DefaultValueUtil.defaultInteger(jsonObject.getInteger("rbcAmount"), -1);
            // The remaining counters use getIntValue, which yields a primitive 0 for a missing or
            // null field, so the value handed to the fallback helper is never null.
            Integer freeRate = DefaultValueUtil.defaultInteger(jsonObject.getIntValue("freeRate"), 0);
            Integer vipRate = DefaultValueUtil.defaultInteger(jsonObject.getIntValue("vipRate"), 0);
            Integer scoreAmount = DefaultValueUtil.defaultInteger(jsonObject.getIntValue("scoreAmount"), 0);
            Integer scoreGrade = DefaultValueUtil.defaultInteger(jsonObject.getIntValue("scoreGrade"), 0);
            Integer nextScoreAmount = DefaultValueUtil.defaultInteger(jsonObject.getIntValue("nextScoreAmount"), 0);
            Integer currentScoreAmount = DefaultValueUtil.defaultInteger(jsonObject.getIntValue("currentScoreAmount"), 0);
            userInfo = new UserInfo(imageUrl, nickName, userEmail, rbcAmount, freeRate, vipRate, scoreAmount, scoreGrade, nextScoreAmount, currentScoreAmount);
        } catch (Exception e) {
            // Drops any partly built state so failure shows only as a null return.
            userInfo = null;
            Log.d("cloudPhoneParser", " parseExchangePackage json error: " + e.getMessage());
        }
        return userInfo;
    }

    /**
     * Replaces faultBeanList with one FaultBean per resultInfo element, clearing it only after the
     * array is found, as parseMessages does.
     */
    public void parseFaultTypes(JSONObject jo, List<FaultBean> faultBeanList) {
        try {
            JSONArray jsonArray = jo.getJSONArray("resultInfo");
            if (jsonArray == null) {
                throw new ResponseParseException("parse game package records error with KEY resultInfo");
            }
            faultBeanList.clear();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // getInteger is unboxed to int here, so an entry without classId throws a
                // NullPointerException; the catch logs it and entries added before it stay in the
                // list.
                int classId = jsonObject.getInteger("classId");
                String className = jsonObject.getString("className");
                faultBeanList.add(new FaultBean(classId, className));
            }

        } catch (Exception e) {
            Log.d("cloudPhoneParser", " parseFaultTypeList json error: " + e.getMessage());
        }
    }

    /**
     * Builds a new response holding only resultCode and a resultInfo with controlList, padList and
     * videoList, each rebuilt by its builder with just the fields those builders copy. The
     * builders catch their own errors and return null, so one bad section becomes a null entry
     * while the others survive; only a failure outside them, such as a null jo, makes the whole
     * result null.
     */
    public JSONObject regroup(JSONObject jo) throws JSONException {

        JSONObject ret;
        try {
            ret = new JSONObject();
            // getIntValue copies a missing resultCode as 0.
            int resultcode = jo.getIntValue("resultCode");
            ret.put("resultCode", resultcode);
            // If resultInfo is absent this is null, each builder then fails on its first lookup,
            // and all three lists in the copy become null while resultCode is still kept.
            JSONObject infoj = jo.getJSONObject("resultInfo");
            JSONObject resultInfo = new JSONObject();
            // Each builder receives the same source object and runs independently of the others.
            resultInfo.put("controlList", buildControlArray(infoj));
            resultInfo.put("padList", buildPadArray(infoj));
            resultInfo.put("videoList", buildVideoArray(infoj));
            ret.put("resultInfo", resultInfo);
        } catch (Exception e) {
            ret = null;
            Log.d("cloudPhoneParser", " onRegroup json error: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Copies each control's controlCode and, from its controlInfoList, only controlIp and
     * controlPort into new objects. A missing controlList or controlInfoList makes size() throw,
     * and the catch turns that into a null return, discarding any controls already copied.
     */
    private JSONArray buildControlArray(JSONObject jo) throws JSONException {
        JSONArray controlsJsonArray = null;
        try {
            controlsJsonArray = new JSONArray();
            JSONArray controllist = jo.getJSONArray("controlList");
            int size = controllist.size();
            for (int i = 0; i < size; i++) {
                JSONObject oneControlj = controllist.getJSONObject(i);
                JSONObject oneControl = new JSONObject();
                String controlCode = oneControlj.getString("controlCode");
                oneControl.put("controlCode", controlCode);
                JSONArray controInfostlist = oneControlj.getJSONArray("controlInfoList");
                JSONArray controInfos = new JSONArray();
                int size1 = controInfostlist.size();
                for (int j = 0; j < size1; j++) {
                    JSONObject oneControInfo = controInfostlist.getJSONObject(j);
                    JSONObject oneControInfoTemp = new JSONObject();
                    String controlIp = oneControInfo.getString("controlIp");
                    // getIntValue turns a missing port into 0 in the copy.
                    int controlPort = oneControInfo.getIntValue("controlPort");
                    oneControInfoTemp.put("controlIp", controlIp);
                    oneControInfoTemp.put("controlPort", controlPort);
                    controInfos.add(oneControInfoTemp);
                }
                oneControl.put("controlInfoList", controInfos);
                controlsJsonArray.add(oneControl);
            }
        } catch (Exception e) {
            controlsJsonArray = null;
            Log.d("cloudPhoneParser", " getControList json error: " + e.getMessage());
        }
        return controlsJsonArray;
    }

    /**
     * Copies five string fields per pad: controlCode, padCode, padStatus, padType and videoCode,
     * with absent ones put as null values. A missing padList fails on size() and yields null.
     */
    private JSONArray buildPadArray(JSONObject jo) throws JSONException {
        JSONArray padsJsonArray = null;
        try {
            padsJsonArray = new JSONArray();

            JSONArray padlist = jo.getJSONArray("padList");
            // An empty padList gives an empty array, not null.
            int size = padlist.size();
            for (int i = 0; i < size; i++) {
                JSONObject onePadj = padlist.getJSONObject(i);
                JSONObject onePad = new JSONObject();
                onePad.put("controlCode", onePadj.getString("controlCode"));
                onePad.put("padCode", onePadj.getString("padCode"));
                onePad.put("padStatus", onePadj.getString("padStatus"));
                onePad.put("padType", onePadj.getString("padType"));
                onePad.put("videoCode", onePadj.getString("videoCode"));
                padsJsonArray.add(onePad);
            }
        } catch (Exception e) {
            padsJsonArray = null;
            Log.d("cloudPhoneParser", " getPadList json error: " + e.getMessage());
        }
        return padsJsonArray;
    }

    /**
     * Copies each video's videoCode and, per videoInfoList entry, context, domain, port and
     * protocol; a missing videoList or videoInfoList yields null for the whole array, as in
     * buildControlArray.
     */
    private JSONArray buildVideoArray(JSONObject jo) throws JSONException {
        JSONArray videosJsonarray = null;
        try {
            videosJsonarray = new JSONArray();
            JSONArray videolist = jo.getJSONArray("videoList");
            int size = videolist.size();
            for (int i = 0; i < size; i++) {
                JSONObject oneVideoj = videolist.getJSONObject(i);
                JSONObject oneVideo = new JSONObject();
                oneVideo.put("videoCode", oneVideoj.getString("videoCode"));
                JSONArray videoInfostlist = oneVideoj.getJSONArray("videoInfoList");
                JSONArray videoInfos = new JSONArray();
                int size1 = videoInfostlist.size();
                for (int j = 0; j < size1; j++) {
                    JSONObject oneVideoInfo = videoInfostlist.getJSONObject(j);
                    JSONObject oneVideoInfoTemp = new JSONObject();
                    String videoContext = oneVideoInfo.getString("videoContext");
                    String videoDomain = oneVideoInfo.getString("videoDomain");
                    int videoPort = oneVideoInfo.getIntValue("videoPort");
                    String videoProtocol = oneVideoInfo.getString("videoProtocol");
                    oneVideoInfoTemp.put("videoContext", videoContext);
                    oneVideoInfoTemp.put("videoDomain", videoDomain);
                    oneVideoInfoTemp.put("videoPort", videoPort);
                    oneVideoInfoTemp.put("videoProtocol", videoProtocol);
                    videoInfos.add(oneVideoInfoTemp);
                }
                oneVideo.put("videoInfoList", videoInfos);
                videosJsonarray.add(oneVideo);
            }
        } catch (Exception e) {
            videosJsonarray = null;
            Log.d("cloudPhoneParser", " getVideoList json error: " + e.getMessage());
        }

        return videosJsonarray;
    }

    /**
     * Builds a PadControlBean from the controlList, padList and videoList under resultInfo, in
     * that order, and also refills the caller's padList with the parsed pads. The order matters to
     * the caller's list: an empty controlList returns null before padList is touched, while a
     * missing videoList fails after padList has been refilled, so the method returns null yet
     * padList holds the new pads.
     */
    public PadControlBean parseControlBean(JSONObject jo, List<Pad> padList) {
        PadControlBean ctrlbean = null;
        try {
            JSONObject jsonControl = jo.getJSONObject("resultInfo");

            if (jsonControl == null) {
                throw new ResponseParseException("error accessing control node information");
            }

            // Every failure path below ends in null, so a non-null result always carries non-empty
            // controls, pads and videos.
            ctrlbean = new PadControlBean();

            //----------------control-----------------
            JSONArray controlArray = jsonControl.getJSONArray("controlList");

            // An empty or missing controlList is a plain null return, not an exception, so nothing
            // is logged and padList keeps its old contents.
            if (controlArray == null || controlArray.size() == 0) {
                return null;
            }

            List<ControlBean> list_controls = new ArrayList<ControlBean>();
            for (int i = 0; i < controlArray.size(); i++) {
                ControlBean controlbean = new ControlBean();
                JSONObject oneControl = controlArray.getJSONObject(i);
                controlbean.setControlCode(oneControl.getString("controlCode"));

                // A control without controlInfoList makes size() below throw, failing the whole
                // parse.
                JSONArray controInfostlist = oneControl.getJSONArray("controlInfoList");

                ArrayList<ControlInfoBean> controInfos = new ArrayList<ControlInfoBean>();
                for (int j = 0; j < controInfostlist.size(); j++) {
                    JSONObject oneControInfo = controInfostlist.getJSONObject(j);
                    ControlInfoBean controlInfobean = new ControlInfoBean();
                    controlInfobean.setControlIp(oneControInfo.getString("controlIp"));
                    controlInfobean.setControlPort(oneControInfo.getIntValue("controlPort"));
                    controInfos.add(controlInfobean);
                }

                controlbean.setControlInfoList(controInfos);
                list_controls.add(controlbean);
            }

            ctrlbean.setControls(list_controls);

            //----------------------pad---------------------
            JSONArray padlist = jsonControl.getJSONArray("padList");

            // Cleared before the emptiness check, so an empty or missing padList leaves the caller
            // with an empty list and a null result.
            padList.clear();
            if (padlist == null || padlist.size() == 0) {
                throw new ResponseParseException("failed to get pad list data");
            }

            for (int i = 0; i < padlist.size(); i++) {
                JSONObject pad = padlist.getJSONObject(i);

                String recoveryStatus = DefaultValueUtil.defaultString(pad.getString("recoveryStatus"), "addable"); //回收状态
                String padCode = DefaultValueUtil.defaultString(pad.getString("padCode"), "无");
                String padName = DefaultValueUtil.defaultString(pad.getString("padName"), "无");
                // leftOnlineTime and leftControlTime use getIntValue, so a missing value arrives
                // as 0 rather than null, unlike leftRecoveryDays, which is read with getInteger.
                Integer leftOnlineTime = DefaultValueUtil.defaultInteger(pad.getIntValue("leftOnlineTime"), -1);
                Integer leftControlTime = DefaultValueUtil.defaultInteger(pad.getIntValue("leftControlTime"), 0);
                Integer leftRecoveryDays = DefaultValueUtil.defaultInteger(pad.getInteger("leftRecoveryDays"), -1);
                // getLongValue yields 0 for a missing expireTime, while leftTimeInMilliSecond
                // further down uses getLong, which yields null.
                long expireTime = DefaultValueUtil.defaultLong(pad.getLongValue("expireTime"), 0L);
                // The padStatus fallback here is 2, whereas parsePads passes 0 for the same field.
                String padStatus = DefaultValueUtil.defaultString(pad.getString("padStatus"), "2");
                String maintStatus = DefaultValueUtil.defaultString(pad.getString("maintStatus"), "0");
                String padGrade = DefaultValueUtil.defaultString(pad.getString("padGrade"), "0");
                Integer adPlayTime = DefaultValueUtil.defaultInteger(pad.getIntValue("adPlayTime"), 0);
                String roomName = DefaultValueUtil.defaultString(pad.getString("roomName"), "无");
                String uploadServer = DefaultValueUtil.defaultString(pad.getString("uploadServer"), "无");
                Integer offlineNotifyStatus = DefaultValueUtil.defaultInteger(pad.getInteger("offlineNotifyStatus"), 0);
                Integer leftTimeInHour = DefaultValueUtil.defaultInteger(pad.getInteger("leftTimeInHour"), 0);
                Integer leftTimeInMinute = DefaultValueUtil.defaultInteger(pad.getInteger("leftTimeInMinute"), 0);
                Integer leftTimeInSecond = DefaultValueUtil.defaultInteger(pad.getInteger("leftTimeInSecond"), 0);
                String padGrantStatus = DefaultValueUtil.defaultString(pad.getString("padGrantStatus"), "无");
                String padGrantMode = DefaultValueUtil.defaultString(pad.getString("padGrantMode"), "无");

                String videoUrl = DefaultValueUtil.defaultString(pad.getString("videoUrl"), "无");
                String controlCode = DefaultValueUtil.defaultString(pad.getString("controlCode"), "无");
                String videoCode = DefaultValueUtil.defaultString(pad.getString("videoCode"), "无");
                String isPadExpireReminded = DefaultValueUtil.defaultString(pad.getString("padExpireReminded"), "无");
                String padRecoveryStr = DefaultValueUtil.defaultString(pad.getString("padRecoveryStr"), "无"); //手机回收提示语
                String refundStatus = DefaultValueUtil.defaultString(pad.getString("refundStatus"), "-2");
                String useDay = DefaultValueUtil.defaultString(pad.getString("useDay"), "0");
                String padType = DefaultValueUtil.defaultString(pad.getString("padType"), "无");
                // padId is kept as a primitive int, with -1 passed as its fallback.
                int padId = DefaultValueUtil.defaultInteger(pad.getInteger("padId"), -1);
                String expireFlag = DefaultValueUtil.defaultString(pad.getString("expireFlag"), "0");
                String isToolate = DefaultValueUtil.defaultString(pad.getString("isTooLate"), "-1");//是否迟到禁止
                String controlProtocol = DefaultValueUtil.defaultString(pad.getString("controlProtocol"), "2.0");
                long leftTimeInMilliSecond = DefaultValueUtil.defaultLong(pad.getLong("leftTimeInMilliSecond"), 0L);
                // Pad's constructor takes 29 positional values in an order unlike the reads above,
                // for example maintStatus comes after leftTimeInMinute and leftTimeInSecond after
                // leftTimeInMilliSecond; parsePads passes the same order.
                Pad padtmp = new Pad(recoveryStatus, padCode, padName, leftOnlineTime, leftControlTime, leftRecoveryDays,
                        padStatus, padGrade, adPlayTime, roomName, uploadServer, offlineNotifyStatus, leftTimeInHour, leftTimeInMinute
                        , maintStatus, padGrantStatus, padGrantMode, expireTime, isPadExpireReminded, padRecoveryStr, refundStatus
                        , useDay, padType, padId, expireFlag, isToolate, leftTimeInMilliSecond, leftTimeInSecond, controlProtocol);
                // controlCode, videoUrl and videoCode are set only here; parsePads never reads or
                // sets them.
                padtmp.setControlCode(controlCode);
                padtmp.setVideoUrl(videoUrl);
                padtmp.setVideoCode(videoCode);
                padList.add(padtmp);
            }

            ctrlbean.setPads(padList);

            //--------------------video-----------------------
            List<VideoBean> videoBeanList = new ArrayList<VideoBean>();
            JSONArray videolist = jsonControl.getJSONArray("videoList");

            // Unlike an empty controlList, an empty videoList is thrown as an error, so it is
            // logged with a stack trace.
            if (videolist == null || videolist.size() == 0) {
                throw new ResponseParseException("failed to get video list data");
            }
            for (int i = 0; i < videolist.size(); i++) {
                JSONObject oneVideoj = videolist.getJSONObject(i);
                VideoBean videobean = new VideoBean();
                videobean.setVideoCode(oneVideoj.getString("videoCode"));

                List<VideoInfoBean> listInfobeans = new ArrayList<>();
                JSONArray videoInfostlist = oneVideoj.getJSONArray("videoInfoList");
                // As with controls, a video without videoInfoList throws on size() and fails the
                // parse.
                for (int j = 0; j < videoInfostlist.size(); j++) {
                    VideoInfoBean videoinfobean = new VideoInfoBean();
                    JSONObject oneVideoInfo = videoInfostlist.getJSONObject(j);
                    videoinfobean.setVideoContext(oneVideoInfo.getString("videoContext"));
                    videoinfobean.setVideoDomain(oneVideoInfo.getString("videoDomain"));
                    videoinfobean.setVideoPort(oneVideoInfo.getIntValue("videoPort"));
                    videoinfobean.setVideoProtocol(oneVideoInfo.getString("videoProtocol"));
                    listInfobeans.add(videoinfobean);
                }

                videobean.setVideolist(listInfobeans);
                videoBeanList.add(videobean);
            }

            ctrlbean.setVideos(videoBeanList);
        } catch (Exception e) {
            // Prints the stack trace and logs a fixed message without the exception text, then
            // nulls the bean so callers see only a null return.
            e.printStackTrace();
            Log.d("cloudPhoneParser", " parseControlList json error");
            ctrlbean = null;
        }

        return ctrlbean;
    }

    /**
     * Refills padList from resultInfo.padList and returns that same list object. It reads no
     * control or video sections, only the pad fields shared with parseControlBean.
     */
    public List<Pad> parsePads(JSONObject jo, List<Pad> padList) {
        try {
            JSONObject padJsonObject = jo.getJSONObject("resultInfo");

            if (padJsonObject == null) {
                throw new ResponseParseException("parse pad list error with KEY resultInfo");
            }

            JSONArray padArray = padJsonObject.getJSONArray("padList");
            // A missing padList is an error, but an empty one is accepted and leaves the list
            // empty.
            if (padArray == null) {
                throw new ResponseParseException("parse pad list error with KEY padList");
            }

            // Cleared only after both keys are found, so a response missing either leaves the old
            // pads in place.
            if (padList != null) {
                padList.clear();
            }

            for (int i = 0; i < padArray.size(); i++) {
                JSONObject padObject = padArray.getJSONObject(i);
                String recoveryStatus = DefaultValueUtil.defaultString(padObject.getString("recoveryStatus"), "addable"); //回收状态
                String padCode = DefaultValueUtil.defaultString(padObject.getString("padCode"), "无");
                String padName = DefaultValueUtil.defaultString(padObject.getString("padName"), "无");
                Integer leftOnlineTime = DefaultValueUtil.defaultInteger(padObject.getIntValue("leftOnlineTime"), -1);
                Integer leftControlTime = DefaultValueUtil.defaultInteger(padObject.getIntValue("leftControlTime"), 0);
                Integer leftRecoveryDays = DefaultValueUtil.defaultInteger(padObject.getInteger("leftRecoveryDays"), -1);
                long expireTime = DefaultValueUtil.defaultLong(padObject.getLongValue("expireTime"), 0L);
                String padStatus = DefaultValueUtil.defaultString(padObject.getString("padStatus"), "0");
                String maintStatus = DefaultValueUtil.defaultString(padObject.getString("maintStatus"), "0");
                String padGrade = DefaultValueUtil.defaultString(padObject.getString("padGrade"), "0");
                Integer adPlayTime = DefaultValueUtil.defaultInteger(padObject.getIntValue("adPlayTime"), 0);
                String roomName = DefaultValueUtil.defaultString(padObject.getString("roomName"), "无");
                String uploadServer = DefaultValueUtil.defaultString(padObject.getString("uploadServer"), "无");
                Integer offlineNotifyStatus = DefaultValueUtil.defaultInteger(padObject.getInteger("offlineNotifyStatus"), 0);
                Integer leftTimeInHour = DefaultValueUtil.defaultInteger(padObject.getInteger("leftTimeInHour"), 0);
                Integer leftTimeInMinute = DefaultValueUtil.defaultInteger(padObject.getInteger("leftTimeInMinute"), 0);
                Integer leftTimeInSecond = DefaultValueUtil.defaultInteger(padObject.getInteger("leftTimeInSecond"), 0);
                String padGrantStatus = DefaultValueUtil.defaultString(padObject.getString("padGrantStatus"), "无");
                String padGrantMode = DefaultValueUtil.defaultString(padObject.getString("padGrantMode"), "无");
                String padExpireReminded = DefaultValueUtil.defaultString(padObject.getString("padExpireReminded"), "无");
                String padRecoveryStr = DefaultValueUtil.defaultString(padObject.getString("padRecoveryStr"), "无"); //手机回收提示语
                String refundStatus = DefaultValueUtil.defaultString(padObject.getString("refundStatus"), "-2");
                String useDay = DefaultValueUtil.defaultString(padObject.getString("useDay"), "0");
                String padType = DefaultValueUtil.defaultString(padObject.getString("padType"), "无");
                int padId = DefaultValueUtil.defaultInteger(padObject.getInteger("padId"), -1);
                String expireFlag = DefaultValueUtil.defaultString(padObject.getString("expireFlag"), "0");
                String isToolate = DefaultValueUtil.defaultString(padObject.getString("isTooLate"), "-1");//是否迟到禁止
                String controlProtocol = DefaultValueUtil.defaultString(padObject.getString("controlProtocol"), "2.0");
                long leftTimeInMilliSecond = DefaultValueUtil.defaultLong(padObject.getLong("leftTimeInMilliSecond"), 0L);
                // Same 29-argument constructor and argument order as in parseControlBean.
                padList.add(new Pad(recoveryStatus, padCode, padName, leftOnlineTime, leftControlTime, leftRecoveryDays,
                        padStatus, padGrade, adPlayTime, roomName, uploadServer, offlineNotifyStatus, leftTimeInHour, leftTimeInMinute
                        , maintStatus, padGrantStatus, padGrantMode, expireTime, padExpireReminded, padRecoveryStr, refundStatus
                        , useDay, padType, padId, expireFlag, isToolate, leftTimeInMilliSecond, leftTimeInSecond, controlProtocol));
            }
        } catch (Exception e) {
            // Pads added before the failing entry stay in padList, and that partial list is still
            // returned below.
            e.printStackTrace();
            Log.d("cloudPhoneParser", "parseDeviceList json error");
        }
        return padList;
    }

    /**
     * Appends one PayPackage per resultInfo element without clearing the list, and returns true
     * when at least one package has goodsType 1. It has no try block, so exceptions from fastjson
     * reach the caller, unlike the other parsers.
     */
    public boolean parsePayPackages(JSONObject jo, List<PayPackage> payPackageList) {
        boolean isShowAlipay = false;
        JSONArray payPackageArray = jo.getJSONArray("resultInfo");
        if (payPackageArray == null) {
            // A missing resultInfo is only logged; the list is untouched and the result is false.
            Log.d("PayActivity", "parse PayPackage error with  resultInfo");
        } else {
            for (int i = 0; i < payPackageArray.size(); i++) {
                JSONObject jsonObject = payPackageArray.getJSONObject(i);
                // Null elements are skipped rather than ending the loop.
                if (jsonObject == null) {
                    continue;
                }
                String goodsId = jsonObject.getString("goodsId");
                String goodsName = jsonObject.getString("goodsName");
                // Prices and onlineTime use getIntValue, so missing values become 0.
                int goodsPrice = jsonObject.getIntValue("goodsPrice");
                int originalGoodsPrice = jsonObject.getIntValue("originalGoodsPrice");
                int onlineTime = jsonObject.getIntValue("onlineTime");
                String goodsType = jsonObject.getString("goodsType");
                // Example: goodsType values 2, 1, 2 set the flag at the second package and it
                // stays true; getString converts a numeric JSON 1 to the text 1, so it matches
                // too.
                if ("1".equals(goodsType)) {
                    isShowAlipay = true;
                }
                String type = jsonObject.getString("type");
                String isShowSale = jsonObject.getString("isShowSale");
                String goodsCode = jsonObject.getString("goodsCode");
                String goodsDetail = jsonObject.getString("goodsDetail");
                String goodsDiscount = jsonObject.getString("goodsDiscount");
                // The tenth constructor argument is false for every package built here.
                PayPackage payPackage = new PayPackage(goodsId, goodsName, goodsPrice, originalGoodsPrice, onlineTime, goodsType, type,isShowSale,goodsCode,false,goodsDetail,goodsDiscount);
                // A null list is allowed: packages are then only scanned for the goodsType flag.
                if (payPackageList != null) {
                    payPackageList.add(payPackage);
                }
            }
        }
        return isShowAlipay;
    }
}
