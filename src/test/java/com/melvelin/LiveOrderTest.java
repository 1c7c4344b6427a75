/*
 * Runs live-order scenarios on the home screen with the location service started through
 * LiveService helpers. A test brings Home and the service online, creates orders on the stub
 * backend with newOrder, then waits for the list rows, broadcasts, wake lock, toasts and started
 * activities that the push and grab paths produce. The field s holds the current LiveService so
 * tearDown can stop it after every test, failed ones included; countdown and waitForGrabCountdown
 * read through it, so it must be set before they are called. fix supplies a position before each
 * grab, since grabs are refused when the last fix is over 30 s old, and several tests move the
 * main looper's clock so that voice playback and the countdown can finish.
 */
package com.melvelin;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.melvelin.activity.Activity_VerticalNaviAuto;
import com.melvelin.callcar.R;
import com.tencent.mapsdk.raster.model.Circle;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import static com.melvelin.LiveService.ME;
import static com.melvelin.LiveService.SERVICE;
import static com.melvelin.LiveService.fix;
import static com.melvelin.LiveService.newOrder;
import static com.melvelin.StartTest.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live orders on Home with the new-order alarm, grabbing the newest order (XMPP and HTTP) with
 * what follows a won order, grabbing an older order, an order's voice, cancelled orders; then the
 * rules these rest on: the location-freshness gate and the pushes the service ignores.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveOrderTest {
    /**
     * Toast text shown when a grab is refused for a missing or stale fix; it is compared verbatim,
     * so it must match the app's text exactly.
     */
    private static final String STALE = "超过30秒没有获取到你的位置信息，无法抢单，定位服务重启";
    /**
     * Set by online or directly by a test; it stays null when a test fails before creating one,
     * which tearDown checks.
     */
    private LiveService s;

    @After
    public void tearDown() {
        if (s != null) {
            s.stop();
        }
    }

    /** Home and the service online, with a fresh fix at the given point. */
    private LiveService online(double lat, double lng) throws Exception {
        // Builds Home and starts the service, gives it a fix at the point with a third argument of
        // 0, and only then brings it online.
        s = LiveService.loginToHome().startService();
        fix(lat, lng, 0);
        s.online();
        return s;
    }

    private View countdown() {
        // The grab countdown on Home, which also acts as the grab button when clicked.
        return s.activity().findViewById(R.id.tv_time_cha);
    }

    /** The order arrives, its voice plays, and the grab countdown opens on Home. */
    private void waitForGrabCountdown(long id) {
        // First waits for the order to head the list, then for the countdown to be both visible
        // and enabled.
        StubBackend.waitFor(() -> s.row(0).getLongValue("id") == id);
        StubBackend.waitFor(() -> countdown().getVisibility() == View.VISIBLE && countdown().isEnabled());
    }

    /** The service has taken in the order's PUSH_TITLE_PLAY, so it is done with the order's PUSH_TITLE_DOWNLOAD. */
    private static void waitForPlay(long id) {
        // SP_push_body holds the latest push body; the pattern matches once a PLAY push naming
        // this id has been stored.
        StubBackend.waitFor(() -> prefs().getString("SP_push_body", "").matches(".*PUSH_TITLE_PLAY.*" + id + ".*"));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void aNewOrderArrivesOnHomeWithAlarmVoiceAndGrabCountdown() throws Exception {
        // The driver is at 38.3000, 116.8400; each order below lies about a kilometre or more
        // away.
        online(38.3000, 116.8400);
        JSONObject order = newOrder("人民广场东口", "38.3100", "116.8500", "13900000031");
        long id = order.getLongValue("id");

        StubBackend.waitFor(() -> s.row(0).getLongValue("id") == id);
        assertEquals("1", s.row(0).getString("is_push"));
        assertEquals("人民广场东口", ((TextView) s.activity().findViewById(R.id.tv_passenger_location)).getText().toString());
        TencentMap map = ((MapView) s.activity().findViewById(R.id.right_map)).getMap();
        // The circle is centred on the order at latitude 38.31, with the 500 m radius of an order
        // created without is_outer.
        Circle circle = map.getCircles().get(0);
        assertEquals(38.31, circle.getCenter().getLatitude(), 1e-9);
        assertEquals(500, circle.getRadius(), 0);
        boolean passengerMarker = false;
        // Scans all markers for a visible one at the order's longitude, because other markers may
        // also be on the map.
        for (Marker m : map.getMarkers()) {
            passengerMarker |= m.isVisible() && m.getPosition().getLongitude() == 116.85;
        }
        assertTrue(passengerMarker);
        // The service broadcast PUSH_TITLE_DOWNLOAD and took a wake lock for the new order.
        assertTrue(LiveService.broadcasts().contains("PUSH_TITLE_DOWNLOAD"));
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        // the voice came inline (base64) and is the server's recording
        File voice = new File(app().getCacheDir(), id + ".wav");
        StubBackend.waitFor(5000, voice::isFile);
        // Fetches the same file from the stub's FILE path and compares it byte for byte with the
        // cached copy.
        try (InputStream in = new URL(StubBackend.baseUrl() + "FILE" + order.getString("voicefile")).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(voice.toPath()));
        }

        // PUSH_TITLE_PLAY: the voice plays, then the grab countdown opens
        waitForGrabCountdown(id);
        assertTrue(LiveService.broadcasts().contains("RECEIVER_VOICE_PLAY_END"));
        assertTrue(LiveService.broadcasts().contains("PUSH_TITLE_ALARM_PLAYED"));
        assertEquals(1, s.row(0).getIntValue("is_play_voice"));
        // Runs six one-second steps of the main looper (i from 0 to 5); after that the countdown
        // has closed and the location line is gone.
        for (int i = 0; i <= 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(View.INVISIBLE, countdown().getVisibility());
        assertEquals(View.GONE, s.activity().findViewById(R.id.tv_passenger_location).getVisibility());
    }

    @Test
    public void grabbingTheNewestOrderOverXmppWinsItAndCallsThePassenger() throws Exception {
        online(38.3000, 116.8400);
        long id = newOrder("火车站北广场", "38.3120", "116.8520", "13900000032").getLongValue("id");
        waitForGrabCountdown(id);

        // Refreshes the fix just before the grab so that the 30 s freshness check passes.
        fix(38.3001, 116.8401, 0);
        countdown().performClick();
        // The grab is won when the head row's user_id becomes ME.
        StubBackend.waitFor(() -> s.row(0).getLongValue("user_id") == ME);
        assertEquals("冀J10001", s.row(0).getString("user_carlicense"));
        assertTrue(LiveService.broadcasts().contains("PUSH_TITLE_CURRENT_SECKILL"));
        StubBackend.waitFor(5000, () -> JSONObject.parseObject(prefs().getString("SP_order_current_my", "{}")).getLongValue("id") == id); // stored just after the broadcast
        // With auto-navigation off the passenger is called
        StubBackend.waitFor(5000, () -> shadowOf(app()).peekNextStartedActivity() != null);
        // Read from the application shadow, which records activity starts from any context in the
        // app.
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000032", call.getDataString());
    }

    @Test
    public void aGrabLostToAnotherDriverShowsTheServersAnswer() throws Exception {
        online(38.3000, 116.8400);
        long id = newOrder("医院门诊楼", "38.3130", "116.8530", "13900000033").getLongValue("id");
        waitForGrabCountdown(id);

        // A second driver grabs the order directly through the API first, so this driver's later
        // grab must lose.
        JSONObject other = LiveService.otherDriver("调度管理01", "13800000005", "pass1005");
        JSONObject grab = new JSONObject();
        grab.put("order_id", String.valueOf(id));
        grab.put("user_latitude", "38.3131");
        grab.put("user_longitude", "116.8531");
        assertEquals(200, LiveService.api(other, "api/seckillOrder.do", grab).getIntValue("code"));
        // Waits until the list shows that the other driver owns the order.
        StubBackend.waitFor(() -> s.row(0).getLongValue("user_id") == other.getLongValue("id"));

        fix(38.3001, 116.8401, 0);
        countdown().performClick();
        StubBackend.waitFor(() -> ShadowToast.getLatestToast() != null
                && LoginTest.latestCustomToast().equals("抢单失败 订单已被调度台抢到"));
        // A lost grab stores no SP_order_current_my.
        assertFalse(prefs().contains("SP_order_current_my"));
    }

    @Test
    public void overHttpWhenConfiguredTheWonOrderOpensAutoNavigation() throws Exception {
        online(38.3000, 116.8400);
        // These two settings change the outcome: the grab confirms with a toast, and the win
        // starts auto-navigation instead of a call.
        prefs().edit().putString("APK_CONF_SECKILL_TYPE", "1").putString("SP_setting_is_navi", "1").commit();
        long id = newOrder("汽车站", "38.3140", "116.8540", "13900000034").getLongValue("id");
        waitForGrabCountdown(id);

        fix(38.3001, 116.8401, 0);
        countdown().performClick();
        StubBackend.waitFor(() -> ShadowToast.getLatestToast() != null && LoginTest.latestCustomToast().equals("成功参与抢单"));
        StubBackend.waitFor(() -> s.row(0).getLongValue("user_id") == ME);
        StubBackend.waitFor(5000, () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(Activity_VerticalNaviAuto.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void grabbingAnOlderOrderGoesThroughTheHistoryEndpoint() throws Exception {
        // Both orders exist before login, so Home's first load lists them, with the older one in
        // row 1.
        newOrder("图书馆", "38.3150", "116.8550", "13900000035");
        newOrder("体育馆", "38.3160", "116.8560", "13900000036");
        online(38.3000, 116.8400);
        JSONObject older = s.row(1);
        // user_id -1 marks an order that no driver has yet, and its row shows the grab button.
        assertEquals(-1, older.getLongValue("user_id"));
        View grab = s.rowView(1).findViewById(R.id.bt_seckill_order);
        assertEquals(View.VISIBLE, grab.getVisibility());

        grab.performClick();
        StubBackend.waitFor(() -> ShadowToast.getLatestToast() != null && LoginTest.latestCustomToast().equals("抢单成功"));
        assertTrue(prefs().contains("SP_success_time"));
        // rowOf finds the order's current row, because rows can move as the list changes.
        StubBackend.waitFor(() -> s.row(s.rowOf(older.getLongValue("id"))).getLongValue("user_id") == ME);
        assertTrue(LiveService.broadcasts().contains("PUSH_TITLE_HISTORY_SECKILL"));
        StubBackend.waitFor(5000, () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals("tel:" + older.getString("passenger_tel"), shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void playingAnOrdersVoiceMarksItPlayedAndOpensTheGrab() throws Exception {
        newOrder("市政府", "38.3170", "116.8570", "13900000037");
        // No service is started here, so only Home's own voice playback path runs.
        s = LiveService.loginToHome();
        JSONObject head = s.row(0);
        assertEquals(head.getLongValue("id"), JSONObject.parseObject(prefs().getString("SP_order_current", "{}")).getLongValue("id"));
        String url = prefs().getString("APK_CONF_VOICE_URL", "") + head.getString("voicefile");
        // Registers a 1200 ms clip at the voice URL so that ShadowMediaPlayer can prepare and
        // complete it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1200, 0));

        s.rowView(0).findViewById(R.id.ll_layout_left).performClick();
        // 1300 ms is past the 1200 ms clip, so playback has completed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(1, s.row(0).getIntValue("is_play_voice"));
        assertEquals(View.VISIBLE, countdown().getVisibility());
        assertTrue(countdown().isEnabled());
    }

    @Test
    public void aCancelledOrderIsMarkedAndMyCancelledOrderIsAnnounced() throws Exception {
        newOrder("公园西门", "38.3180", "116.8580", "13900000038");
        newOrder("商业街", "38.3190", "116.8590", "13900000039");
        online(38.3000, 116.8400);
        long mine = s.row(1).getLongValue("id");
        long other = s.row(0).getLongValue("id");
        // Grabs the older order in row 1; the other order stays unowned.
        s.rowView(1).findViewById(R.id.bt_seckill_order).performClick();
        StubBackend.waitFor(() -> JSONObject.parseObject(prefs().getString("SP_order_current_my", "{}")).getLongValue("id") == mine);
        StubBackend.waitFor(5000, () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CALL, shadowOf(app()).getNextStartedActivity().getAction());

        // Cancelling an order this driver does not own only marks its row, with no MY broadcast.
        StubBackend.control("cancelOrder", "id", String.valueOf(other));
        StubBackend.waitFor(() -> s.row(s.rowOf(other)).getIntValue("is_cancel") == 1);
        assertFalse(LiveService.broadcasts().contains("PUSH_TITLE_ORDER_CANCEL_MY"));

        StubBackend.control("cancelOrder", "id", String.valueOf(mine));
        StubBackend.waitFor(() -> LiveService.broadcasts().contains("PUSH_TITLE_ORDER_CANCEL_MY"));
        StubBackend.waitFor(() -> s.row(s.rowOf(mine)).getIntValue("is_cancel") == 1);
        // After both cancellations PUSH_TITLE_ORDER_CANCEL has been broadcast twice, once per
        // order.
        assertEquals(2, Collections.frequency(LiveService.broadcasts(), "PUSH_TITLE_ORDER_CANCEL"));
        // Tapping a cancelled row shows a toast instead of opening the order.
        s.rowView(s.rowOf(mine)).findViewById(R.id.ll_layout_middle).performClick();
        assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grabsNeedAFixNoOlderThan30Seconds() throws Exception {
        newOrder("第一中学", "38.3200", "116.8600", "13900000040");
        newOrder("第二中学", "38.3210", "116.8610", "13900000041");
        s = LiveService.loginToHome();
        // Home started the location service when it was created; reading that record here leaves
        // the next check to see only the grab's start.
        assertEquals(SERVICE, shadowOf(s.activity()).getNextStartedService().getAction());

        // no fix at all: the older order is not grabbed and the service is started
        s.rowView(1).findViewById(R.id.bt_seckill_order).performClick();
        assertEquals(STALE, ShadowToast.getTextOfLatestToast());
        assertEquals(SERVICE, shadowOf(s.activity()).getNextStartedService().getAction());

        // the last fix is 31 s old: the newest order is not grabbed and the running service is restarted
        String url = prefs().getString("APK_CONF_VOICE_URL", "") + s.row(0).getString("voicefile");
        // A 500 ms clip idled for 600 ms, so the voice finishes and the countdown opens.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(500, 0));
        s.rowView(0).findViewById(R.id.ll_layout_left).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // 31000 ms is over the 30 s limit; the service is reported running, so the refusal
        // restarts it rather than only starting it.
        prefs().edit().putString("SP_time_location_timestamp", String.valueOf(System.currentTimeMillis() - 31000)).commit();
        LiveService.reportServiceRunning(true);
        // Clears earlier toasts so that the STALE check below belongs to this click.
        ShadowToast.reset();
        countdown().performClick();
        assertEquals(STALE, ShadowToast.getTextOfLatestToast());
        assertEquals(SERVICE, shadowOf(s.activity()).getNextStoppedService().getAction());
        assertEquals(SERVICE, shadowOf(s.activity()).getNextStartedService().getAction());
        // Waits a second and passes through waitFor once, so any grab request that had been sent
        // would have had time to change the rows.
        Thread.sleep(1000);
        StubBackend.waitFor(() -> true);
        assertEquals(-1, s.row(0).getLongValue("user_id"));
        assertEquals(-1, s.row(1).getLongValue("user_id"));
        assertFalse(prefs().contains("SP_success_time"));
    }

    @Test
    public void newOrdersAreIgnoredWhileNavigatingAndBeyondTheListenDistance() throws Exception {
        online(38.3000, 116.8400);
        // While SP_is_running_navi is "1" the pushed order is left out of the list; waitForPlay
        // confirms that the push was processed before the test moves on.
        prefs().edit().putString("SP_is_running_navi", "1").commit();
        long navigating = newOrder("导航中来单", "38.3010", "116.8410", "13900000042").getLongValue("id");
        waitForPlay(navigating);

        // With a listen distance of 1000, the far order at 38.3500 is 0.05 degrees of latitude,
        // about 5.6 km, north of the driver at 38.3000, so it falls outside.
        prefs().edit().putString("SP_is_running_navi", "0").putString("SP_setting_listen_distance", "1000").commit();
        long far = newOrder("五公里外", "38.3500", "116.8400", "13900000043").getLongValue("id");
        waitForPlay(far);
        assertEquals("0", prefs().getString("SP_is_in_listen_distance", ""));

        // a phone order without a position is not filtered by distance
        long phone = newOrder("电话订单", "-1", "-1", "13900000044").getLongValue("id");
        StubBackend.waitFor(() -> s.row(0).getLongValue("id") == phone);
        // rowOf returns -1 for an order not in the list, so both filtered orders were dropped.
        assertEquals(-1, s.rowOf(navigating));
        assertEquals(-1, s.rowOf(far));
        // Only one PUSH_TITLE_DOWNLOAD broadcast went out across all three orders.
        assertEquals(1, Collections.frequency(LiveService.broadcasts(), "PUSH_TITLE_DOWNLOAD"));
        StubBackend.waitFor(() -> LiveService.broadcasts().contains("RECEIVER_VOICE_PLAY_END"));
    }
}
