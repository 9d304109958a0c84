// Part of the stand-in backend: uploads of apps and files to a pad. selectCount counts the
// account's finished uploads to the pad this month; speedUpload finishes at once when the server
// already holds a file with that md5 and sha, else it expects chunks; resumeUpload.html writes
// each chunk at its offset and checks the assembled file against the announced md5 and sha;
// getUploadFileList lists the pad's finished uploads.
package com.brivitor.tw.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

final class UploadRoutes {
    private UploadRoutes() {
    }

    static void register(BackendServer server) {
        final State state = server.state;

        server.route("/osfingerupload/upload/selectCount.html", request -> {
            State.Account account = state.session(request);
            if (account == null) return sessionExpired();
            if (!ownsPad(state, account, request.get("padCode"))) return noSuchPad();
            Calendar monthStart = Calendar.getInstance();
            monthStart.set(Calendar.DAY_OF_MONTH, 1);
            monthStart.set(Calendar.HOUR_OF_DAY, 0);
            monthStart.set(Calendar.MINUTE, 0);
            monthStart.set(Calendar.SECOND, 0);
            monthStart.set(Calendar.MILLISECOND, 0);
            int count = 0;
            for (State.Upload upload : state.uploads) {
                if (upload.finished && upload.userId == account.userId && upload.padCode.equals(request.get("padCode"))
                        && upload.createTime >= monthStart.getTimeInMillis()) {
                    count++;
                }
            }
            return BackendServer.ok(String.valueOf(count));
        });

        server.route("/osfingerupload/upload/speedUpload.html", request -> {
            State.Account account = state.session(request);
            if (account == null) return sessionExpired();
            if (!ownsPad(state, account, request.get("padCode"))) return noSuchPad();
            String md5 = request.get("md5");
            String sha = request.get("sha");
            for (State.Upload held : state.uploads) {
                if (held.finished && held.md5.equals(md5) && held.sha.equals(sha)) {
                    State.Upload upload = newUpload(state, account, request);
                    upload.md5 = md5;
                    upload.sha = sha;
                    upload.data = held.data;
                    finish(state, upload);
                    JSONObject answer = BackendServer.ok("Upload complete (the server already had this file)");
                    answer.put("uploadId", upload.uploadId);
                    return answer;
                }
            }
            // Not held: the file comes in chunks. A chunked upload of the same name to the same pad
            // that was left unfinished keeps what it has when the file is the same one.
            State.Upload pending = pending(state, account.userId, request.get("padCode"), request.get("fileName"));
            if (pending != null && !(md5.equals(pending.md5) && sha.equals(pending.sha))) {
                state.uploads.remove(pending);
                pending = null;
            }
            if (pending == null) {
                pending = newUpload(state, account, request);
                pending.md5 = md5;
                pending.sha = sha;
            }
            return BackendServer.error("-1", "Send the file in chunks");
        });

        server.route("/osfingerupload/upload/resumeUpload.html", request -> {
            State.Account account = state.session(request);
            if (account == null) return sessionExpired();
            if (!ownsPad(state, account, request.get("padCode"))) return noSuchPad();
            State.Upload upload = pending(state, account.userId, request.get("padCode"), request.get("fileName"));
            if (upload == null) {
                upload = newUpload(state, account, request);
            }
            long start = Long.parseLong(request.get("start"));
            if (start > upload.data.size()) {
                return BackendServer.error("1", "Upload data missing from byte " + upload.data.size());
            }
            byte[] chunk = Base64.getMimeDecoder().decode(request.get("fileData"));
            byte[] before = upload.data.toByteArray();
            upload.data = new java.io.ByteArrayOutputStream();
            upload.data.write(before, 0, (int) start);
            upload.data.write(chunk);
            if (!"1".equals(request.get("finish"))) {
                return BackendServer.error("2", "Continue");
            }
            byte[] whole = upload.data.toByteArray();
            String md5 = hex("MD5", whole);
            String sha = hex("SHA-1", whole);
            if ((upload.md5 != null && !upload.md5.equals(md5)) || (upload.sha != null && !upload.sha.equals(sha))) {
                state.uploads.remove(upload);
                return BackendServer.error("1", "The uploaded file is damaged, please upload it again");
            }
            upload.md5 = md5;
            upload.sha = sha;
            finish(state, upload);
            JSONObject answer = BackendServer.ok("Upload complete");
            answer.put("uploadId", upload.uploadId);
            return answer;
        });

        server.route("/osfingerupload/upload/getUploadFileList.html", request -> {
            State.Account account = state.session(request);
            if (account == null) return sessionExpired();
            if (!ownsPad(state, account, request.get("padCode"))) return noSuchPad();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            JSONArray list = new JSONArray();
            for (int i = state.uploads.size() - 1; i >= 0; i--) {
                State.Upload upload = state.uploads.get(i);
                if (upload.finished && upload.userId == account.userId && upload.padCode.equals(request.get("padCode"))) {
                    JSONObject row = new JSONObject();
                    row.put("createTimeStr", format.format(new Date(upload.createTime)));
                    row.put("fileName", upload.fileName);
                    row.put("fileSize", upload.data.size());
                    row.put("uploadId", upload.uploadId);
                    boolean install = "1".equals(upload.autoInstall);
                    row.put("uploadStatus", install ? "2" : "1");
                    row.put("uploadStatusStr", install ? "Uploaded, installing" : "Uploaded");
                    list.add(row);
                }
            }
            JSONObject info = new JSONObject();
            info.put("uploadList", list);
            return BackendServer.ok(info);
        });
    }

    private static boolean ownsPad(State state, State.Account account, String padCode) {
        State.PadRecord pad = padCode == null ? null : state.pad(padCode);
        return pad != null && pad.ownerId == account.userId;
    }

    private static JSONObject sessionExpired() {
        return BackendServer.error("-9999", "Your session has expired, please log in again");
    }

    private static JSONObject noSuchPad() {
        return BackendServer.error("1", "No such cloud phone on this account");
    }

    private static State.Upload pending(State state, int userId, String padCode, String fileName) {
        for (State.Upload upload : state.uploads) {
            if (!upload.finished && upload.userId == userId && upload.padCode.equals(padCode)
                    && upload.fileName.equals(fileName)) {
                return upload;
            }
        }
        return null;
    }

    private static State.Upload newUpload(State state, State.Account account, BackendServer.Request request) {
        State.Upload upload = new State.Upload();
        upload.userId = account.userId;
        upload.padCode = request.get("padCode");
        upload.fileName = request.get("fileName");
        upload.autoInstall = request.get("autoInstall");
        state.uploads.add(upload);
        return upload;
    }

    private static void finish(State state, State.Upload upload) {
        upload.uploadId = state.nextUploadId++;
        upload.createTime = System.currentTimeMillis();
        upload.finished = true;
    }

    private static String hex(String algorithm, byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
