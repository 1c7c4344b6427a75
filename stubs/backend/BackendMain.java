// Stand-in for the taxi dispatch backend that the app talks to (HTTP API under SP_choose_base_url, the
// dispatch bot on XMPP, the UDP push-to-talk relay, and the navigation SDK's licence server, which always
// refuses). A program of its own, started by stubs/stubs.sh; every port and host is a setting (environment
// variable) with a default on loopback.
//
//   java BackendMain              HTTP API + licence path + control + XMPP bot (+ UDP relay when STUB_PTT_RELAY=1)
//   java BackendMain ptt-relay    only the UDP push-to-talk relay (run inside the test host's network namespace)
//   java BackendMain driver-ids   prints the seed drivers' ids (their XMPP account names)

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

public final class BackendMain {

    /** Settings, each from an environment variable with a default. */
    static final class Settings {
        final String bind = env("STUB_BIND", "127.0.0.1");
        final String publicHost = env("STUB_PUBLIC_HOST", bind);
        final int httpPort = Integer.parseInt(env("STUB_HTTP_PORT", "18080"));
        final String baseUrl = "http://" + publicHost + ":" + httpPort + "/";

        final boolean xmppEnabled = "1".equals(env("STUB_XMPP_ENABLED", "1"));
        final String xmppHost = env("STUB_XMPP_HOST", "localhost");
        final int xmppPort = Integer.parseInt(env("STUB_XMPP_PORT", "15222"));
        final String xmppDomain = env("STUB_XMPP_DOMAIN", xmppHost);
        final String xmppMucDomain = env("STUB_XMPP_MUC", "conference." + xmppDomain);
        final String botUser = env("STUB_XMPP_BOT", "dispatch");
        final String botPassword = env("STUB_XMPP_BOT_PASSWORD", "dispatch-bot");
        final String roomMain = env("STUB_XMPP_ROOM_MAIN", "orders") + "@" + xmppMucDomain;
        final String roomPtt = env("STUB_XMPP_ROOM_PTT", "ptt") + "@" + xmppMucDomain;

        final String pttHost = env("STUB_PTT_HOST", publicHost);
        final String pttBind = env("STUB_PTT_BIND", bind);
        final int pttPort = Integer.parseInt(env("STUB_PTT_PORT", "17000"));
        final boolean pttRelay = "1".equals(env("STUB_PTT_RELAY", "1"));
        final long pttIdleMs = Long.parseLong(env("STUB_PTT_IDLE_MS", "150000"));

        final boolean encrypt = "1".equals(env("STUB_ENCRYPT", "0"));
        final String seckillType = env("STUB_SECKILL_TYPE", "");
        final String cacheIsOpen = env("STUB_CACHE_IS_OPEN", "");
        final String apkVerCode = env("STUB_APK_VERCODE", "");
        final String apkFile = env("STUB_APK_FILE", "");
        final long playDelayMs = Long.parseLong(env("STUB_PLAY_DELAY_MS", "1500"));
        final long tokenTtlS = Long.parseLong(env("STUB_TOKEN_TTL_S", "604800"));
        final String jwtSecret = env("STUB_JWT_SECRET", Long.toHexString(new java.security.SecureRandom().nextLong()));

        final File seed = new File(env("STUB_SEED", "stubs/backend/seed.json"));
        final File dataDir = new File(env("STUB_DATA_DIR", "target/stubs-backend/data"));

        private static String env(String name, String def) {
            String v = System.getenv(name);
            return v == null || v.isEmpty() ? def : v;
        }
    }

    public static void main(String[] args) throws Exception {
        Settings s = new Settings();
        if (args.length > 0 && "ptt-relay".equals(args[0])) {
            new BackendPttRelay(s.pttBind, s.pttPort, s.pttIdleMs).run();
            return;
        }
        if (args.length > 0 && "driver-ids".equals(args[0])) {
            // The XMPP accounts stubs.sh registers: one per seed driver (password = id).
            for (Object d : com.alibaba.fastjson.JSON.parseObject(new String(Files.readAllBytes(s.seed.toPath()), "UTF-8"))
                    .getJSONArray("drivers")) {
                System.out.println(((com.alibaba.fastjson.JSONObject) d).getLongValue("id"));
            }
            return;
        }
        Files.createDirectories(s.dataDir.toPath());
        BackendStore store = new BackendStore(s, new String(Files.readAllBytes(s.seed.toPath()), "UTF-8"));
        BackendBot bot = new BackendBot(s, store);
        store.setBot(bot);
        BackendHttp http = new BackendHttp(s, store, bot);
        http.start();
        log("HTTP on " + s.bind + ":" + s.httpPort + ", base URL " + s.baseUrl);
        if (s.pttRelay) {
            Thread t = new Thread(new BackendPttRelay(s.pttBind, s.pttPort, s.pttIdleMs)::runQuietly, "ptt-relay");
            t.setDaemon(true);
            t.start();
        }
        if (s.xmppEnabled) {
            bot.start();
        } else {
            log("XMPP disabled (STUB_XMPP_ENABLED=0): order pushes are not sent");
        }
        Path ready = new File(s.dataDir, "ready").toPath();
        Files.write(ready, s.baseUrl.getBytes("UTF-8"));
    }

    static synchronized void log(String msg) {
        System.out.println(new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(new java.util.Date()) + " " + msg);
        System.out.flush();
    }
}
