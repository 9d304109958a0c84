// Part of the stand-in backend: the shop (goods, orders, Google Play purchase reports), the free
// trial cloud phone and the agent channel's activation codes with their picture code. Goods and
// activation codes come from the seed file; everything else is made by what the app sends.
package com.brivitor.tw.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

public final class PayRoutes {

    /** resultCode of a request without a valid session. */
    static final String SESSION_ERROR = "-9999";
    /** Failed activation attempts after which the picture code must be typed too. */
    static final int FAILS_BEFORE_CAPTCHA = 3;
    static final int CAPTCHA_LENGTH = 4;
    private static final String CAPTCHA_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** An order of the shop: bought with Google Play, or a redeemed activation code. */
    public static final class Order {
        public String orderId;
        public int userId;
        public String goodsId;
        public String goodsCode;
        public String payModeCode;
        public String orderBizType;
        public String padCode;
        public String activationCode;
        public int orderPrice;
        public int onlineTime;
        /** "0" awaiting payment, "1" paid, "3" cloud phone assigned, "5" top-up done. */
        public String orderStatus;
        public String orderCreateTime;
    }

    /** A purchase as Google Play's own records hold it (the pay host checks reports against these). */
    public static final class PlayPurchase {
        public final String sku;
        public final String playOrderId;
        public final String packageName;

        public PlayPurchase(String sku, String playOrderId, String packageName) {
            this.sku = sku;
            this.playOrderId = playOrderId;
            this.packageName = packageName;
        }
    }

    /** What the pay paths hold (State.pay). */
    public static final class Ledger {
        public final List<Order> orders = new ArrayList<>();
        /** Google Play's records, keyed by purchase token. Play is not here: only a run adds any. */
        public final Map<String, PlayPurchase> playPurchases = new HashMap<>();
        /** Tokens already accepted once. */
        public final Set<String> usedTokens = new HashSet<>();
        /** Accounts (userId) that have had their free trial cloud phone. */
        public final Set<Integer> trialTaken = new HashSet<>();
        /** Last bind-pad code sent to each email. */
        public final Map<String, String> bindCodes = new HashMap<>();
        /** Failed activation attempts of each account (userId). */
        public final Map<Integer, Integer> activationFails = new HashMap<>();
        /** Activation codes redeemed. */
        public final Set<String> usedActivationCodes = new HashSet<>();
        /** The text of the last picture code drawn for each cookie session ("" = a client without cookies). */
        public final Map<String, String> captchas = new HashMap<>();
        private int nextOrder = 1;

        public List<Order> ordersOf(int userId) {
            List<Order> list = new ArrayList<>();
            for (int i = orders.size() - 1; i >= 0; i--) {
                if (orders.get(i).userId == userId) {
                    list.add(orders.get(i));
                }
            }
            return list;
        }

        public Order order(String orderId) {
            for (Order order : orders) {
                if (order.orderId.equals(orderId)) {
                    return order;
                }
            }
            return null;
        }

        Order newOrder(int userId, String payModeCode) {
            Order order = new Order();
            order.orderId = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", nextOrder++);
            order.userId = userId;
            order.payModeCode = payModeCode;
            order.orderCreateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            orders.add(order);
            return order;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private PayRoutes() {
    }

    static void register(BackendServer server) {
        final State state = server.state;
        final Ledger ledger = state.pay;

        server.route("/osfingerauth/goods/getGoods.html", request -> {
            if (state.session(request) == null && request.get("sessionId") != null) {
                return sessionError();
            }
            return BackendServer.ok(goodsFor(state, request.get("orderBizType")));
        });

        server.route("/osfingerauth/order/buy.html", request -> {
            State.Account account = state.session(request);
            if (account == null) {
                return sessionError();
            }
            String bizType = request.get("orderBizType");
            JSONObject goods = findGoods(goodsFor(state, bizType), request.get("goodsId"));
            if (goods == null || !"0".equals(goods.getString("goodsType"))) {
                return BackendServer.error("1", "This package can't be bought.");
            }
            if (!"GOOGLE_PAY".equals(request.get("payModeCode"))) {
                return BackendServer.error("1", "This way of payment is not offered.");
            }
            String padCode = request.get("padCode");
            if ("1".equals(bizType) && !ownsPad(state, account, padCode)) {
                return BackendServer.error("1", "No such cloud phone to renew.");
            }
            Order order = ledger.newOrder(account.userId, "GOOGLE_PAY");
            order.goodsId = goods.getString("goodsId");
            order.goodsCode = goods.getString("goodsCode");
            order.orderBizType = bizType;
            order.padCode = "1".equals(bizType) ? padCode : null;
            order.orderPrice = goods.getIntValue("goodsPrice");
            order.onlineTime = goods.getIntValue("onlineTime");
            order.orderStatus = "0";
            return BackendServer.ok(order.orderId);
        });

        // The pay host: a Google Play purchase reported for an order. It is paid only when Play's
        // records hold that purchase (token, Play order id, product, app) and the order awaits it.
        server.route("/osfingerpay/pay/syntony.html", request -> {
            State.Account account = state.session(request);
            if (account == null) {
                return sessionError();
            }
            Order order = ledger.order(String.valueOf(request.get("orderId")));
            if (order == null || order.userId != account.userId || !"GOOGLE_PAY".equals(order.payModeCode)) {
                return BackendServer.error("1", "No such order.");
            }
            if (!"0".equals(order.orderStatus)) {
                return BackendServer.error("1", "This order is no longer awaiting payment.");
            }
            String token = request.get("token");
            PlayPurchase purchase = token == null ? null : ledger.playPurchases.get(token);
            if (purchase == null || ledger.usedTokens.contains(token)
                    || !purchase.sku.equals(request.get("subscriptionId"))
                    || !purchase.sku.equals(order.goodsCode)
                    || !purchase.playOrderId.equals(request.get("outOrderId"))
                    || !purchase.packageName.equals(request.get("packageName"))) {
                return BackendServer.error("1", "The payment could not be verified.");
            }
            ledger.usedTokens.add(token);
            order.orderStatus = "1";
            if ("1".equals(order.orderBizType)) {
                order.orderStatus = extendPad(state, account, order.padCode, order.onlineTime) ? "5" : "6";
            } else {
                order.padCode = state.newPad(account, "1", order.onlineTime).padCode;
                order.orderStatus = "3";
            }
            return BackendServer.ok("Payment received.");
        });

        server.route("/osfingerauth/user/checkPadProbation.html", request -> {
            State.Account account = state.session(request);
            if (account == null) {
                return sessionError();
            }
            if (ledger.trialTaken.contains(account.userId)) {
                return BackendServer.error("4", "You have already had your free trial cloud phone.");
            }
            JSONObject answer = BackendServer.ok(trialIntroduction(state));
            answer.put("isShowInvite", "0");
            answer.put("introductionInfo", trialIntroduction(state));
            return answer;
        });

        server.route("/osfingerauth/email/sendBindPadValidCode.html", request -> {
            String email = request.get("userEmail");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return BackendServer.error("1", "Please enter a valid email address.");
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            ledger.bindCodes.put(email, code);
            state.send(email, code);
            JSONObject answer = BackendServer.ok("A verification code has been sent to " + email + ".");
            answer.put("introductionInfo", trialIntroduction(state));
            return answer;
        });

        server.route("/osfingerauth/user/bindPad.html", request -> {
            State.Account account = state.session(request);
            if (account == null) {
                return sessionError();
            }
            if (ledger.trialTaken.contains(account.userId)) {
                return BackendServer.error("4", "You have already had your free trial cloud phone.");
            }
            String email = request.get("email");
            String code = request.get("code");
            if (email == null || code == null || !code.trim().equals(ledger.bindCodes.get(email))) {
                return BackendServer.error("1", "The verification code is wrong.");
            }
            ledger.bindCodes.remove(email);
            return bindTrial(state, account);
        });

        server.route("/osfingerauth/user/thirdBindPad.html", request -> {
            State.Account account = state.session(request);
            if (account == null) {
                return sessionError();
            }
            if (ledger.trialTaken.contains(account.userId)) {
                return BackendServer.error("4", "You have already had your free trial cloud phone.");
            }
            if (account.email == null || account.email.isEmpty()) {
                return BackendServer.error("1", "Your account has no email address.");
            }
            return bindTrial(state, account);
        });

        server.route("/osfingerauth/activation/countFailTime.html", request -> {
            State.Account account = state.session(request);
            if (account == null) {
                return sessionError();
            }
            return BackendServer.ok(fails(ledger, account));
        });

        // The picture code, fetched by an image loader that sends no session: it is remembered for
        // the client's cookie session (the cookie it hands out), or for clients without cookies.
        server.route("/osfingerauth/images/getActivationImage.html", request -> {
            String session = request.cookie(CAPTCHA_COOKIE);
            boolean newSession = session == null;
            if (newSession) {
                session = Long.toHexString(RANDOM.nextLong());
            }
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < CAPTCHA_LENGTH; i++) {
                text.append(CAPTCHA_LETTERS.charAt(RANDOM.nextInt(CAPTCHA_LETTERS.length())));
            }
            ledger.captchas.put(session, text.toString());
            // Until the client shows it keeps cookies, the newest picture also stands for it.
            ledger.captchas.put("", text.toString());
            BackendServer.Reply reply = new BackendServer.Reply(200, "image/png", drawCaptcha(text.toString()));
            reply.headers.put("Set-Cookie", CAPTCHA_COOKIE + "=" + session + "; Path=/");
            reply.headers.put("Cache-Control", "no-store");
            return reply;
        });

        server.route("/osfingerauth/activation/checkActivationCode.html", request -> {
            State.Account account = state.session(request);
            if (account == null) {
                return sessionError();
            }
            if (fails(ledger, account) >= FAILS_BEFORE_CAPTCHA) {
                String session = request.cookie(CAPTCHA_COOKIE);
                String expected = ledger.captchas.get(session == null ? "" : session);
                String typed = request.get("validCode");
                if (expected == null || typed == null || !expected.equalsIgnoreCase(typed.trim())) {
                    ledger.activationFails.put(account.userId, fails(ledger, account) + 1);
                    return BackendServer.error("1", "The picture code is wrong.");
                }
            }
            String code = request.get("code") == null ? "" : request.get("code").trim().toUpperCase();
            JSONObject seeded = activationCode(state, code);
            if (seeded == null || ledger.usedActivationCodes.contains(code)) {
                ledger.activationFails.put(account.userId, fails(ledger, account) + 1);
                return BackendServer.error("1", seeded == null ? "This activation code is not valid."
                        : "This activation code has already been used.");
            }
            String bizType = request.get("bizType");
            String padCode = request.get("padCode");
            int days = seeded.getIntValue("onlineTime");
            if ("1".equals(bizType) && !ownsPad(state, account, padCode)) {
                return BackendServer.error("1", "No such cloud phone to top up.");
            }
            if (!"0".equals(bizType) && !"1".equals(bizType)) {
                return BackendServer.error("1", "Unknown kind of activation.");
            }
            ledger.usedActivationCodes.add(code);
            ledger.activationFails.remove(account.userId);
            ledger.captchas.remove(request.cookie(CAPTCHA_COOKIE) == null ? "" : request.cookie(CAPTCHA_COOKIE));
            Order order = ledger.newOrder(account.userId, "ACTIVATION_CODE");
            order.activationCode = code;
            order.orderBizType = bizType;
            order.orderPrice = seeded.getIntValue("price");
            order.onlineTime = days;
            if ("1".equals(bizType)) {
                extendPad(state, account, padCode, days);
                order.padCode = padCode;
                order.orderStatus = "5";
                return BackendServer.ok(days + " days have been added to your cloud phone.");
            }
            order.padCode = state.newPad(account, "1", days).padCode;
            order.orderStatus = "3";
            return BackendServer.ok("Your cloud phone is ready: " + days + " days.");
        });

        server.route("/osfingerauth/order/getOrders.html", request -> {
            State.Account account = state.session(request);
            if (account == null) {
                return sessionError();
            }
            int pageSize = Math.max(1, request.getInt("pageSize", 10));
            int pageNo = Math.max(1, request.getInt("pageNo", 1));
            List<Order> orders = ledger.ordersOf(account.userId);
            JSONArray page = new JSONArray();
            for (int i = (pageNo - 1) * pageSize; i < Math.min(orders.size(), pageNo * pageSize); i++) {
                Order order = orders.get(i);
                JSONObject row = new JSONObject();
                row.put("orderId", order.orderId);
                row.put("payModeCode", order.payModeCode);
                row.put("activationCode", order.activationCode);
                row.put("orderPrice", order.orderPrice);
                row.put("onlineTime", order.onlineTime);
                row.put("orderStatus", order.orderStatus);
                row.put("orderCreateTime", order.orderCreateTime);
                page.add(row);
            }
            JSONObject info = new JSONObject();
            info.put("totalPage", (orders.size() + pageSize - 1) / pageSize);
            info.put("orderList", page);
            return BackendServer.ok(info);
        });
    }

    static final String CAPTCHA_COOKIE = "ACTIVATION_SESSION";

    private static JSONObject sessionError() {
        return BackendServer.error(SESSION_ERROR, "Your session has expired. Please log in again.");
    }

    private static int fails(Ledger ledger, State.Account account) {
        Integer fails = ledger.activationFails.get(account.userId);
        return fails == null ? 0 : fails;
    }

    /** The seeded goods offered for a new cloud phone ("0", with the free trial) or a renewal ("1"). */
    private static JSONArray goodsFor(State state, String orderBizType) {
        JSONArray all = state.seed.getJSONArray("goods");
        JSONArray offered = new JSONArray();
        for (int i = 0; all != null && i < all.size(); i++) {
            JSONObject goods = all.getJSONObject(i);
            JSONArray bizTypes = goods.getJSONArray("orderBizTypes");
            if (bizTypes != null && bizTypes.contains(orderBizType)) {
                JSONObject answer = new JSONObject(new java.util.LinkedHashMap<>(goods));
                answer.remove("orderBizTypes");
                offered.add(answer);
            }
        }
        return offered;
    }

    private static JSONObject findGoods(JSONArray goods, String goodsId) {
        for (int i = 0; i < goods.size(); i++) {
            if (goods.getJSONObject(i).getString("goodsId").equals(goodsId)) {
                return goods.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject activationCode(State state, String code) {
        JSONArray codes = state.seed.getJSONArray("activationCodes");
        for (int i = 0; codes != null && i < codes.size(); i++) {
            if (codes.getJSONObject(i).getString("code").equalsIgnoreCase(code)) {
                return codes.getJSONObject(i);
            }
        }
        return null;
    }

    private static String trialIntroduction(State state) {
        JSONObject trial = trialGoods(state);
        return "A free cloud phone for " + (trial == null ? 1 : trial.getIntValue("onlineTime"))
                + " day(s), bound to your account by email.";
    }

    private static JSONObject trialGoods(State state) {
        JSONArray goods = goodsFor(state, "0");
        for (int i = 0; i < goods.size(); i++) {
            if ("1".equals(goods.getJSONObject(i).getString("goodsType"))) {
                return goods.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject bindTrial(State state, State.Account account) {
        JSONObject trial = trialGoods(state);
        int days = trial == null ? 1 : trial.getIntValue("onlineTime");
        state.pay.trialTaken.add(account.userId);
        state.newPad(account, "2", days);
        return BackendServer.ok("Your free trial cloud phone is ready.");
    }

    private static boolean ownsPad(State state, State.Account account, String padCode) {
        State.PadRecord pad = padCode == null ? null : state.pad(padCode);
        return pad != null && pad.ownerId == account.userId;
    }

    /** Adds days to the account's pad, counted from its expiry or, once expired, from now. */
    private static boolean extendPad(State state, State.Account account, String padCode, int days) {
        if (!ownsPad(state, account, padCode)) {
            return false;
        }
        State.PadRecord pad = state.pad(padCode);
        pad.expireTime = Math.max(pad.expireTime, System.currentTimeMillis()) + days * 24L * 60 * 60 * 1000;
        return true;
    }

    /** A picture of the text, with noise lines, drawn with java.awt. */
    static byte[] drawCaptcha(String text) throws java.io.IOException {
        int width = 120;
        int height = 44;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xF3F3F3));
        g.fillRect(0, 0, width, height);
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(RANDOM.nextInt(0xAAAAAA)));
            g.drawLine(RANDOM.nextInt(width), RANDOM.nextInt(height), RANDOM.nextInt(width), RANDOM.nextInt(height));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        for (int i = 0; i < text.length(); i++) {
            g.setColor(new Color(RANDOM.nextInt(0x777777)));
            double angle = (RANDOM.nextDouble() - 0.5) * 0.5;
            int x = 10 + i * 26;
            int y = 33;
            g.rotate(angle, x, y);
            g.drawString(String.valueOf(text.charAt(i)), x, y);
            g.rotate(-angle, x, y);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
