/*
 * Drives the location service end to end through LiveService. Each test logs seed driver 1 into
 * Home, starts the service from the intent Home sent, and feeds GPS fixes through the shadowed
 * LocationManager. It then checks prefs, broadcasts, Home's status line, XMPP room state, or the
 * position the dispatch server reports through position(). Prefs such as APK_CONF_IS_GPS and
 * XMPP_PORT_MAIN are written before startService. The field s is shared with tearDown, which stops
 * the service so no XMPP connection outlives a test.
 */
package com.melvelin;

import android.app.Notification;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.melvelin.callcar.R;
import com.system.amap.AmapGpsAndroid8Service;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.melvelin.LiveService.ME;
import static com.melvelin.LiveService.fix;
import static com.melvelin.LiveService.serverPosition;
import static com.melvelin.StartTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location service started by Home, its XMPP login and the server's requests, forced logout.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    /**
     * Assigned only after loginToHome returns, so it stays null when that login throws and
     * tearDown then has nothing to stop.
     */
    private LiveService s;

    @After
    public void tearDown() {
        if (s != null) {
            // stop lets a login that a fix started finish before destroying the service, then
            // waits for connectionMain to become null, so the next test starts with no connection.
            s.stop();
        }
    }

    @Test
    public void fixesReachHomeTheSettingsTheDispatchServerAndTheMinuteBatch() throws Exception {
        s = LiveService.loginToHome();
        // the server's setting: only fresh, real fixes are sent one by one
        prefs().edit().putString("APK_CONF_IS_GPS", "1").commit();
        s.startService();
        // The foreground notification the service posted when it was started; its text is compared
        // exactly.
        Notification running = shadowOf(s.service.get()).getLastForegroundNotification();
        assertEquals("示例调度已在后台运行", running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // An age of 0 stamps the fix with the current time. The prefs hold the values as strings,
        // so setAccuracy(8) in LiveService.fix reads back as "8.0".
        fix(38.3011, 116.8411, 0);
        assertEquals("38.3011", prefs().getString("SP_user_latitude", ""));
        assertEquals("116.8411", prefs().getString("SP_user_longitude", ""));
        assertEquals("8.0", prefs().getString("SP_user_accuracy", ""));
        // SP_time_location_timestamp is in milliseconds and must lie within 5 s of now.
        assertTrue(System.currentTimeMillis() - Long.parseLong(prefs().getString("SP_time_location_timestamp", "0")) < 5000);
        // The RECEIVER_CHANGE_LOCATION broadcast carries the fix as JSON in the jsonTotle extra,
        // under content.
        JSONObject content = JSONObject.parseObject(LiveService.lastBroadcast("RECEIVER_CHANGE_LOCATION").getStringExtra("jsonTotle")).getJSONObject("content");
        assertEquals("38.3011", content.getString("user_latitude"));
        String status = ((TextView) s.activity().findViewById(R.id.bottom_tv_totle_location)).getText().toString();
        // Home's bottom line starts with "GPS(" and ends with the broadcast's time_location plus
        // the accuracy text, which ties both to the same fix.
        assertTrue(status, status.startsWith("GPS(") && status.endsWith(content.getString("time_location") + " 精度 8.0 米"));

        // Sending to the dispatch server needs the XMPP login that the first fix started, so wait
        // for the order room before the next fix.
        s.online();
        fix(38.3022, 116.8422, 0);
        assertEquals("38.3022", prefs().getString("SP_user_latitude", ""));
        // A fresh fix is sent by itself, so the server's position follows within 10 s.
        StubBackend.waitFor(10000, () -> "38.3022,116.8422".equals(position()));

        // a fix 40 s old, 10 m further north, is not sent by itself; the batch sent every 60 s carries it
        // (a move of more than 5 m)
        fix(38.30229, 116.8422, 40000);
        assertEquals("38.30229", prefs().getString("SP_user_latitude", ""));
        // After two seconds the server still holds the previous position, which shows the old fix
        // was not sent on its own.
        Thread.sleep(2000);
        assertEquals("38.3022,116.8422", position());
        // The 70 s wait covers one 60 s batch plus margin. The move from 38.3022 to 38.30229 is
        // 0.00009° of latitude, about 10 m, which is above the 5 m threshold.
        StubBackend.waitFor(70000, () -> "38.30229,116.8422".equals(position()));
    }

    @Test
    public void xmppLoginJoinsTheRoomsAndAnswersTheServersPositionRequest() throws Exception {
        s = LiveService.loginToHome();
        prefs().edit().putString("APK_CONF_IS_GPS", "1").commit();
        s.startService();
        // No XMPP connection exists before the first fix.
        assertNull(AmapGpsAndroid8Service.connectionMain);

        // A fix 40 s old still starts the XMPP login, but with APK_CONF_IS_GPS at 1 it is not sent
        // by itself.
        fix(38.3044, 116.8444, 40000);
        s.online();
        // The XMPP user is the driver id ME at the localhost domain, with resource Android.
        assertEquals(ME + "@localhost/Android", AmapGpsAndroid8Service.connectionMain.getUser());
        StubBackend.waitFor(10000, () -> s.joined("mucPtt"));
        assertNotEquals("38.3044,116.8444", position());

        // The stub's askPositions control makes the server request positions. The service's reply
        // carries the stored fix even though it is 40 s old.
        StubBackend.control("askPositions");
        StubBackend.waitFor(10000, () -> "38.3044,116.8444".equals(position()));
    }

    @Test
    public void fixesStartNoSecondXmppLoginWhileTheServerHasNotAnswered() throws Exception {
        s = LiveService.loginToHome();
        // Copy-on-write, so the test thread can read safely what the accept thread adds.
        List<Socket> accepted = new CopyOnWriteArrayList<>();
        // Port 0 takes a free port. The server accepts connections but never answers, so an XMPP
        // login against it stays pending.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The accept loop ends with an IOException when try-with-resources closes the server
            // socket.
            new Thread(() -> {
                try {
                    while (true) accepted.add(silent.accept());
                } catch (IOException closed) {
                }
            }).start();
            // Points the service's main XMPP connection at the silent server before the service
            // starts.
            prefs().edit().putString("XMPP_PORT_MAIN", String.valueOf(silent.getLocalPort())).commit();
            s.startService();
            // Three fresh fixes arrive while the first login still waits for an answer.
            fix(38.3066, 116.8466, 0);
            fix(38.3067, 116.8467, 0);
            fix(38.3068, 116.8468, 0);
            Thread.sleep(1000);
            // Only one connection reached the server, so the later fixes opened none.
            assertEquals(1, accepted.size());
            for (Socket a : accepted) a.close();
        }
        s.service.destroy(); // the login still waits for the silent server, so no online() first
        // With service null, tearDown's stop skips the destroy and only waits for connectionMain
        // to be null.
        s.service = null;
    }

    @Test
    public void forcedLogoutClosesHomeClearsTheSettingsAndStopsTheService() throws Exception {
        s = LiveService.loginToHome().startService();
        fix(38.3055, 116.8455, 0);
        s.online();
        // Robolectric tracks no running services, so the location service is listed by hand for
        // code that queries ActivityManager.
        LiveService.reportServiceRunning(true);

        // The server forces driver ME to log out.
        StubBackend.control("downline", "user_id", String.valueOf(ME));
        StubBackend.waitFor(10000, () -> s.activity().isFinishing());
        // nextStoppedLocationService skips the push-to-talk stops and returns the location
        // service's stop intent once one is recorded.
        StubBackend.waitFor(10000, () -> LiveService.nextStoppedLocationService() != null);
        assertFalse(prefs().contains("SP_user"));
    }

    /**
     * Returns the position the server holds for seed driver 1's plate, as "lat,lng". Checked
     * exceptions become AssertionError so the call can run inside waitFor lambdas.
     */
    private static String position() {
        try {
            return serverPosition("冀J10001");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
