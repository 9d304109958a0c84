// Part of the stand-in backend: the play screen's paths and the pads' control nodes.
// sendSpeedInfo keeps the latency the play screen reports for a pad of the account. A pad's
// control node (a port on this machine, State.PadRecord.controlNode) talks to the native engine
// stand-in (stubs/native/engine.c) in text lines: it keeps each line the engine sends
// (PLAY, TOUCH, KEY, QUALITY, ... see engine.c), answers "PING t" with "PONG t", answers a PLAY it
// accepts with the pad's screen colour ("SCREEN rrggbb") and refuses one with the engine event
// that says why ("EVENT code").
package com.brivitor.tw.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class PlayRoutes {
    /** Engine events the node sends back (the codes PlayFragment.handleEventCode knows). */
    static final int EVENT_SYS_SESSION_EXPIRED = 9216;
    static final int EVENT_DEVICE_OFFLINE = 13314;
    static final int EVENT_CONTROL_DEVICE_NOT_EXIST = 17414;
    static final int EVENT_CONTROL_DEVICE_NOT_BELONG_USER = 17415;
    static final int EVENT_CONTROL_DEVICE_EXPIRED = 17416;
    static final int EVENT_CONTROL_DEVICE_MALFUNCTIONS = 17424;

    private PlayRoutes() {
    }

    static void register(BackendServer server) {
        State state = server.state;

        server.route("/osfingerauth/pad/sendSpeedInfo.html", request -> {
            State.Account account = state.session(request);
            if (account == null) return PadRoutes.sessionExpired();
            State.PadRecord pad = state.pad(request.get("padCode"));
            if (pad == null || pad.ownerId != account.userId) {
                return BackendServer.error("1", "This cloud phone does not belong to your account");
            }
            int connectTime = request.getInt("connectTime", -1);
            if (connectTime < 0) return BackendServer.error("1", "connectTime must be a number of milliseconds");
            Map<String, String> report = new LinkedHashMap<>(request.params);
            state.speedReports.add(report);
            return BackendServer.ok("");
        });
    }

    /** Serves one connection of the engine to a pad's control node, until the engine leaves. */
    static void serveControl(State state, State.PadRecord pad, Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = socket.getOutputStream();
        String line;
        while ((line = in.readLine()) != null) {
            pad.controlLines.add(line);
            String answer = null;
            if (line.startsWith("PING ")) {
                answer = "PONG " + line.substring(5);
            } else if (line.startsWith("PLAY ")) {
                int refusal;
                synchronized (state) {
                    refusal = refusePlay(state, pad, line.split(" "));
                }
                answer = refusal != 0 ? "EVENT " + refusal : "SCREEN " + pad.screenColour;
            }
            if (answer != null) {
                out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
    }

    /** 0 when "PLAY padCode userId sessionId quality auto audio" may play this pad, else the event. */
    private static int refusePlay(State state, State.PadRecord pad, String[] play) {
        if (play.length < 4 || !pad.padCode.equals(play[1])) return EVENT_CONTROL_DEVICE_NOT_EXIST;
        State.Account account = null;
        for (State.Account a : state.accounts.values()) {
            if (String.valueOf(a.userId).equals(play[2]) && a.session != null && a.session.equals(play[3])) {
                account = a;
            }
        }
        if (account == null) return EVENT_SYS_SESSION_EXPIRED;
        if (pad.ownerId != account.userId) return EVENT_CONTROL_DEVICE_NOT_BELONG_USER;
        long now = System.currentTimeMillis();
        if (pad.expireTime <= now) return EVENT_CONTROL_DEVICE_EXPIRED;
        if ("1".equals(pad.maintStatus)) return EVENT_CONTROL_DEVICE_MALFUNCTIONS;
        if (now < pad.busyUntil || !"1".equals(pad.padStatus)) return EVENT_DEVICE_OFFLINE;
        return 0;
    }
}
