// Part of the stand-in backend: the login paths. Accounts are made by sign-up (or a first
// third-party login); a password login is checked by the app's sign
// md5(md5(userId + "##" + pwd) + signKey) with a one-time signKey from getKey; a password reset
// mails a code to the outbox, checks it, then sets the new password. Third-party logins come as
// DES text keyed by their timestamp (the rule of the app's DesUtil), signed with md5(params + salt).
package com.brivitor.tw.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

final class LoginRoutes {

    /** The salt of the third-party login's encryptParams (the app's md5(params + salt)). */
    static final String SIGN_SALT = "SIGN_SALT_PLACEHOLDER";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final SecureRandom RANDOM = new SecureRandom();

    private LoginRoutes() {
    }

    static void register(BackendServer server) {
        State state = server.state;

        server.route("/osfingerlogin/user/checkEmailExist.html", request -> {
            String email = trim(request.get("email"));
            if (!EMAIL.matcher(email).matches()) {
                return BackendServer.error("1", "Please enter a valid email");
            }
            if (state.accounts.get(email) == null) {
                return BackendServer.error("-1", "This email is not registered");
            }
            return BackendServer.ok("");
        });

        server.route("/osfingerlogin/user/signup.html", request -> {
            String email = trim(request.get("userEmail"));
            String pwd = request.get("pwd");
            if (!EMAIL.matcher(email).matches()) {
                return BackendServer.error("1", "Please enter a valid email");
            }
            if (state.accounts.get(email) != null) {
                return BackendServer.error("1", "This email is already registered");
            }
            if (pwd == null || pwd.isEmpty()) {
                return BackendServer.error("1", "Please enter a password");
            }
            state.newAccount(email, pwd);
            return BackendServer.ok("Sign-up succeeded");
        });

        server.route("/osfingerlogin/user/getKey.html", request -> {
            State.Account account = state.accounts.get(trim(request.get("userName")));
            if (account == null) {
                return BackendServer.error("1", "This account does not exist");
            }
            account.signKey = hex(16);
            JSONObject info = new JSONObject();
            info.put("signKey", account.signKey);
            info.put("userId", account.userId);
            return BackendServer.ok(info);
        });

        server.route("/osfingerlogin/user/getUser.html", request -> {
            State.Account account = state.accounts.get(trim(request.get("userName")));
            if (account == null) {
                return BackendServer.error("1", "This account does not exist");
            }
            String signKey = account.signKey;
            // a key serves one login
            account.signKey = null;
            if (signKey == null || !md5(md5(account.userId + "##" + account.password) + signKey).equals(request.get("sign"))) {
                return BackendServer.error("2", "Wrong email or password");
            }
            return BackendServer.ok(loggedIn(account, request.get("uuid")));
        });

        server.route("/osfingerlogin/user/sendEmailCode.html", request -> {
            String email = trim(request.get("userEmail"));
            if (state.accounts.get(email) == null) {
                return BackendServer.error("1", "This email is not registered");
            }
            state.send(email, String.valueOf(100000 + RANDOM.nextInt(900000)));
            return BackendServer.ok("The code has been sent");
        });

        server.route("/osfingerlogin/user/checkResetPawValidCode.html", request -> {
            String code = trim(request.get("emailCode"));
            for (int i = state.outbox.size() - 1; i >= 0; i--) {
                State.Mail mail = state.outbox.get(i);
                // only the last code sent to an address counts
                if (mail.code.equals(code) && state.lastMail(mail.to) == mail) {
                    state.resetAllowed.add(mail.to);
                    return BackendServer.ok("");
                }
            }
            return BackendServer.error("1", "Wrong verification code");
        });

        server.route("/osfingerlogin/user/resetPassword.html", request -> {
            String email = trim(request.get("email"));
            String pwd = request.get("pwd");
            State.Account account = state.accounts.get(email);
            if (account == null || !state.resetAllowed.contains(email)) {
                return BackendServer.error("1", "Please check the verification code first");
            }
            if (pwd == null || pwd.isEmpty() || !pwd.equals(request.get("pwdRepeat"))) {
                return BackendServer.error("1", "The two passwords do not match");
            }
            state.resetAllowed.remove(email);
            account.password = pwd;
            account.session = null;
            return BackendServer.ok("Password changed");
        });

        server.route("/osfingerlogin/user/thirdLogin.html", request -> {
            String params = request.get("params");
            String timeStamp = request.get("timeStamp");
            if (params == null || timeStamp == null || !md5(params + SIGN_SALT).equals(request.get("encryptParams"))) {
                return BackendServer.error("1", "Bad sign");
            }
            JSONObject sent;
            try {
                sent = JSON.parseObject(des(Cipher.DECRYPT_MODE, timeStamp, params));
            } catch (Exception e) {
                return BackendServer.error("1", "Bad parameters");
            }
            String loginType = request.get("loginType");
            JSONObject who;
            if ("google".equals(loginType)) {
                who = sent;
            } else if ("facebook".equals(loginType)) {
                who = facebookAccount(sent.getString("token"));
                if (who == null) {
                    return BackendServer.error("1", "Facebook did not accept the token");
                }
            } else {
                return BackendServer.error("1", "Unknown login type");
            }
            String email = trim(who.getString("email"));
            String key = email.isEmpty() ? loginType + ":" + who.getString("id") : email;
            State.Account account = state.accounts.get(key);
            if (account == null) {
                account = state.newAccount(key, hex(8));
                account.email = email;
                if (who.getString("name") != null) {
                    account.nickName = who.getString("name");
                }
                String picture = who.getString("picture");
                if (picture != null && picture.startsWith("http")) {
                    account.imageUrl = picture;
                }
            }
            JSONObject info = loggedIn(account, request.get("uuid"));
            info.put("userId", String.valueOf(account.userId));
            long now = System.currentTimeMillis();
            JSONObject secret = new JSONObject();
            secret.put("userPwdMd5", md5(account.password));
            String answer = des(Cipher.ENCRYPT_MODE, String.valueOf(now), secret.toJSONString());
            info.put("params", answer);
            info.put("timeStamp", String.valueOf(now));
            info.put("md5Parmas", md5(answer + SIGN_SALT));
            return BackendServer.ok(info);
        });
    }

    /** A new session for the account, and what the app reads after a login. */
    private static JSONObject loggedIn(State.Account account, String uuid) {
        account.session = UUID.randomUUID().toString().replace("-", "");
        account.logins++;
        if (uuid != null && !uuid.isEmpty() && !"0".equals(uuid)) {
            account.uuid = uuid;
        } else if (account.uuid == null) {
            account.uuid = UUID.randomUUID().toString();
        }
        JSONObject info = new JSONObject();
        info.put("userName", account.nickName);
        info.put("imageUrl", account.imageUrl);
        info.put("userEmail", account.email);
        info.put("session", account.session);
        info.put("isFirstLogin", account.logins == 1 ? "1" : "0");
        info.put("uuid", account.uuid);
        return info;
    }

    /** What the Facebook Graph knows of a token of the Facebook stand-in: {id, name, email}. */
    private static JSONObject facebookAccount(String token) {
        // Unlike the Facebook Graph API, which checks a token over the network and answers with
        // the user it belongs to, this stub makes no call: a token counts only if it begins with
        // "standin.", and the rest is read as URL-safe Base64 of a JSON object that is returned as
        // is. Any other token, or text that does not decode or parse, gives null.
        String prefix = "standin.";
        if (token == null || !token.startsWith(prefix)) {
            return null;
        }
        try {
            return JSON.parseObject(new String(Base64.getUrlDecoder().decode(token.substring(prefix.length())),
                    StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** DES/ECB/PKCS5 keyed by the first 8 bytes of the timestamp's text, Base64 outside. */
    static String des(int mode, String timeStamp, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(timeStamp.getBytes(StandardCharsets.UTF_8))));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x & 0xff));
        }
        return hex.toString();
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
