// Stand-in for the dispatch backend's HTTP API (paths of com.melvelin.application.ZUrlPath and the ones the
// activities call, under common/, api/, wxpay/), its file downloads (/FILE/), the navigation SDK's licence
// server (always refuses) and a small control (/control/) that makes a run's events happen.
// Requests are form posts (urlencoded or multipart) with token_jwt, data (JSON text, or its Util_AES cipher
// when type=encrypt) and type; answers are the envelope {code, msg, object, type}.

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

final class BackendHttp {

    /** Path of the licence-server stand-in (the navigation SDK's authentication URL points here). */
    static final String LICENCE_PATH = "/licence/navsdk/auth";

    private interface Api {
        BackendStore.Reply call(long uid, JSONObject data, Request r) throws Exception;
    }

    /** A parsed request: form fields and uploaded files. */
    static final class Request {
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
    }

    private final BackendMain.Settings s;
    private final BackendStore store;
    private final BackendBot bot;
    private final Map<String, Api> apis = new HashMap<>();
    private HttpServer server;

    BackendHttp(BackendMain.Settings s, BackendStore store, BackendBot bot) {
        this.s = s;
        this.store = store;
        this.bot = bot;
        apis.put("api/changePassword.do", (uid, d, r) -> store.changePassword(uid, d));
        apis.put("api/changeUserInfo.do", (uid, d, r) -> store.changeUserInfo(uid, d));
        apis.put("api/getUserInfo.do", (uid, d, r) -> store.getUserInfo(uid));
        apis.put("api/getUserPostion.do", (uid, d, r) -> store.positions(d));
        apis.put("api/getUserPttStatus.do", (uid, d, r) -> store.pttStatus(uid));
        apis.put("api/pullBlackPassenger.do", (uid, d, r) -> store.pullBlackPassenger(uid, d));
        apis.put("api/resetUserPosition.do", (uid, d, r) -> {
            bot.askPositions();
            return BackendStore.Reply.ok("", "");
        });
        apis.put("api/getOrderDistance.do", (uid, d, r) -> store.orderDistance(d));
        apis.put("api/seckillOrder.do", (uid, d, r) -> grab(uid, d, false));
        apis.put("api/seckillOrderHistory.do", (uid, d, r) -> grab(uid, d, true));
        apis.put("api/getMyLastFinishOrderDetail.do", (uid, d, r) -> store.myLastOrder(uid));
        apis.put("api/rewardPromote.do", (uid, d, r) -> store.rewardPromote(uid));
        apis.put("api/getRewardPromoteInfo.do", (uid, d, r) -> store.rewardPromoteInfo(uid));
        apis.put("api/getFinishOrderDetail.do", (uid, d, r) -> store.finishOrderDetail(d));
        apis.put("api/downloadAllPoint.do", (uid, d, r) -> store.points());
        apis.put("api/getAdapterMapHome.do", (uid, d, r) -> store.homeOrders());
        apis.put("api/getAdapterMyOrder.do", (uid, d, r) -> store.myOrders(uid));
        apis.put("api/getAdapterHistoryOrder.do", (uid, d, r) -> store.historyOrders(d));
        apis.put("api/getAdapterInstitution.do", (uid, d, r) -> store.institutions());
        apis.put("api/getAdapterDespire.do", (uid, d, r) -> store.violations(-1));
        apis.put("api/getAdapterMyDespire.do", (uid, d, r) -> store.violations(uid));
        apis.put("api/getDespireDetail.do", (uid, d, r) -> store.violationDetail(d));
        apis.put("api/despireUser.do", (uid, d, r) -> store.despireUser(uid, d));
        apis.put("api/uploadUserCertificates.do", (uid, d, r) -> store.uploadCertificates(uid, d));
        apis.put("api/getAdapterUserBill.do", (uid, d, r) -> store.bills(uid));
        apis.put("api/getAdapterContactsAll.do", (uid, d, r) -> store.contacts(d));
        apis.put("api/getAdapterTalkIe.do", (uid, d, r) -> store.talks());
        apis.put("api/sendTalkIeMessage.do", this::sendTalk);
        apis.put("api/finishOrder.do", (uid, d, r) -> store.finishOrder(uid, d));
        apis.put("wxpay/wxpayCheckIsCanCharge.do", (uid, d, r) -> store.canCharge(uid));
    }

    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(s.bind, s.httpPort), 64);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/FILE/")) {
                serveFile(ex, path);
            } else if (path.equals(LICENCE_PATH)) {
                licence(ex);
            } else if (path.startsWith("/control/")) {
                control(ex, path.substring("/control/".length()));
            } else if (path.equals("/common/userLoginEncrypt.do")) {
                Request r = parse(ex);
                JSONObject data = parseJson(r.fields.get("data"));
                BackendStore.Reply reply = data == null ? BackendStore.Reply.fail(400, "请求数据格式错误") : store.login(data);
                BackendMain.log("login " + (data == null ? "?" : data.getString("user_taxilicense") + "/" + data.getString("user_tel_car"))
                        + " -> " + reply.code + " " + reply.msg);
                envelope(ex, reply, s.encrypt);
            } else if (path.startsWith("/wxpay/wxpayOrderPay")) {
                pay(ex, path.substring("/wxpay/".length()));
            } else if (apis.containsKey(path.substring(1))) {
                api(ex, path.substring(1));
            } else {
                text(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            text(ex, 500, "text/plain", "server error");
        }
    }

    private void api(HttpExchange ex, String name) throws Exception {
        Request r = parse(ex);
        boolean encrypted = "encrypt".equals(r.fields.get("type"));
        long uid = store.verifyToken(r.fields.get("token_jwt"));
        if (uid == -1) {
            envelope(ex, BackendStore.Reply.fail(401, "登录已失效 请重新登录"), encrypted);
            return;
        }
        String dataText = r.fields.get("data");
        if (encrypted) {
            dataText = BackendAes.decode(dataText);
        }
        JSONObject data = parseJson(dataText);
        if (data == null) {
            envelope(ex, BackendStore.Reply.fail(400, "请求数据格式错误"), encrypted);
            return;
        }
        if (!String.valueOf(uid).equals(data.getString("user_id"))) {
            envelope(ex, BackendStore.Reply.fail(401, "登录已失效 请重新登录"), encrypted);
            return;
        }
        BackendStore.Reply reply = apis.get(name).call(uid, data, r);
        BackendMain.log(name + " user " + uid + " -> " + reply.code + " " + reply.msg);
        // The talk upload's answer is read without decoding (HttpService.post_request_param).
        envelope(ex, reply, encrypted && !name.equals("api/sendTalkIeMessage.do"));
    }

    private BackendStore.Reply grab(long uid, JSONObject d, boolean history) {
        BackendStore.Grab g = store.grab(uid, d);
        if (g.won) {
            bot.announceTaken(g.order, history);
            return BackendStore.Reply.ok(history ? "抢单成功" : g.msg, "");
        }
        return BackendStore.Reply.fail(400, g.msg);
    }

    private BackendStore.Reply sendTalk(long uid, JSONObject d, Request r) throws Exception {
        byte[] file = r.files.get("file");
        if (file == null || file.length == 0) {
            return BackendStore.Reply.fail(400, "请录制语音");
        }
        JSONObject talk = store.addTalk(uid, r.fileNames.get("file"), file);
        bot.announceTalk(uid, talk);
        return BackendStore.Reply.ok("", "");
    }

    /** WeChat pay starts: raw bodies, no envelope; the pay order stays unpaid. */
    private void pay(HttpExchange ex, String name) throws IOException {
        Request r = parse(ex);
        long uid;
        try {
            uid = Long.parseLong(r.fields.getOrDefault("user_id", "").trim());
        } catch (NumberFormatException e) {
            uid = -1;
        }
        int type = name.contains("Type2") ? 2 : 1;
        boolean nativePay = name.startsWith("wxpayOrderPayNativeStart");
        if (store.driver(uid) == null || !(name.matches("wxpayOrderPay(Native)?StartType[12]\\.do"))) {
            text(ex, 404, "text/plain", "");
            return;
        }
        JSONObject p = store.startPay(uid, type, nativePay ? "NATIVE" : "APP");
        BackendMain.log(name + " user " + uid + " -> pay order " + p.getString("out_trade_no") + " (unpaid)");
        if (nativePay) {
            String path = "FILE/PAYQR/" + p.getString("out_trade_no") + ".png";
            store.files.patternPng(path, "weixin://wxpay/bizpayurl?pr=" + p.getString("prepay_id"));
            text(ex, 200, "text/plain; charset=UTF-8", path);
        } else {
            text(ex, 200, "application/json; charset=UTF-8", store.payReq(p).toJSONString());
        }
    }

    /** The navigation SDK's key check: always refused with a non-zero info.error. */
    private void licence(HttpExchange ex) throws IOException {
        drain(ex);
        JSONObject info = new JSONObject(true);
        info.put("error", 401);
        info.put("msg", "key not authorised (licence-server stand-in refuses every key)");
        JSONObject body = new JSONObject(true);
        body.put("info", info);
        BackendMain.log("licence check refused: " + ex.getRequestURI().getRawQuery());
        text(ex, 200, "application/json; charset=UTF-8", body.toJSONString());
    }

    private void control(HttpExchange ex, String what) throws Exception {
        Request r = parse(ex);
        JSONObject out = new JSONObject(true);
        switch (what) {
            case "newOrder": {
                JSONObject o = store.newOrder(r.fields);
                bot.announceNewOrder(o);
                out.put("code", 200);
                out.put("object", o);
                break;
            }
            case "cancelOrder": {
                JSONObject o = store.cancelOrder(Long.parseLong(r.fields.getOrDefault("id", "0")));
                if (o != null) {
                    bot.announceCancel(o);
                }
                out.put("code", o == null ? 404 : 200);
                out.put("object", o);
                break;
            }
            case "downline": {
                long uid = Long.parseLong(r.fields.getOrDefault("user_id", "0"));
                out.put("code", store.driver(uid) == null ? 404 : 200);
                if (store.driver(uid) != null) {
                    bot.downline(uid);
                }
                break;
            }
            case "reviewCertificates": {
                long uid = Long.parseLong(r.fields.getOrDefault("user_id", "0"));
                out.put("code", store.reviewCertificates(uid, "1".equals(r.fields.get("pass"))) ? 200 : 404);
                break;
            }
            case "grab": {
                // A grab made for a driver (user_id) with the fields of api/seckillOrder.do.
                JSONObject a = new JSONObject(true);
                a.putAll(r.fields);
                BackendStore.Reply reply = grab(a.getLongValue("user_id"), a, false);
                out.put("code", reply.code);
                out.put("msg", reply.msg);
                break;
            }
            case "chat":
                bot.announceChat(r.fields.getOrDefault("voicefile", ""));
                out.put("code", 200);
                break;
            case "askPositions":
                bot.askPositions();
                out.put("code", 200);
                break;
            case "track":
                out.put("code", 200);
                out.put("object", store.track(Long.parseLong(r.fields.getOrDefault("user_id", "0"))));
                break;
            case "notification":
                store.setNotification(r.fields.get("content"));
                out.put("code", 200);
                break;
            case "homeNotice":
                store.setHomeNotice(r.fields.get("text"));
                out.put("code", 200);
                break;
            case "config":
                store.overrideConfig(r.fields);
                out.put("code", 200);
                out.put("object", store.config());
                break;
            case "apk": {
                // The package served at FILE/APK/ (before STUB_APK_FILE); no file takes it away.
                File apk = store.files.file("APK/callcar.apk");
                if (r.files.get("file") != null) {
                    store.files.write("APK/callcar.apk", r.files.get("file"));
                } else {
                    Files.deleteIfExists(apk.toPath());
                }
                out.put("code", 200);
                break;
            }
            case "status":
                out.put("code", 200);
                out.put("xmpp", bot.isOnline());
                out.put("baseUrl", s.baseUrl);
                break;
            default:
                text(ex, 404, "text/plain", "unknown control");
                return;
        }
        text(ex, 200, "application/json; charset=UTF-8", out.toJSONString());
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        drain(ex);
        String rel = URLDecoder.decode(path.substring("/FILE/".length()), "UTF-8");
        File f;
        if (rel.startsWith("APK/")) {
            f = store.files.file(rel);
            if ((f == null || !f.isFile()) && !s.apkFile.isEmpty()) {
                f = new File(s.apkFile);
            }
        } else {
            f = store.files.file(rel);
        }
        if (f == null || !f.isFile()) {
            text(ex, 404, "text/plain", "not found");
            return;
        }
        String type = rel.endsWith(".png") ? "image/png" : rel.endsWith(".jpg") ? "image/jpeg" : rel.endsWith(".wav") ? "audio/wav"
                : rel.endsWith(".zip") ? "application/zip" : rel.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        bytes(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    // ------------------------------------------------------------------ transport

    private void envelope(HttpExchange ex, BackendStore.Reply reply, boolean encrypted) throws IOException {
        JSONObject env = new JSONObject(true);
        env.put("code", reply.code);
        env.put("msg", reply.msg == null ? "" : reply.msg);
        Object object = reply.object == null ? "" : reply.object;
        if (encrypted) {
            env.put("object", BackendAes.encode(object instanceof String ? (String) object : JSON.toJSONString(object)));
            env.put("type", "encrypt");
        } else {
            env.put("object", object);
            env.put("type", "plain");
        }
        text(ex, 200, "application/json; charset=UTF-8", env.toJSONString());
    }

    private static JSONObject parseJson(String text) {
        if (text == null) {
            return null;
        }
        try {
            Object o = JSON.parse(text);
            return o instanceof JSONObject ? (JSONObject) o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void drain(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            in.readAllBytes();
        }
    }

    static Request parse(HttpExchange ex) throws IOException {
        Request r = new Request();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            urlencoded(query, r.fields);
        }
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) {
            multipart(body, ct, r);
        } else if (body.length > 0) {
            urlencoded(new String(body, StandardCharsets.UTF_8), r.fields);
        }
        return r;
    }

    private static void urlencoded(String text, Map<String, String> into) throws IOException {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void multipart(byte[] body, String contentType, Request r) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.startsWith("boundary=")) {
                boundary = p.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delim, headerEnd + 4);
            if (next < 0) {
                break;
            }
            int contentEnd = next - 2; // CRLF before the next delimiter
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, contentEnd));
            String name = null;
            String fileName = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition")) {
                    name = attribute(line, "name");
                    fileName = attribute(line, "filename");
                }
            }
            if (name != null) {
                if (fileName != null) {
                    r.files.put(name, content);
                    r.fileNames.put(name, fileName);
                } else {
                    r.fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String line, String attr) {
        for (String p : line.split(";")) {
            p = p.trim();
            if (p.startsWith(attr + "=")) {
                return p.substring(attr.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void text(HttpExchange ex, int status, String type, String body) throws IOException {
        bytes(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void bytes(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
