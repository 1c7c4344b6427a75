// Stand-in for the dispatch backend's data and business rules: drivers, orders and their grabbing, bills,
// violations, complaints, institutions, talk messages, positions, WeChat pay orders (never paid). Loaded
// from stubs/backend/seed.json at start; every change lives in memory for the run.

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps every record in memory, in maps and lists filled from the seed JSON when the store is
 * built. Relative seed times such as create_ago, unlock_in or ago become Unix seconds counted from
 * start-up, and new order and violation ids continue after the largest seeded one. Most methods
 * are synchronized on the store and return a Reply, with code 200 on success and 400, 401 or 404
 * plus a message otherwise. login matches the licence number, phone and decoded password, then
 * issues an HS256 JWT. verifyToken turns that token's sub claim back into the driver id, and the
 * methods that take a uid look that driver up without checking that it exists. A grab records each
 * driver's first attempt on an order as a participant, and gives the order to the first driver who
 * passes the subscription, violation and certificate checks while the order still has no taker.
 */
final class BackendStore {

    /** An API answer: the envelope's code, msg and object. */
    static final class Reply {
        final int code;
        final String msg;
        final Object object;

        Reply(int code, String msg, Object object) {
            this.code = code;
            this.msg = msg;
            this.object = object;
        }

        static Reply ok(String msg, Object object) {
            return new Reply(200, msg, object);
        }

        static Reply fail(int code, String msg) {
            return new Reply(code, msg, "");
        }
    }

    /** Outcome of a grab. */
    static final class Grab {
        final boolean won;
        final String msg;
        final JSONObject order;

        Grab(boolean won, String msg, JSONObject order) {
            this.won = won;
            this.msg = msg;
            this.order = order;
        }
    }

    static final String[] CERT_TYPES = {"jdk", "cl", "zgz", "yyz", "jsz", "xsz", "sfz"};

    private final BackendMain.Settings s;
    final BackendFiles files;
    private BackendBot bot;
    private final SecureRandom random = new SecureRandom();

    private final Map<Long, JSONObject> drivers = new LinkedHashMap<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final List<JSONObject> seckills = new ArrayList<>();
    private final List<JSONObject> violations = new ArrayList<>();
    private final List<JSONObject> bills = new ArrayList<>();
    private final List<JSONObject> talks = new ArrayList<>();
    private final List<JSONObject> complaints = new ArrayList<>();
    private final List<JSONObject> blacklist = new ArrayList<>();
    private final List<JSONObject> payOrders = new ArrayList<>();
    private final Map<Long, JSONObject> positions = new LinkedHashMap<>();
    private final Map<Long, List<String>> tracks = new LinkedHashMap<>();
    private final JSONArray institutions;
    private final JSONArray incoming;
    private final JSONArray points;
    private final JSONArray pointRelations;
    private final JSONObject wxpay;
    private final JSONObject notification;
    private final JSONObject seedConfig;
    private final String cacheVersion;
    private final Map<String, String> configOverrides = new LinkedHashMap<>();
    private int incomingNext = 0;
    private long nextOrderId;
    private long nextViolationId;

    BackendStore(BackendMain.Settings s, String seedText) throws Exception {
        this.s = s;
        this.files = new BackendFiles(s.dataDir);
        JSONObject seed = JSON.parseObject(seedText);
        long now = now();

        for (Object o : seed.getJSONArray("drivers")) {
            JSONObject src = (JSONObject) o;
            JSONObject d = new JSONObject(true);
            long id = src.getLongValue("id");
            d.put("id", id);
            for (String k : new String[]{"user_taxilicense", "user_tel_car", "user_password", "user_carlicense",
                    "user_realname", "user_company", "user_wxpay_balance", "time_jdk", "time_zgz"}) {
                d.put(k, src.getString(k) == null ? "" : src.getString(k));
            }
            d.put("user_tel_phone", d.getString("user_tel_car"));
            d.put("user_wxpay_despire", now + src.getLongValue("wxpay_days") * 86400L);
            d.put("num_totle", src.getIntValue("num_totle"));
            d.put("num_promote", src.getIntValue("num_promote"));
            d.put("status_maneuver", src.getIntValue("status_maneuver"));
            d.put("status_check", src.getIntValue("status_check"));
            d.put("status_ptt", src.getIntValue("status_ptt"));
            d.put("status_admin", src.getIntValue("status_admin"));
            for (String t : CERT_TYPES) {
                d.put("pic_" + t, "");
            }
            JSONArray certs = src.getJSONArray("certificates");
            for (int i = 0; certs != null && i < certs.size(); i++) {
                String path = "FILE/CERT/" + id + "_" + certs.getString(i) + ".png";
                files.patternPng(path, id + "-" + certs.getString(i));
                d.put("pic_" + certs.getString(i), path);
            }
            String qr = "FILE/QR/wechat_" + id + ".png";
            files.patternPng(qr, "wechat-" + id);
            d.put("user_wechat_qrcode", qr);
            drivers.put(id, d);
        }

        long maxOrder = 0;
        for (Object o : seed.getJSONArray("orders")) {
            JSONObject src = (JSONObject) o;
            JSONObject order = blankOrder(src.getLongValue("id"), now - src.getLongValue("create_ago"), src);
            long taker = src.getLongValue("user_id");
            if (taker != -1 && drivers.containsKey(taker)) {
                JSONObject d = drivers.get(taker);
                fillTaker(order, d, src.getString("user_latitude"), src.getString("user_longitude"),
                        src.getString("user_time_cha"), order.getLongValue("time_create") + src.getLongValue("accept_after"),
                        src.getString("distance_seckill_order"));
            }
            order.put("num_failure", src.getIntValue("num_failure"));
            order.put("num_success", src.getIntValue("num_success"));
            orderVoice(order);
            orders.add(order);
            maxOrder = Math.max(maxOrder, order.getLongValue("id"));
        }
        nextOrderId = maxOrder + 1;

        for (Object o : seed.getJSONArray("seckills")) {
            JSONObject src = (JSONObject) o;
            JSONObject a = new JSONObject(true);
            a.putAll(src);
            a.put("time", now);
            seckills.add(a);
        }

        long maxViolation = 0;
        for (Object o : seed.getJSONArray("violations")) {
            JSONObject src = (JSONObject) o;
            JSONObject v = new JSONObject(true);
            v.put("id", src.getLongValue("id"));
            v.put("order_id", src.getLongValue("order_id"));
            v.put("user_id", src.getLongValue("user_id"));
            v.put("is_reverse", src.getIntValue("is_reverse"));
            v.put("time_frozen", now - src.getLongValue("frozen_ago"));
            v.put("time_unlock", now + src.getLongValue("unlock_in"));
            violations.add(v);
            maxViolation = Math.max(maxViolation, v.getLongValue("id"));
        }
        nextViolationId = maxViolation + 1;

        for (Object o : seed.getJSONArray("bills")) {
            JSONObject src = (JSONObject) o;
            addBill(src.getLongValue("user_id"), src.getIntValue("bill_type"), src.getString("remark"),
                    src.getLongValue("order_id"), now - src.getLongValue("ago"));
        }

        int n = 0;
        for (Object o : seed.getJSONArray("talks")) {
            JSONObject src = (JSONObject) o;
            String path = "/FILE_TALK/seed_" + (++n) + ".wav";
            long ms = files.toneWav(path, Math.max(1, src.getIntValue("duration") / 400), n + 3);
            JSONObject t = new JSONObject(true);
            t.put("user_id", src.getLongValue("user_id"));
            t.put("time_create", now - src.getLongValue("ago"));
            t.put("voicefile", path);
            t.put("duration", ms);
            talks.add(t);
        }

        for (Object o : seed.getJSONArray("positions")) {
            JSONObject src = (JSONObject) o;
            setPosition(src.getLongValue("user_id"), src.getString("latitude"), src.getString("longitude"),
                    now - src.getLongValue("ago"));
        }

        institutions = seed.getJSONArray("institutions");
        incoming = seed.getJSONArray("incoming");
        points = seed.getJSONArray("points");
        pointRelations = seed.getJSONArray("point_relations");
        wxpay = seed.getJSONObject("wxpay");
        notification = seed.getJSONObject("notification");
        seedConfig = seed.getJSONObject("config");
        cacheVersion = files.buildVoiceZip();
    }

    void setBot(BackendBot bot) {
        this.bot = bot;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ------------------------------------------------------------------ drivers, login, tokens

    synchronized JSONObject driver(long id) {
        return drivers.get(id);
    }

    synchronized List<Long> driverIds() {
        return new ArrayList<>(drivers.keySet());
    }

    private boolean certificatesMissing(JSONObject d) {
        JSONObject cfg = config();
        for (String t : CERT_TYPES) {
            if ("1".equals(cfg.getString("APK_CONF_IS_CERTIFICATE_" + t.toUpperCase(Locale.ROOT)))
                    && "".equals(d.getString("pic_" + t))) {
                return true;
            }
        }
        return false;
    }

    private boolean subscriptionLapsed(JSONObject d) {
        return d.getLongValue("user_wxpay_despire") < now();
    }

    private boolean hasActiveViolation(long userId) {
        long now = now();
        for (JSONObject v : violations) {
            if (v.getLongValue("user_id") == userId && v.getLongValue("time_unlock") > now) {
                return true;
            }
        }
        return false;
    }

    private int numToday(long userId) {
        long dayStart = dayStart(System.currentTimeMillis());
        int n = 0;
        for (JSONObject o : orders) {
            if (o.getLongValue("user_id") == userId && o.getLongValue("time_accept") >= dayStart) {
                n++;
            }
        }
        return n;
    }

    private static long dayStart(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private static String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(seconds * 1000));
    }

    /** The user object of login (jsonUser) and of api/getUserInfo.do. */
    private JSONObject userView(JSONObject d) {
        JSONObject u = new JSONObject(true);
        u.putAll(d);
        long id = d.getLongValue("id");
        u.remove("status_ptt");
        u.remove("status_admin");
        u.remove("token_device");
        u.remove("user_app_version");
        u.put("user_certificate_is_despire", certificatesMissing(d) ? 1 : 0);
        u.put("user_wxpay_is_despire", subscriptionLapsed(d) ? 1 : 0);
        u.put("other_is_despire", hasActiveViolation(id) ? 1 : 0);
        u.put("num_today", numToday(id));
        JSONObject t1 = wxpay.getJSONObject("type1");
        JSONObject t2 = wxpay.getJSONObject("type2");
        u.put("wxpay_title1", "到期时间");
        u.put("wxpay_content1", date(d.getLongValue("user_wxpay_despire")));
        u.put("wxpay_title2", t1.getString("title"));
        u.put("wxpay_content2", t1.getString("content"));
        u.put("wxpay_title3", "账户余额");
        u.put("wxpay_content3", d.getString("user_wxpay_balance") + "元");
        u.put("wxpay_title4", t2.getString("title"));
        u.put("wxpay_content4", t2.getString("content"));
        return u;
    }

    synchronized JSONObject config() {
        JSONObject c = new JSONObject(true);
        c.putAll(seedConfig);
        c.put("APK_CONF_VOICE_URL", s.baseUrl + "FILE");
        c.put("APK_UPDATE_DOWNLOAD", s.baseUrl + "FILE/APK/callcar.apk");
        if (!s.apkVerCode.isEmpty()) {
            c.put("APK_UPDATE_VERCODE", s.apkVerCode);
            c.put("APK_UPDATE_INFO", "发现新版本 " + s.apkVerCode);
        }
        if (!s.cacheIsOpen.isEmpty()) {
            c.put("TRUE_CACHE_IS_OPEN", s.cacheIsOpen);
        }
        c.put("TRUE_CACHE_ZIP_URL", s.baseUrl + "FILE/FILE_VOICE/FILE_VOICE.zip");
        c.put("TRUE_CACHE_SET_TIME", cacheVersion);
        if (!s.seckillType.isEmpty()) {
            c.put("APK_CONF_SECKILL_TYPE", s.seckillType);
        }
        c.put("WXPAY_TYPE_1_TITLE", wxpay.getJSONObject("type1").getString("title"));
        c.put("WXPAY_TYPE_1_CONTENT", wxpay.getJSONObject("type1").getString("content"));
        c.put("WXPAY_TYPE_2_TITLE", wxpay.getJSONObject("type2").getString("title"));
        c.put("WXPAY_TYPE_2_CONTENT", wxpay.getJSONObject("type2").getString("content"));
        c.put("XMPP_HOST_MAIN", s.xmppHost);
        c.put("XMPP_PORT_MAIN", String.valueOf(s.xmppPort));
        c.put("XMPP_DOMAIN_MAIN", s.xmppDomain);
        c.put("XMPP_USERNAME_MAIN", s.botUser);
        c.put("XMPP_ROOM_MAIN", s.roomMain);
        c.put("APK_PTT_ROOM", s.roomPtt);
        c.put("APK_PTT_URL", s.pttHost);
        c.put("APK_PTT_PORT", String.valueOf(s.pttPort));
        c.put("MULTI_FUNCTION_TITLE", "[\"订单完成\"]");
        c.put("MULTI_FUNCTION_REMARK", "[\"确认此订单已完成吗？\"]");
        c.put("MULTI_FUNCTION_ACTION", "[\"api/finishOrder.do\"]");
        c.putAll(configOverrides);
        return c;
    }

    /** /control/config: each non-empty field overrides that key of jsonConfig; an empty one drops the override. */
    synchronized void overrideConfig(Map<String, String> fields) {
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (e.getValue().isEmpty()) {
                configOverrides.remove(e.getKey());
            } else {
                configOverrides.put(e.getKey(), e.getValue());
            }
        }
    }

    /** common/userLoginEncrypt.do: licence number + phone + Util_AES-encoded password. */
    synchronized Reply login(JSONObject data) {
        String licence = trim(data.getString("user_taxilicense"));
        String phone = trim(data.getString("user_tel_car"));
        String password = BackendAes.decode(data.getString("user_password"));
        if (licence.isEmpty() || phone.isEmpty() || data.getString("user_password") == null) {
            return Reply.fail(400, "请输入营运证号、手机号和密码");
        }
        if (password == null) {
            return Reply.fail(400, "密码格式错误");
        }
        JSONObject d = null;
        for (JSONObject c : drivers.values()) {
            if (licence.equals(c.getString("user_taxilicense")) && phone.equals(c.getString("user_tel_car"))) {
                d = c;
            }
        }
        if (d == null || !password.equals(d.getString("user_password"))) {
            return Reply.fail(401, "营运证号、手机号或密码错误");
        }
        d.put("token_device", trim(data.getString("token_device")));
        d.put("user_app_version", trim(data.getString("user_app_version")));
        JSONObject user = userView(d);
        user.put("token_jwt", issueToken(d.getLongValue("id")));
        JSONObject area = new JSONObject(true);
        area.put("area_url", s.baseUrl);
        area.put("area_name", "本地");
        JSONObject object = new JSONObject(true);
        object.put("jsonUser", user);
        object.put("jsonArea", area);
        object.put("jsonConfig", config());
        object.put("jsonNotification", notification);
        return Reply.ok("登录成功", object);
    }

    private String issueToken(long userId) {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        String header = b.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        long now = now();
        String payload = b.encodeToString(("{\"sub\":\"" + userId + "\",\"iat\":" + now + ",\"exp\":" + (now + s.tokenTtlS) + "}")
                .getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + "." + b.encodeToString(hmac(header + "." + payload));
    }

    private byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(s.jwtSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The driver id a valid, unexpired token_jwt was issued to, or -1. */
    long verifyToken(String token) {
        if (token == null) {
            return -1;
        }
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return -1;
        }
        byte[] sig;
        try {
            sig = Base64.getUrlDecoder().decode(parts[2]);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        if (!MessageDigest.isEqual(sig, hmac(parts[0] + "." + parts[1]))) {
            return -1;
        }
        JSONObject claims = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        if (claims.getLongValue("exp") < now()) {
            return -1;
        }
        long id = claims.getLongValue("sub");
        synchronized (this) {
            return drivers.containsKey(id) ? id : -1;
        }
    }

    synchronized Reply getUserInfo(long uid) {
        return Reply.ok("", userView(drivers.get(uid)));
    }

    synchronized Reply changePassword(long uid, JSONObject data) {
        String pw = trim(data.getString("user_password"));
        if (pw.isEmpty()) {
            return Reply.fail(400, "新密码不能为空");
        }
        drivers.get(uid).put("user_password", pw);
        return Reply.ok("修改成功", "");
    }

    synchronized Reply changeUserInfo(long uid, JSONObject data) {
        JSONObject d = drivers.get(uid);
        String plate = data.getString("user_carlicense");
        if (plate != null && !trim(plate).equals(d.getString("user_carlicense")) && d.getIntValue("status_maneuver") != 1) {
            return Reply.fail(400, "车牌号不允许修改");
        }
        String phone = trim(data.getString("user_tel_car"));
        if (data.containsKey("user_tel_car") && phone.length() != 11) {
            return Reply.fail(400, "手机号应为11位");
        }
        for (JSONObject other : drivers.values()) {
            if (other != d && other.getString("user_taxilicense").equals(d.getString("user_taxilicense"))
                    && other.getString("user_tel_car").equals(phone)) {
                return Reply.fail(400, "该手机号已被使用");
            }
        }
        if (plate != null && !trim(plate).isEmpty()) {
            d.put("user_carlicense", trim(plate));
        }
        if (data.containsKey("user_realname")) {
            d.put("user_realname", trim(data.getString("user_realname")));
        }
        if (data.containsKey("user_tel_phone")) {
            d.put("user_tel_phone", trim(data.getString("user_tel_phone")));
        }
        if (data.containsKey("user_tel_car")) {
            d.put("user_tel_car", phone);
        }
        if (!trim(data.getString("user_password")).isEmpty()) {
            d.put("user_password", trim(data.getString("user_password")));
        }
        return Reply.ok("修改成功", "");
    }

    synchronized Reply uploadCertificates(long uid, JSONObject data) throws Exception {
        JSONObject d = drivers.get(uid);
        if (d.getIntValue("status_check") == 1) {
            return Reply.fail(400, "正在等待审核 无需重复上传");
        }
        int stored = 0;
        long now = now();
        for (String t : CERT_TYPES) {
            String b64 = data.getString("file_" + t);
            if (b64 == null || b64.isEmpty()) {
                continue;
            }
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(b64);
            } catch (IllegalArgumentException e) {
                return Reply.fail(400, "证件图片格式错误");
            }
            String path = "FILE/CERT/" + uid + "_" + t + "_" + now + imageExt(bytes);
            files.write(path, bytes);
            d.put("pic_" + t, path);
            stored++;
        }
        if (stored == 0) {
            return Reply.fail(400, "请选择证件照片");
        }
        d.put("status_check", 1);
        return Reply.ok("上传成功 等待审核", "");
    }

    /** The reviewer's decision on uploaded certificates: approved (2), or refused (0, the pictures discarded). */
    synchronized boolean reviewCertificates(long uid, boolean pass) {
        JSONObject d = drivers.get(uid);
        if (d == null) {
            return false;
        }
        d.put("status_check", pass ? 2 : 0);
        for (int i = 0; !pass && i < CERT_TYPES.length; i++) {
            d.put("pic_" + CERT_TYPES[i], "");
        }
        return true;
    }

    private static String imageExt(byte[] b) {
        if (b.length > 3 && (b[0] & 0xFF) == 0x89 && b[1] == 'P') {
            return ".png";
        }
        return ".jpg";
    }

    synchronized Reply rewardPromoteInfo(long uid) {
        int n = drivers.get(uid).getIntValue("num_promote");
        return Reply.ok("您已推广" + n + "人，可兑换" + n + "天使用期。确定兑换吗？", "");
    }

    synchronized Reply rewardPromote(long uid) {
        JSONObject d = drivers.get(uid);
        int n = d.getIntValue("num_promote");
        if (n <= 0) {
            return Reply.fail(400, "暂无可兑换的推广奖励");
        }
        d.put("user_wxpay_despire", Math.max(d.getLongValue("user_wxpay_despire"), now()) + n * 86400L);
        d.put("num_promote", 0);
        addBill(uid, 3, "推广奖励 " + n + "天", -1, now());
        return Reply.ok("兑换成功 使用期延长" + n + "天", "");
    }

    synchronized Reply pttStatus(long uid) {
        JSONObject d = drivers.get(uid);
        JSONObject o = new JSONObject(true);
        o.put("status_ptt", d.getIntValue("status_ptt"));
        o.put("status_admin", d.getIntValue("status_admin"));
        return Reply.ok("", o);
    }

    synchronized Reply contacts(JSONObject data) {
        String licence = trim(data.getString("user_taxilicense"));
        String plate = trim(data.getString("user_carlicense"));
        JSONArray out = new JSONArray();
        for (JSONObject d : drivers.values()) {
            if (!d.getString("user_taxilicense").contains(licence) || !d.getString("user_carlicense").contains(plate)) {
                continue;
            }
            JSONObject c = new JSONObject(true);
            for (String k : new String[]{"id", "user_taxilicense", "user_carlicense", "user_company", "user_realname", "user_tel_car", "num_totle"}) {
                c.put(k, d.get(k));
            }
            c.put("num_today", numToday(d.getLongValue("id")));
            out.add(c);
        }
        return Reply.ok("", out);
    }

    // ------------------------------------------------------------------ orders

    private JSONObject blankOrder(long id, long timeCreate, JSONObject src) {
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        o.put("serialnumber", 0);
        o.put("order_type", src.getIntValue("order_type") == 0 ? 1 : src.getIntValue("order_type"));
        o.put("is_outer", src.getIntValue("is_outer"));
        o.put("is_cancel", src.getIntValue("is_cancel"));
        o.put("is_share", src.getIntValue("is_share"));
        o.put("is_finish", 0);
        o.put("time_create", timeCreate);
        o.put("passenger_location", src.getString("passenger_location") == null ? "" : src.getString("passenger_location"));
        o.put("passenger_latitude", def(src.getString("passenger_latitude")));
        o.put("passenger_longitude", def(src.getString("passenger_longitude")));
        o.put("destination_latitude", def(src.getString("destination_latitude")));
        o.put("destination_longitude", def(src.getString("destination_longitude")));
        o.put("passenger_tel", src.getString("passenger_tel") == null ? "" : src.getString("passenger_tel"));
        o.put("pnp_secret_no", def(src.getString("pnp_secret_no")));
        o.put("user_id", -1L);
        o.put("user_carlicense", "-1");
        o.put("user_tel_car", "-1");
        o.put("user_taxilicense", "-1");
        o.put("user_location", "-1");
        o.put("user_latitude", "-1");
        o.put("user_longitude", "-1");
        o.put("user_time_cha", "-1");
        o.put("user_time_location", "-1");
        o.put("time_accept", "-1");
        o.put("distance_seckill_order", "-1");
        o.put("num_failure", 0);
        o.put("num_success", 0);
        // Daily number: one more than the orders already created that day.
        long dayStart = dayStart(timeCreate * 1000);
        int n = 1;
        for (JSONObject other : orders) {
            long t = other.getLongValue("time_create");
            if (t >= dayStart && t < dayStart + 86400) {
                n++;
            }
        }
        o.put("serialnumber", n);
        return o;
    }

    private static String def(String v) {
        return v == null || v.isEmpty() ? "-1" : v;
    }

    private static String trim(String v) {
        return v == null ? "" : v.trim();
    }

    private void fillTaker(JSONObject o, JSONObject d, String lat, String lng, String timeCha, long timeAccept, String distance) {
        o.put("user_id", d.getLongValue("id"));
        o.put("user_carlicense", d.getString("user_carlicense"));
        o.put("user_tel_car", d.getString("user_tel_car"));
        o.put("user_taxilicense", d.getString("user_taxilicense"));
        o.put("user_location", "");
        o.put("user_latitude", def(lat));
        o.put("user_longitude", def(lng));
        o.put("user_time_cha", def(timeCha));
        o.put("user_time_location", timeAccept);
        o.put("time_accept", timeAccept);
        o.put("distance_seckill_order", def(distance));
    }

    /** Makes the order's voice (a WAV under FILE_VOICE) and stores its path and length. */
    private void orderVoice(JSONObject o) throws Exception {
        String path = "/FILE_VOICE/" + o.getLongValue("id") + ".wav";
        long ms = files.toneWav(path, 3, (int) (o.getLongValue("id") % 8));
        o.put("voicefile", path);
        o.put("voice_length", ms);
    }

    private JSONObject findOrder(long id) {
        for (JSONObject o : orders) {
            if (o.getLongValue("id") == id) {
                return o;
            }
        }
        return null;
    }

    /** An order as the app reads it (a copy; internal keys dropped). */
    private static JSONObject view(JSONObject o) {
        JSONObject v = new JSONObject(true);
        v.putAll(o);
        v.remove("voice_length");
        return v;
    }

    private JSONArray list(java.util.function.Predicate<JSONObject> keep, int limit) {
        List<JSONObject> sel = new ArrayList<>();
        for (JSONObject o : orders) {
            if (keep.test(o)) {
                sel.add(o);
            }
        }
        sel.sort(Comparator.comparingLong((JSONObject o) -> o.getLongValue("time_create")).thenComparingLong(o -> o.getLongValue("id")).reversed());
        JSONArray out = new JSONArray();
        for (int i = 0; i < sel.size() && i < limit; i++) {
            out.add(view(sel.get(i)));
        }
        return out;
    }

    synchronized Reply homeOrders() {
        long since = now() - 86400;
        return Reply.ok(homeNotice.isEmpty() ? "获取订单列表成功" : homeNotice, list(o -> o.getLongValue("time_create") >= since, 50));
    }

    /** The system notice the next logins carry (jsonNotification.content; /control/notification; "" for none). */
    synchronized void setNotification(String content) {
        notification.put("content", content == null ? "" : content);
    }

    /** The notice the home list answers with instead of the standard message (/control/homeNotice; "" for none). */
    private String homeNotice = "";

    synchronized void setHomeNotice(String text) {
        homeNotice = text == null ? "" : text;
    }

    synchronized Reply myOrders(long uid) {
        return Reply.ok("", list(o -> o.getLongValue("user_id") == uid, 100));
    }

    synchronized Reply historyOrders(JSONObject data) {
        long day;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            f.setLenient(false);
            day = dayStart(f.parse(trim(data.getString("time_day"))).getTime());
        } catch (ParseException e) {
            return Reply.fail(400, "日期格式错误");
        }
        return Reply.ok("", list(o -> o.getLongValue("time_create") >= day && o.getLongValue("time_create") < day + 86400, 500));
    }

    synchronized Reply finishOrderDetail(JSONObject data) {
        JSONObject o = findOrder(data.getLongValue("order_id"));
        if (o == null) {
            return Reply.fail(404, "订单不存在");
        }
        JSONObject v = view(o);
        JSONArray dist = new JSONArray();
        for (JSONObject a : seckills) {
            if (a.getLongValue("order_id") == o.getLongValue("id")) {
                JSONObject row = new JSONObject(true);
                row.put("user_latitude", def(a.getString("user_latitude")));
                row.put("user_longitude", def(a.getString("user_longitude")));
                row.put("user_carlicense", plateOf(a.getLongValue("user_id")));
                row.put("distance_seckill_order", def(a.getString("distance_seckill_order")));
                dist.add(row);
            }
        }
        v.put("orderDistance", dist);
        return Reply.ok("", v);
    }

    synchronized Reply myLastOrder(long uid) {
        JSONObject best = null;
        for (JSONObject o : orders) {
            if (o.getLongValue("user_id") == uid && o.getIntValue("is_cancel") == 0
                    && (best == null || o.getLongValue("time_accept") > best.getLongValue("time_accept"))) {
                best = o;
            }
        }
        return best == null ? Reply.fail(404, "暂无已接订单") : Reply.ok("", view(best));
    }

    synchronized Reply orderDistance(JSONObject data) {
        long id = data.getLongValue("order_id");
        if (findOrder(id) == null) {
            return Reply.fail(404, "订单不存在");
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject a : seckills) {
            if (a.getLongValue("order_id") == id) {
                JSONObject row = new JSONObject(true);
                row.put("user_carlicense", plateOf(a.getLongValue("user_id")));
                row.put("distance_seckill_order", def(a.getString("distance_seckill_order")));
                row.put("user_time_cha", def(a.getString("user_time_cha")));
                row.put("num_today", numToday(a.getLongValue("user_id")));
                rows.add(row);
            }
        }
        rows.sort(Comparator.comparingDouble(r -> {
            try {
                double d = Double.parseDouble(r.getString("distance_seckill_order"));
                return d < 0 ? Double.MAX_VALUE : d;
            } catch (NumberFormatException e) {
                return Double.MAX_VALUE;
            }
        }));
        return Reply.ok("", new JSONArray(new ArrayList<Object>(rows)));
    }

    private String plateOf(long uid) {
        JSONObject d = drivers.get(uid);
        return d == null ? "-1" : d.getString("user_carlicense");
    }

    /** A new order: from the given fields, else the next seed "incoming" template. */
    synchronized JSONObject newOrder(Map<String, String> fields) throws Exception {
        JSONObject src = new JSONObject();
        if (incoming != null && !incoming.isEmpty()) {
            src.putAll(incoming.getJSONObject(incomingNext++ % incoming.size()));
        }
        src.putAll(fields);
        JSONObject o = blankOrder(nextOrderId++, now(), src);
        orderVoice(o);
        orders.add(o);
        return view(o);
    }

    synchronized byte[] orderVoiceBytes(JSONObject o) {
        return files.read(o.getString("voicefile"));
    }

    synchronized long orderVoiceLength(long id) {
        JSONObject o = findOrder(id);
        return o == null ? 0 : o.getLongValue("voice_length");
    }

    synchronized JSONObject cancelOrder(long id) {
        JSONObject o = findOrder(id);
        if (o == null || o.getIntValue("is_cancel") == 1) {
            return null;
        }
        o.put("is_cancel", 1);
        return view(o);
    }

    /**
     * A grab of an order (PUSH_CLIENT_SECKILL, api/seckillOrder.do, api/seckillOrderHistory.do): the first
     * valid one wins. Every grab of an existing order is recorded as a participant.
     */
    synchronized Grab grab(long uid, JSONObject a) {
        JSONObject d = drivers.get(uid);
        if (d == null) {
            return new Grab(false, "账号不存在", null);
        }
        if (subscriptionLapsed(d)) {
            return new Grab(false, "账号过期 请缴费后接单", null);
        }
        if (hasActiveViolation(uid)) {
            return new Grab(false, "您有违规记录 暂停接单", null);
        }
        if (certificatesMissing(d)) {
            return new Grab(false, "请上传证件后接单", null);
        }
        JSONObject o = findOrder(a.getLongValue("order_id"));
        if (o == null) {
            return new Grab(false, "订单不存在", null);
        }
        JSONObject attempt = new JSONObject(true);
        attempt.put("order_id", o.getLongValue("id"));
        attempt.put("user_id", uid);
        attempt.put("distance_seckill_order", def(a.getString("distance_seckill_order")));
        attempt.put("user_time_cha", def(a.getString("user_time_cha")));
        attempt.put("user_latitude", def(a.getString("user_latitude")));
        attempt.put("user_longitude", def(a.getString("user_longitude")));
        attempt.put("time", now());
        for (JSONObject prev : seckills) {
            if (prev.getLongValue("order_id") == o.getLongValue("id") && prev.getLongValue("user_id") == uid) {
                attempt = null;
                break;
            }
        }
        if (attempt != null) {
            seckills.add(attempt);
        }
        if (o.getIntValue("is_cancel") == 1) {
            return new Grab(false, "订单已取消", view(o));
        }
        if (o.getLongValue("user_id") != -1) {
            if (o.getLongValue("user_id") == uid) {
                return new Grab(false, "您已抢到此订单", view(o));
            }
            return new Grab(false, "抢单失败 订单已被" + o.getString("user_carlicense") + "抢到", view(o));
        }
        fillTaker(o, d, a.getString("user_latitude"), a.getString("user_longitude"), a.getString("user_time_cha"),
                now(), a.getString("distance_seckill_order"));
        if (a.getLongValue("user_time_location") > 0) {
            o.put("user_time_location", a.getLongValue("user_time_location"));
        }
        d.put("num_totle", d.getIntValue("num_totle") + 1);
        addBill(uid, 2, "接单 " + o.getString("passenger_location"), o.getLongValue("id"), now());
        return new Grab(true, "成功参与抢单", view(o));
    }

    synchronized Reply finishOrder(long uid, JSONObject data) {
        JSONObject o = findOrder(data.getLongValue("id"));
        if (o == null || o.getLongValue("user_id") != uid) {
            return Reply.fail(400, "只能操作自己的订单");
        }
        if (o.getIntValue("is_finish") == 1) {
            return Reply.fail(400, "订单已完成");
        }
        o.put("is_finish", 1);
        o.put("time_finish", now());
        return Reply.ok("订单已完成", "");
    }

    synchronized Reply pullBlackPassenger(long uid, JSONObject data) {
        JSONObject o = findOrder(data.getLongValue("order_id"));
        if (o == null || o.getLongValue("user_id") != uid) {
            return Reply.fail(400, "只能上报自己的订单");
        }
        int type = data.getIntValue("despire_type");
        if (type != 1 && type != 2 && type != 4) {
            return Reply.fail(400, "上报类型错误");
        }
        for (JSONObject b : blacklist) {
            if (b.getLongValue("order_id") == o.getLongValue("id") && b.getIntValue("despire_type") == type) {
                return Reply.fail(400, "已上报过");
            }
        }
        JSONObject b = new JSONObject(true);
        b.put("order_id", o.getLongValue("id"));
        b.put("passenger_tel", o.getString("passenger_tel"));
        b.put("despire_type", type);
        b.put("user_id", uid);
        b.put("time", now());
        blacklist.add(b);
        return Reply.ok("上报成功", "");
    }

    synchronized Reply despireUser(long uid, JSONObject data) {
        JSONObject o = findOrder(data.getLongValue("order_id"));
        if (o == null) {
            return Reply.fail(404, "订单不存在");
        }
        long against = o.getLongValue("user_id");
        if (against == -1) {
            return Reply.fail(400, "该订单无人接单");
        }
        if (against == uid) {
            return Reply.fail(400, "不能投诉自己");
        }
        for (JSONObject c : complaints) {
            if (c.getLongValue("order_id") == o.getLongValue("id") && c.getLongValue("who_user_id") == uid) {
                return Reply.fail(400, "您已投诉过该订单");
            }
        }
        JSONObject c = new JSONObject(true);
        c.put("order_id", o.getLongValue("id"));
        c.put("who_user_id", uid);
        c.put("user_id", against);
        c.put("who_latitude", data.getString("who_latitude"));
        c.put("who_longitude", data.getString("who_longitude"));
        c.put("time", now());
        complaints.add(c);
        return Reply.ok("投诉已提交 等待审核", "");
    }

    // ------------------------------------------------------------------ violations, bills, institutions, points

    private JSONObject violationView(JSONObject v) {
        JSONObject r = new JSONObject(true);
        r.putAll(v);
        r.put("user_carlicense", plateOf(v.getLongValue("user_id")));
        return r;
    }

    synchronized Reply violations(long onlyUser) {
        List<JSONObject> sel = new ArrayList<>();
        for (JSONObject v : violations) {
            if (onlyUser == -1 || v.getLongValue("user_id") == onlyUser) {
                sel.add(violationView(v));
            }
        }
        sel.sort(Comparator.comparingLong((JSONObject v) -> v.getLongValue("time_frozen")).reversed());
        return Reply.ok("", new JSONArray(new ArrayList<Object>(sel)));
    }

    synchronized Reply violationDetail(JSONObject data) {
        long id;
        try {
            id = Long.parseLong(trim(data.getString("despire_id")));
        } catch (NumberFormatException e) {
            return Reply.fail(400, "违规记录不存在");
        }
        for (JSONObject v : violations) {
            if (v.getLongValue("id") == id) {
                JSONObject r = new JSONObject(true);
                JSONObject o = findOrder(v.getLongValue("order_id"));
                if (o != null) {
                    r.putAll(view(o));
                    r.remove("id");
                }
                r.putAll(violationView(v));
                r.put("order_id", v.getLongValue("order_id"));
                return Reply.ok("违规详情", r);
            }
        }
        return Reply.fail(404, "违规记录不存在");
    }

    private void addBill(long uid, int type, String remark, long orderId, long time) {
        JSONObject b = new JSONObject(true);
        b.put("user_id", uid);
        b.put("bill_type", type);
        b.put("remark", remark);
        b.put("order_id", orderId);
        b.put("time_create", time);
        bills.add(b);
    }

    synchronized Reply bills(long uid) {
        List<JSONObject> sel = new ArrayList<>();
        for (JSONObject b : bills) {
            if (b.getLongValue("user_id") == uid) {
                sel.add(b);
            }
        }
        sel.sort(Comparator.comparingLong((JSONObject b) -> b.getLongValue("time_create")).reversed());
        return Reply.ok("", new JSONArray(new ArrayList<Object>(sel)));
    }

    synchronized Reply institutions() {
        return Reply.ok("", institutions);
    }

    synchronized Reply points() {
        JSONObject o = new JSONObject(true);
        o.put("pointList", points);
        o.put("pointRelationList", pointRelations);
        return Reply.ok("", o);
    }

    // ------------------------------------------------------------------ positions

    synchronized void setPosition(long uid, String lat, String lng, long time) {
        if (!drivers.containsKey(uid)) {
            return;
        }
        try {
            Double.parseDouble(lat);
            Double.parseDouble(lng);
        } catch (RuntimeException e) {
            return;
        }
        JSONObject p = new JSONObject(true);
        p.put("location_latitude", lat);
        p.put("location_longitude", lng);
        p.put("time", time);
        JSONObject old = positions.get(uid);
        if (old == null || old.getLongValue("time") <= time) {
            positions.put(uid, p);
        }
    }

    /** Track points "<id>_<lat>_<lng>_<accuracy>_<speed>_<bearing>_<unix s>" of PUSH_TITLE_UPLOAD_POSITIONS_FILE. */
    synchronized int addTrack(long uid, JSONArray points) {
        List<String> track = tracks.computeIfAbsent(uid, k -> new ArrayList<>());
        int n = 0;
        for (int i = 0; i < points.size(); i++) {
            String[] f = points.getString(i).split("_");
            if (f.length != 7 || !f[0].equals(String.valueOf(uid))) {
                continue;
            }
            track.add(points.getString(i));
            n++;
            try {
                setPosition(uid, f[1], f[2], Long.parseLong(f[6]));
            } catch (NumberFormatException ignored) {
                // a point without a time only joins the track
            }
        }
        return n;
    }

    /** The track points stored for a driver (control/track). */
    synchronized JSONArray track(long uid) {
        return new JSONArray(new ArrayList<Object>(tracks.getOrDefault(uid, new ArrayList<>())));
    }

    synchronized Reply positions(JSONObject data) {
        String key = trim(data.getString("searchKey"));
        JSONArray out = new JSONArray();
        for (Map.Entry<Long, JSONObject> e : positions.entrySet()) {
            JSONObject d = drivers.get(e.getKey());
            if (!key.isEmpty() && !d.getString("user_carlicense").contains(key)) {
                continue;
            }
            JSONObject p = new JSONObject(true);
            p.put("user_id", d.getLongValue("id"));
            p.put("location_latitude", e.getValue().getString("location_latitude"));
            p.put("location_longitude", e.getValue().getString("location_longitude"));
            p.put("user_carlicense", d.getString("user_carlicense"));
            p.put("user_tel_car", d.getString("user_tel_car"));
            p.put("time_location", e.getValue().getLongValue("time"));
            out.add(p);
        }
        return Reply.ok("", out);
    }

    // ------------------------------------------------------------------ talk messages

    private JSONObject talkView(JSONObject t) {
        JSONObject d = drivers.get(t.getLongValue("user_id"));
        JSONObject r = new JSONObject(true);
        r.put("user_carlicense", d == null ? "" : d.getString("user_carlicense"));
        r.put("user_realname", d == null ? "" : d.getString("user_realname"));
        r.put("user_taxilicense", d == null ? "" : d.getString("user_taxilicense"));
        r.put("time_create", t.getLongValue("time_create"));
        r.put("voicefile", t.getString("voicefile"));
        if (t.getLongValue("duration") > 0) {
            r.put("duration", t.getLongValue("duration"));
        }
        return r;
    }

    synchronized Reply talks() {
        List<JSONObject> sel = new ArrayList<>(talks);
        sel.sort(Comparator.comparingLong((JSONObject t) -> t.getLongValue("time_create")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject t : sel) {
            out.add(talkView(t));
        }
        return Reply.ok("", out);
    }

    /** Stores an uploaded talk message and returns what PUSH_TITLE_TALKIE carries. */
    synchronized JSONObject addTalk(long uid, String fileName, byte[] bytes) throws Exception {
        String ext = "amr";
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (dot >= 0 && fileName.length() - dot <= 5) {
            ext = fileName.substring(dot + 1).replaceAll("[^A-Za-z0-9]", "");
        }
        long now = System.currentTimeMillis();
        String path = "/FILE_TALK/" + now + "_" + uid + "." + ext;
        files.write(path, bytes);
        JSONObject t = new JSONObject(true);
        t.put("user_id", uid);
        t.put("time_create", now / 1000);
        t.put("voicefile", path);
        t.put("duration", BackendFiles.wavMillis(bytes));
        talks.add(t);
        return talkView(t);
    }

    // ------------------------------------------------------------------ WeChat pay (billing: never paid)

    synchronized Reply canCharge(long uid) {
        JSONObject d = drivers.get(uid);
        return Reply.ok("账号到期时间 " + date(d.getLongValue("user_wxpay_despire")) + "，缴费后顺延。确定缴费吗？", "");
    }

    /** Starts an unpaid pay order; the stand-in never marks it paid. */
    synchronized JSONObject startPay(long uid, int type, String channel) {
        JSONObject t = wxpay.getJSONObject("type" + type);
        JSONObject p = new JSONObject(true);
        p.put("out_trade_no", "SP" + System.currentTimeMillis() + String.format("%04d", payOrders.size() % 10000));
        p.put("user_id", uid);
        p.put("type", type);
        p.put("channel", channel);
        p.put("total_fee", t.getIntValue("fee"));
        p.put("days", t.getIntValue("days"));
        // In WeChat Pay's app flow, prepay_id comes back from the unified-order API; here it is
        // "wx" followed by 28 random hex digits made locally, with no call to WeChat.
        p.put("prepay_id", "wx" + hex(14));
        p.put("trade_state", "NOTPAY");
        p.put("time_create", now());
        payOrders.add(p);
        return p;
    }

    /** The PayReq fields for the app's WeChat SDK call, signed like an app-pay request. */
    JSONObject payReq(JSONObject p) {
        JSONObject r = new JSONObject(true);
        r.put("appid", wxpay.getString("appid"));
        r.put("noncestr", hex(16));
        r.put("package", "Sign=WXPay");
        r.put("partnerid", wxpay.getString("partnerid"));
        r.put("prepayid", p.getString("prepay_id"));
        r.put("timestamp", String.valueOf(now()));
        StringBuilder sb = new StringBuilder();
        for (String k : new String[]{"appid", "noncestr", "package", "partnerid", "prepayid", "timestamp"}) {
            sb.append(k).append('=').append(r.getString(k)).append('&');
        }
        sb.append("key=").append(wxpay.getString("api_key"));
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) {
                hex.append(String.format("%02X", b));
            }
            r.put("sign", hex.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return r;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
