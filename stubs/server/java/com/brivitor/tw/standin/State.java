// Part of the stand-in backend: everything it holds, in memory. It is seeded only with what no
// screen of the app can create (stubs/server/resources/standin/seed.json).
package com.brivitor.tw.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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

    /** Every request received, for a run to read. */
    public final List<BackendServer.Request> requests = new CopyOnWriteArrayList<>();
    public final JSONObject seed;
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final List<Mail> outbox = new ArrayList<>();
    private int nextUserId = 1000;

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
