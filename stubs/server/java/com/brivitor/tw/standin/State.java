// Part of the stand-in backend: everything it holds, in memory. It is seeded only with what no
// screen of the app can create (stubs/server/resources/standin/seed.json).
package com.brivitor.tw.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class State {

    /** An account made by sign-up (or a third-party login). */
    public static class Account {
        public int userId;
        public String email;
        public String password;
        public String signKey;
        public String session;
        public String nickName;
        public String imageUrl = "";
        /** The device id the account last logged in from (login routes). */
        public String uuid;
        /** Logins so far (login routes: the first one answers isFirstLogin "1"). */
        public int logins;
    }

    /** A mail the backend sent (it prints it, and a run can read it). */
    public static class Mail {
        public final String to;
        public final String code;

        Mail(String to, String code) {
            this.to = to;
            this.code = code;
        }
    }

    /**
     * A cloud phone bound to an account. Its control node is a port on this machine that the
     * backend listens on (it accepts and reads); the native stand-in connects to it.
     */
    public static class PadRecord {
        public int padId;
        public String padCode;
        public String padName;
        public int ownerId;
        /** "1" premium, "2" free trial. */
        public String padGrade;
        public long boundTime;
        public long expireTime;
        /** "1" online, "0" offline. */
        public String padStatus = "1";
        /** "1" under maintenance. */
        public String maintStatus = "0";
        /** Offline until this time (a reboot or reset in progress). */
        public long busyUntil;
        /** The expireTime whose renewal reminder was answered (padExpire); 0 for none. */
        public long remindedExpireTime;
        /** Colour of what the pad's screen shows ("RRGGBB"); a reset shows a fresh screen. */
        public String screenColour;
        public int rebootCount;
        public int resetCount;
        public ServerSocket controlNode;
        /** The thread that accepts the node's connections. */
        Thread nodeAcceptor;
        /** What the native engine sent this pad's control node, a line each (PlayRoutes). */
        public final List<String> controlLines = new CopyOnWriteArrayList<>();
        /** The engine's open connections to the control node. */
        final List<Socket> controlConnections = new CopyOnWriteArrayList<>();

        public int nodePort() {
            return controlNode.getLocalPort();
        }

        /** Stops the control node: its open connections end and a connect to its port fails. */
        public void closeNode() {
            try {
                controlNode.close();
                // a blocked accept holds the listening socket open in the kernel until it returns
                nodeAcceptor.join(5000);
                for (Socket connection : controlConnections) {
                    connection.close();
                }
            } catch (IOException ignored) {
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The colour a reset pad's screen shows. */
    public static final String FRESH_SCREEN = "FAFAFA";
    private static final String[] SCREEN_COLOURS = {"00897B", "5E35B1", "F4511E", "3949AB", "7CB342"};

    /** A file sent to a pad: whole once finished, else the chunks received so far. */
    public static class Upload {
        public int uploadId;
        public int userId;
        public String padCode;
        public String fileName;
        public String autoInstall;
        /** As speedUpload announced them (the assembled file must match), then as computed. */
        public String md5;
        public String sha;
        public java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        public long createTime;
        public boolean finished;
    }

    /** Every request received, for a run to read. */
    public final List<BackendServer.Request> requests = new CopyOnWriteArrayList<>();
    public final JSONObject seed;
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final List<Mail> outbox = new ArrayList<>();
    /** Emails whose mailed reset code was checked: they may set a new password once (login routes). */
    public final java.util.Set<String> resetAllowed = new java.util.HashSet<>();
    /** Uploads to pads, finished and in progress (UploadRoutes). */
    public final List<Upload> uploads = new ArrayList<>();
    public int nextUploadId = 1;
    private int nextUserId = 1000;
    /** Cloud phones, in the order they were bound. */
    public final List<PadRecord> pads = new ArrayList<>();
    private int nextPadId = 1;
    /** Notices (seed "notices") each account has read: userId -> noticeIds. */
    public final Map<Integer, Set<Integer>> readNotices = new HashMap<>();
    /** Accounts that have received the task of the floating task button. */
    public final Set<Integer> receivedTask = new HashSet<>();
    /** Orders, Google Play's purchase records, free trials, activation codes (PayRoutes). */
    public final PayRoutes.Ledger pay = new PayRoutes.Ledger();
    /** Network probe and usage reports received (GatherRoutes), each the form it was sent. */
    public final List<Map<String, String>> gatherControlFails = new ArrayList<>();
    public final List<Map<String, String>> gatherRequestFails = new ArrayList<>();
    public final List<Map<String, String>> trajectories = new ArrayList<>();
    /** Latency reports of the play screen (PlayRoutes sendSpeedInfo), each the form it was sent. */
    public final List<Map<String, String>> speedReports = new ArrayList<>();
    /** The days (yyyy-MM-dd) each account signed in on (TaskRoutes): userId -> days. */
    public final Map<Integer, List<String>> signedDays = new HashMap<>();
    /** Who invited whom: invitee userId -> inviter userId (no screen of the app sets it). */
    public final Map<Integer, Integer> invitedBy = new HashMap<>();
    /** Fault reports received, as the app sent them (FaultRoutes). */
    public final List<JSONObject> faults = new ArrayList<>();
    /** Avatars uploaded (AvatarRoutes): userId -> the picture's bytes. */
    public final Map<Integer, byte[]> avatars = new HashMap<>();

    public State(JSONObject seed) {
        this.seed = seed;
    }

    public static State seeded() {
        try (InputStream in = State.class.getResourceAsStream("/standin/seed.json")) {
            return new State(JSON.parseObject(new String(BackendServer.readAll(in), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Account newAccount(String email, String password) {
        Account account = new Account();
        account.userId = nextUserId++;
        account.email = email;
        account.password = password;
        account.nickName = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        accounts.put(email, account);
        return account;
    }

    /** The account whose userId and sessionId the request carries, or null. */
    public Account session(BackendServer.Request request) {
        for (Account account : accounts.values()) {
            if (String.valueOf(account.userId).equals(request.get("userId"))
                    && account.session != null && account.session.equals(request.get("sessionId"))) {
                return account;
            }
        }
        return null;
    }

    /** Binds a new cloud phone to the account for that many days, with its control node open. */
    public PadRecord newPad(Account owner, String padGrade, int days) {
        PadRecord pad = new PadRecord();
        pad.padId = nextPadId++;
        pad.padCode = "VM" + (10000000 + pad.padId);
        pad.padName = ("2".equals(padGrade) ? "Trial-" : "Pad-") + pad.padId;
        pad.ownerId = owner.userId;
        pad.padGrade = padGrade;
        pad.boundTime = System.currentTimeMillis();
        pad.expireTime = pad.boundTime + days * 24L * 60 * 60 * 1000;
        pad.screenColour = SCREEN_COLOURS[(pad.padId - 1) % SCREEN_COLOURS.length];
        try {
            pad.controlNode = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final ServerSocket node = pad.controlNode;
        Thread acceptor = new Thread(() -> {
            while (!node.isClosed()) {
                try {
                    final Socket socket = node.accept();
                    pad.controlConnections.add(socket);
                    Thread reader = new Thread(() -> {
                        try (Socket s = socket) {
                            PlayRoutes.serveControl(this, pad, s);
                        } catch (IOException ignored) {
                        } finally {
                            pad.controlConnections.remove(socket);
                        }
                    }, "control node " + socket.getLocalPort());
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "control node " + pad.padCode);
        acceptor.setDaemon(true);
        pad.nodeAcceptor = acceptor;
        acceptor.start();
        pads.add(pad);
        return pad;
    }

    /** The pad with that code, or null. */
    public PadRecord pad(String padCode) {
        for (PadRecord pad : pads) {
            if (pad.padCode.equals(padCode)) return pad;
        }
        return null;
    }

    /** The account's pads, in the order they were bound. */
    public List<PadRecord> padsOf(Account account) {
        List<PadRecord> mine = new ArrayList<>();
        for (PadRecord pad : pads) {
            if (pad.ownerId == account.userId) mine.add(pad);
        }
        return mine;
    }

    /** Closes every pad's control node (the server stops). */
    public void closePadNodes() {
        for (PadRecord pad : pads) {
            pad.closeNode();
        }
    }

    public Mail send(String to, String code) {
        Mail mail = new Mail(to, code);
        outbox.add(mail);
        System.out.println("[stand-in backend] mail to " + to + ": code " + code);
        return mail;
    }

    /** The last mail sent to that address, or null. */
    public Mail lastMail(String to) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).to.equals(to)) return outbox.get(i);
        }
        return null;
    }

    /** The last request received on that path, or null. */
    public BackendServer.Request lastRequest(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) return requests.get(i);
        }
        return null;
    }
}
