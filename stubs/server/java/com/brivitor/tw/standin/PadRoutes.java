// Part of the stand-in backend: the main screen's paths. The pad list of the account (each pad
// with its control node on this machine), the user info, the notices and their read marks, the
// screenshot of a pad (a picture this server serves), reboot and reset (command host), the
// renewal reminder and the floating task button's task.
package com.brivitor.tw.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class PadRoutes {
    static final long SECOND = 1000L;
    static final long MINUTE = 60 * SECOND;
    static final long HOUR = 60 * MINUTE;
    static final long DAY = 24 * HOUR;
    /** A pad this close to its expiry is offered for renewal. */
    static final long RENEWAL_WINDOW = 3 * DAY;
    /** An expired pad is kept this long before it is taken back. */
    static final int RECOVERY_DAYS = 7;
    /** How long a pad is offline while it reboots or resets. */
    static final long REBOOT_TIME = 20 * SECOND;
    static final long RESET_TIME = 40 * SECOND;

    private PadRoutes() {
    }

    static JSONObject sessionExpired() {
        return BackendServer.error("-9999", "Your session has expired, please log in again");
    }

    static void register(BackendServer server) {
        State state = server.state;

        server.route("/osfingerlogin/pad/getPadList.html", request -> {
            State.Account account = state.session(request);
            if (account == null) return sessionExpired();
            long now = System.currentTimeMillis();
            List<State.PadRecord> mine = state.padsOf(account);
            int pageNum = Math.max(1, request.getInt("pageNum", 1));
            int pageSize = Math.max(1, request.getInt("pageSize", 50));
            int from = Math.min(mine.size(), (pageNum - 1) * pageSize);
            List<State.PadRecord> page = mine.subList(from, Math.min(mine.size(), from + pageSize));

            JSONArray controlList = new JSONArray();
            JSONArray videoList = new JSONArray();
            JSONArray padList = new JSONArray();
            List<State.PadRecord> expiring = new ArrayList<>();
            boolean unreminded = false;
            for (State.PadRecord pad : page) {
                long left = Math.max(0, pad.expireTime - now);
                boolean expired = left == 0;
                boolean tooLate = !expired && left <= RENEWAL_WINDOW;
                if (tooLate) {
                    expiring.add(pad);
                    unreminded |= pad.remindedExpireTime != pad.expireTime;
                }
                String controlCode = "CN-" + pad.padCode;
                String videoCode = "VN-" + pad.padCode;

                JSONObject info = new JSONObject();
                info.put("controlIp", "127.0.0.1");
                info.put("controlPort", pad.nodePort());
                JSONArray infos = new JSONArray();
                infos.add(info);
                JSONObject control = new JSONObject();
                control.put("controlCode", controlCode);
                control.put("controlInfoList", infos);
                controlList.add(control);

                JSONObject videoInfo = new JSONObject();
                videoInfo.put("videoContext", "/" + pad.padCode);
                videoInfo.put("videoDomain", "127.0.0.1");
                videoInfo.put("videoPort", pad.nodePort());
                videoInfo.put("videoProtocol", "tcp");
                JSONArray videoInfos = new JSONArray();
                videoInfos.add(videoInfo);
                JSONObject video = new JSONObject();
                video.put("videoCode", videoCode);
                video.put("videoInfoList", videoInfos);
                videoList.add(video);

                long sinceExpiry = expired ? now - pad.expireTime : 0;
                int recoveryDays = expired ? (int) Math.max(0, RECOVERY_DAYS - sinceExpiry / DAY) : -1;
                JSONObject p = new JSONObject();
                p.put("recoveryStatus", expired ? "0" : "1");
                p.put("padCode", pad.padCode);
                p.put("padName", pad.padName);
                p.put("leftOnlineTime", (int) (left / DAY));
                p.put("leftControlTime", (int) (left / DAY));
                p.put("leftRecoveryDays", recoveryDays);
                p.put("expireTime", pad.expireTime);
                p.put("padStatus", now < pad.busyUntil ? "0" : pad.padStatus);
                p.put("maintStatus", pad.maintStatus);
                p.put("padGrade", pad.padGrade);
                p.put("adPlayTime", 0);
                p.put("roomName", "room-" + pad.padId);
                p.put("uploadServer", server.url());
                p.put("offlineNotifyStatus", 0);
                p.put("leftTimeInHour", (int) (left % DAY / HOUR));
                p.put("leftTimeInMinute", (int) (left % HOUR / MINUTE));
                p.put("leftTimeInSecond", (int) (left % MINUTE / SECOND));
                p.put("padGrantStatus", "0");
                p.put("padGrantMode", "0");
                p.put("videoUrl", "tcp://127.0.0.1:" + pad.nodePort() + "/" + pad.padCode);
                p.put("controlCode", controlCode);
                p.put("videoCode", videoCode);
                p.put("padExpireReminded", pad.remindedExpireTime == pad.expireTime ? "1" : "0");
                p.put("padRecoveryStr", expired ? "Taken back in " + recoveryDays + " days unless renewed" : "");
                p.put("refundStatus", "-2");
                p.put("useDay", String.valueOf((now - pad.boundTime) / DAY));
                p.put("padType", pad.padGrade);
                p.put("padId", pad.padId);
                p.put("expireFlag", expired ? "1" : "0");
                p.put("isTooLate", tooLate ? "1" : "0");
                p.put("controlProtocol", "2.0");
                p.put("leftTimeInMilliSecond", left);
                padList.add(p);
            }

            // The renewal dialog: "0" none, "2" only trial pads expiring, "1" one pad, "3" several.
            String bombBox = "0";
            if (unreminded) {
                boolean allTrial = true;
                for (State.PadRecord pad : expiring) allTrial &= "2".equals(pad.padGrade);
                bombBox = allTrial ? "2" : expiring.size() == 1 ? "1" : "3";
            }
            JSONObject info = new JSONObject();
            info.put("controlList", controlList);
            info.put("padList", padList);
            info.put("videoList", videoList);
            info.put("showGuide", mine.isEmpty() ? 1 : 0);
            info.put("isShowReceiveTask", state.receivedTask.contains(account.userId) ? "0" : "1");
            info.put("isShowBombBox", bombBox);
            return BackendServer.ok(info);
        });

        server.route("/osfingerauth/pad/padExpire.html", request -> {
            State.Account account = state.session(request);
            if (account == null) return sessionExpired();
            long now = System.currentTimeMillis();
            int answered = 0;
            for (State.PadRecord pad : state.padsOf(account)) {
                if (pad.expireTime > now && pad.expireTime - now <= RENEWAL_WINDOW) {
                    pad.remindedExpireTime = pad.expireTime;
                    answered++;
                }
            }
            return BackendServer.ok(answered);
        });

        server.route("/osfingerauth/user/getUserInfo.html", request -> {
            State.Account account = state.session(request);
            if (account == null) return sessionExpired();
            int premium = 0;
            int trial = 0;
            for (State.PadRecord pad : state.padsOf(account)) {
                if ("2".equals(pad.padGrade)) trial++;
                else premium++;
            }
            JSONObject info = new JSONObject();
            info.put("imageUrl", account.imageUrl);
            info.put("nickName", account.nickName);
            info.put("userEmail", account.email);
            // no screen of the app buys coins or earns points: the account holds none
            info.put("rbcAmount", 0);
            info.put("freeRate", trial);
            info.put("vipRate", premium);
            info.put("scoreAmount", 0);
            info.put("scoreGrade", 0);
            info.put("nextScoreAmount", 0);
            info.put("currentScoreAmount", 0);
            return BackendServer.ok(info);
        });

        server.route("/osfingerauth/userNotice/getUserNoticePage.html", request -> {
            State.Account account = state.session(request);
            if (account == null) return sessionExpired();
            List<JSONObject> notices = new ArrayList<>();
            JSONArray seeded = state.seed.getJSONArray("notices");
            for (int i = 0; seeded != null && i < seeded.size(); i++) notices.add(seeded.getJSONObject(i));
            notices.sort((a, b) -> b.getString("createTime").compareTo(a.getString("createTime")));
            Set<Integer> read = state.readNotices.getOrDefault(account.userId, new HashSet<>());
            int pageNum = Math.max(1, request.getInt("pageNum", 1));
            int pageSize = Math.max(1, request.getInt("pageSize", 20));
            JSONArray page = new JSONArray();
            for (int i = (pageNum - 1) * pageSize; i < notices.size() && i < pageNum * pageSize; i++) {
                JSONObject notice = notices.get(i);
                int noticeId = notice.getIntValue("noticeId");
                JSONObject n = new JSONObject();
                n.put("noticeTitle", notice.getString("noticeTitle"));
                n.put("noticeContent", notice.getString("noticeContent"));
                n.put("popStatus", notice.getString("popStatus"));
                n.put("noticeId", noticeId);
                n.put("userNoticeId", userNoticeId(account, noticeId));
                n.put("userNoticeStatus", read.contains(noticeId) ? "1" : "0");
                n.put("createTime", notice.getString("createTime"));
                page.add(n);
            }
            return BackendServer.ok(page);
        });

        server.route("/osfingerauth/notice/updateUserNotice.html", request -> {
            State.Account account = state.session(request);
            if (account == null) return sessionExpired();
            int noticeId = request.getInt("noticeId", -1);
            String userNoticeId = request.get("userNoticeId");
            JSONArray seeded = state.seed.getJSONArray("notices");
            for (int i = 0; seeded != null && i < seeded.size(); i++) {
                if (seeded.getJSONObject(i).getIntValue("noticeId") == noticeId) {
                    if (userNoticeId != null && !userNoticeId.isEmpty()
                            && !userNoticeId.equals(String.valueOf(userNoticeId(account, noticeId)))) {
                        return BackendServer.error("1", "This notice is not yours");
                    }
                    state.readNotices.computeIfAbsent(account.userId, k -> new HashSet<>()).add(noticeId);
                    return BackendServer.ok("");
                }
            }
            return BackendServer.error("1", "No such notice");
        });

        server.route("/osfingercommand/command/screen.html", request -> {
            State.Account account = state.session(request);
            if (account == null) return sessionExpired();
            State.PadRecord pad = state.pad(request.get("padCode"));
            if (pad == null || pad.ownerId != account.userId) return notYours();
            if (System.currentTimeMillis() < pad.busyUntil || !"1".equals(pad.padStatus)) {
                return BackendServer.error("1", "The cloud phone is not running");
            }
            return BackendServer.ok(server.url() + "/standin/picture/" + pad.screenColour + ".png");
        });

        server.route("/osfingercommand/command/reboot.html", request -> command(state, request, false));
        server.route("/osfingercommand/command/resetPad.html", request -> command(state, request, true));

        server.route("/osfingerauth/tktask/receiveTask.html", request -> {
            State.Account account = state.session(request);
            if (account == null) return sessionExpired();
            if (!state.receivedTask.add(account.userId)) {
                return BackendServer.error("1", "You have already received the task");
            }
            return BackendServer.ok("Task received");
        });
    }

    private static int userNoticeId(State.Account account, int noticeId) {
        return account.userId * 1000 + noticeId;
    }

    private static JSONObject notYours() {
        return BackendServer.error("1", "This cloud phone does not belong to your account");
    }

    /** Reboot (or reset: a fresh screen) a pad of the account; it is offline while it restarts. */
    private static JSONObject command(State state, BackendServer.Request request, boolean reset) {
        State.Account account = state.session(request);
        if (account == null) return sessionExpired();
        State.PadRecord pad = state.pad(request.get("padCode"));
        if (pad == null || pad.ownerId != account.userId) return notYours();
        long now = System.currentTimeMillis();
        if (pad.expireTime <= now) return BackendServer.error("1", "This cloud phone has expired");
        if ("1".equals(pad.maintStatus)) return BackendServer.error("1", "This cloud phone is under maintenance");
        if (now < pad.busyUntil) return BackendServer.error("1", "The cloud phone is restarting, please wait");
        if (reset) {
            pad.resetCount++;
            pad.screenColour = State.FRESH_SCREEN;
            pad.busyUntil = now + RESET_TIME;
            return BackendServer.ok("The cloud phone is being reset to its factory state");
        }
        pad.rebootCount++;
        pad.busyUntil = now + REBOOT_TIME;
        return BackendServer.ok("The cloud phone is rebooting");
    }
}
