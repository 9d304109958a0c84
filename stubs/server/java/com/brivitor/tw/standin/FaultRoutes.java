// Part of the stand-in backend: the fault report. The fault types come from the seed
// ("faultTypes"); a report is kept for the account, with the pad it names, which must be one of
// the account's pads (or none, for "Other").
package com.brivitor.tw.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class FaultRoutes {
    private FaultRoutes() {
    }

    static void register(BackendServer server) {
        State state = server.state;

        server.route("/osfingerauth/geFault/getFaultList.html", request -> {
            State.Account account = state.session(request);
            if (account == null) return PadRoutes.sessionExpired();
            return BackendServer.ok(state.seed.getJSONArray("faultTypes"));
        });

        server.route("/osfingerauth/fault/saveFault.html", request -> {
            State.Account account = state.session(request);
            if (account == null) return PadRoutes.sessionExpired();
            String padCode = request.get("padCode") == null ? "" : request.get("padCode");
            if (!padCode.isEmpty() && !owns(state, account, padCode)) {
                return BackendServer.error("2", "This cloud phone does not belong to your account");
            }
            JSONObject type = faultType(state.seed.getJSONArray("faultTypes"), request.getInt("labelId", -1));
            if (type == null) {
                return BackendServer.error("2", "Please choose a fault type");
            }
            String content = request.get("content");
            String contact = request.get("contact");
            if (content == null || content.trim().isEmpty() || contact == null || contact.trim().isEmpty()) {
                return BackendServer.error("2", "Please fill in your contact and the description");
            }
            JSONObject report = new JSONObject();
            report.put("userId", account.userId);
            report.put("padCode", padCode);
            report.put("labelId", type.getIntValue("classId"));
            report.put("className", type.getString("className"));
            report.put("contactType", request.get("contactType"));
            report.put("contact", contact);
            report.put("content", content);
            report.put("time", System.currentTimeMillis());
            state.faults.add(report);
            return BackendServer.ok("Thank you, your report was received");
        });
    }

    private static boolean owns(State state, State.Account account, String padCode) {
        for (State.PadRecord pad : state.padsOf(account)) {
            if (pad.padCode.equals(padCode)) return true;
        }
        return false;
    }

    private static JSONObject faultType(JSONArray types, int classId) {
        for (int i = 0; i < types.size(); i++) {
            if (types.getJSONObject(i).getIntValue("classId") == classId) return types.getJSONObject(i);
        }
        return null;
    }
}
