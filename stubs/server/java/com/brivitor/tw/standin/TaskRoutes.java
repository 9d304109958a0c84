// Part of the stand-in backend: the tasks of the sign-in & invite screen. The daily sign-in task
// (signed once a day; each sign-in adds the seeded reward to the account's cloud phones) and the
// invitation (the account's invite code, the accounts it invited, the days they earned). The task
// definitions come from the seed ("tasks").
package com.brivitor.tw.standin;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

final class TaskRoutes {
    private TaskRoutes() {
    }

    static void register(BackendServer server) {
        State state = server.state;

        server.route("/osfingerauth/tktask/getTask.html", request -> {
            State.Account account = state.session(request);
            if (account == null) return PadRoutes.sessionExpired();
            JSONObject task = state.seed.getJSONObject("tasks").getJSONObject(request.get("taskType"));
            if (task == null || !knownModule(request)) {
                return BackendServer.error("2", "No such task");
            }
            JSONObject info = new JSONObject();
            if ("everyday".equals(request.get("taskType"))) {
                List<String> days = signedDays(state, account);
                info.put("taskCode", task.getString("taskCode"));
                info.put("taskId", task.getIntValue("taskId"));
                info.put("remark", task.getString("remark"));
                info.put("signStatus", days.contains(today()) ? "2" : "1");
                info.put("signinCount", days.size());
            } else {
                int invited = 0;
                for (Integer inviter : state.invitedBy.values()) {
                    if (inviter == account.userId) invited++;
                }
                info.put("inviteCode", inviteCode(account));
                info.put("inviteCount", String.valueOf(invited));
                info.put("awardDays", String.valueOf(invited * task.getIntValue("awardDaysPerInvite")));
                info.put("remark", task.getString("remark"));
            }
            return BackendServer.ok(info);
        });

        server.route("/osfingerauth/tktask/signedTask.html", request -> {
            State.Account account = state.session(request);
            if (account == null) return PadRoutes.sessionExpired();
            JSONObject task = state.seed.getJSONObject("tasks").getJSONObject("everyday");
            if (!task.getString("taskCode").equals(request.get("taskCode"))
                    || !String.valueOf(task.getIntValue("taskId")).equals(request.get("taskId"))) {
                return BackendServer.error("2", "No such task");
            }
            List<String> days = signedDays(state, account);
            if (days.contains(today())) {
                return BackendServer.error("1", "You have already signed in today");
            }
            days.add(today());
            int minutes = task.getIntValue("rewardMinutes");
            List<State.PadRecord> pads = state.padsOf(account);
            for (State.PadRecord pad : pads) {
                pad.expireTime += minutes * PadRoutes.MINUTE;
            }
            return BackendServer.ok(pads.isEmpty()
                    ? "Signed in: day " + days.size()
                    : "Signed in: day " + days.size() + ", " + minutes + " minutes added to your cloud phones");
        });
    }

    /** Module "2" is the daily sign-in, "3" the invitation. */
    private static boolean knownModule(BackendServer.Request request) {
        String type = request.get("taskType");
        String module = request.get("taskModule");
        return "everyday".equals(type) && "2".equals(module) || "ganeralize".equals(type) && "3".equals(module);
    }

    private static List<String> signedDays(State state, State.Account account) {
        List<String> days = state.signedDays.get(account.userId);
        if (days == null) {
            days = new ArrayList<>();
            state.signedDays.put(account.userId, days);
        }
        return days;
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    /** The account's invite code: its user id in base 36, behind a fixed prefix. */
    static String inviteCode(State.Account account) {
        return "BT" + Integer.toString(account.userId, 36).toUpperCase();
    }
}
