/*
 * Drives the location service AmapGpsAndroid8Service the way Home starts it. A driver logs in
 * through LoginTest, Home is built from the login's intent, and the service is built from the
 * intent Home recorded. GPS fixes are then simulated until the service's XMPP connection is
 * authenticated. StubBackend announces orders, cancels them, changes config or asks for positions,
 * and each test waits on overlay views, stored preferences or the backend's answers. The service
 * controller is static and shared by the helpers, so the order is: login, start the service,
 * connect, then act; tearDown destroys the service and waits for the static connection to clear.
 */
package com.melvelin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvelin.activity.Activity_AllBlankPage;
import com.melvelin.activity.Activity_VerticalHomeOrder2D;
import com.melvelin.callcar.R;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.receiver.YNAdminReceiver;
import com.melvelin.utils.Util_Dijkstra;
import com.melvelin.utils.Util_Distribution;
import com.system.amap.AmapGpsAndroid8Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static com.melvelin.OrdersTest.text;
import static com.melvelin.StartTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs of the location service that run while the app is in the background: floating order window,
 * lock-screen page, position reports, road network and true distance; and system notice,
 * device-admin receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * User id of driver TX1001 in StubBackend's data; position answers and track points are
     * matched against it.
     */
    static final String DRIVER_ID = "1000000000000000001";
    /**
     * Static so the static helpers can start and stop it. It is null when no service runs, which
     * makes stopService do nothing.
     */
    private static ServiceController<AmapGpsAndroid8Service> service;

    @Before
    public void setUp() throws Exception {
        prepare();
    }

    @After
    public void tearDown() throws Exception {
        // The service goes first, so its connection is gone before the config is restored and the
        // next test logs in.
        stopService();
        if (trueDistanceSwitchedOn) {
            StubBackend.control("config", "TRUE_DISTANCE_IS_OPEN", ""); // back to the seed's value
            trueDistanceSwitchedOn = false;
        }
    }

    /**
     * Set only by switchTrueDistanceOn, so tearDown resets the server config only after a test
     * changed it.
     */
    private boolean trueDistanceSwitchedOn;

    /** The server's config switches true distance on for the next login (TRUE_DISTANCE_IS_OPEN). */
    private void switchTrueDistanceOn() throws Exception {
        trueDistanceSwitchedOn = true;
        StubBackend.control("config", "TRUE_DISTANCE_IS_OPEN", "1");
    }

    static void prepare() throws Exception {
        // The privacy flag is stored before any screen is built. Both location permissions are
        // granted for the location requests the service makes.
        prefs().edit().putString("SP_check_privacy", "YES").commit();
        StubBackend.pointAppAtStub();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Destroys the location service, which logs out of XMPP (its connection is static). */
    static void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
            // connect ends once connectionMain is authenticated, so a connection left over from
            // this test would let the next test's connect pass too early.
            StubBackend.waitFor(() -> AmapGpsAndroid8Service.connectionMain == null);
        }
    }

    /** Logs driver 1 in and opens Home with the intent the login screen started. */
    static ActivityController<Activity_VerticalHomeOrder2D> loginToHome() {
        // Driver 1 is licence TX1001. setup creates, starts and resumes Home before the controller
        // is returned.
        Intent home = LoginTest.loginAndFollow("TX1001", "13800000001", "pass1001");
        return Robolectric.buildActivity(Activity_VerticalHomeOrder2D.class, home).setup();
    }

    /** Runs the location service from the intent Home started (as the host would). */
    static AmapGpsAndroid8Service startServiceFromHome() {
        // getNextStartedService takes the intent off Robolectric's queue; the action check fails
        // if Home started some other service first.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.system.amap.AmapGpsAndroid8Service", start.getAction());
        // Uses startId 1 here; the tests that build the service again without an intent use 2 and
        // 3.
        service = Robolectric.buildService(AmapGpsAndroid8Service.class, start).create().startCommand(0, 1);
        return service.get();
    }

    /** A GPS fix from Android's LocationManager. */
    static void fix(double lat, double lng) {
        fix(lat, lng, 0, false);
    }

    /** A fix taken ageMs ago, or one Android marks as coming from a mock provider. */
    static void fix(double lat, double lng, long ageMs, boolean mock) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(8f);
        // setTime dates the fix ageMs back, so an age of 60000 makes it a minute old, while the
        // elapsed-realtime stamp below stays current.
        l.setTime(System.currentTimeMillis() - ageMs);
        l.setMock(mock);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5)); // the service asks for a fix every 5 s
        // Taken after the 5 s advance, so each fix carries a later elapsed-realtime stamp than the
        // one before.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to the listeners registered with LocationManager; the idle then runs
        // what they posted to the main looper.
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feeds fixes until the service has logged in to XMPP (on a fix) and joined the order room. */
    static void connect(double lat, double lng) {
        // A one-element array lets the lambda update it. Starting at 0 makes the first poll feed a
        // fix at once, and after that a fix is fed every 5 s of wall time until the XMPP login.
        long[] lastFix = {0};
        StubBackend.waitFor(() -> {
            if (System.currentTimeMillis() - lastFix[0] >= 5000) { // the service's 5 s location interval
                fix(lat, lng);
                lastFix[0] = System.currentTimeMillis();
            }
            return AmapGpsAndroid8Service.connectionMain != null && AmapGpsAndroid8Service.connectionMain.isAuthenticated();
        });
        sleep(1500); // the room join follows the login on the same thread
        // One more fix once the join has had its time.
        fix(lat, lng);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure rather than a checked exception the callers
            // would have to declare.
            throw new AssertionError(e);
        }
    }

    /** Like StubBackend.waitFor, but lets the main looper's clock run (countdowns, delayed posts). */
    static void waitRunningClock(BooleanSupplier condition) {
        StubBackend.waitFor(() -> {
            // Each poll moves the looper clock 100 ms, so ten polls advance it by one second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** A passenger calls: the stand-in announces the order (PUSH_TITLE_DOWNLOAD, then PUSH_TITLE_PLAY). */
    static JSONObject newOrder(String place, String lat, String lng) throws Exception {
        // Arguments are key/value pairs for the order; the returned JSON carries the order's id,
        // which the tests use to match and cancel it.
        return StubBackend.newOrder("passenger_location", place, "passenger_latitude", lat, "passenger_longitude", lng);
    }

    static List<View> overlays() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Skips activity windows, whose context is the activity, and DecorViews, leaving the
            // views the service added to WindowManager itself.
            if (!(v.getContext() instanceof Activity) && v.getClass().getName().indexOf("DecorView") < 0) views.add(v);
        }
        return views;
    }

    /** The service's full-screen order popup (view_floating_window_vertical). */
    static View popup() {
        for (View v : overlays()) {
            // findViewById also finds ll_seckill while it is GONE, as during a cancel notice, so
            // the popup is found in every state.
            if (v.findViewById(R.id.ll_seckill) != null) return v;
        }
        return null;
    }

    static View floatingLogo() {
        for (View v : overlays()) {
            // Returns the first AppCompatButton among the overlays; the other overlays are not
            // checked for this class.
            if (v instanceof AppCompatButton) return v;
        }
        return null;
    }

    /** The next activity the app started of the given class (others started meanwhile are skipped). */
    static Intent started(Class<? extends Activity> type) {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<Intent> found = new AtomicReference<>();
        StubBackend.waitFor(() -> {
            Intent next;
            // Each poll drains the queue, so activities of other classes started before the match
            // are lost to later calls too; waitFor keeps polling until a match arrives.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found.set(next);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /** The app's own client (HttpService.post) asks api/getUserPostion.do for driver 1's position. */
    static JSONObject backendPosition() {
        AtomicReference<String> answer = new AtomicReference<>();
        JSONObject data = new JSONObject();
        data.put("searchKey", "");
        // Reads the same base URL preference as the app, so the request goes to whichever server
        // the app uses.
        HttpService.post(prefs().getString("SP_choose_base_url", "") + "api/getUserPostion.do", data, new IRequestCallBack() {
            @Override
            public void onSuccess(String message, String content) {
                answer.set(content);
            }

            @Override
            public void onFailure(String content) {
                // A failure gives an empty array, so the loop below finds nothing and the method
                // returns null.
                answer.set("[]");
            }
        });
        // The callback may run on another thread; the AtomicReference makes the answer visible to
        // this one.
        StubBackend.waitFor(() -> answer.get() != null);
        for (Object o : JSONArray.parseArray(answer.get())) {
            if (DRIVER_ID.equals(((JSONObject) o).getString("user_id"))) return (JSONObject) o;
        }
        return null;
    }

    @Test
    public void floatingWindowShowsANewOrderInTheBackgroundAndGrabsIt() throws Exception {
        // Without the overlay permission the service adds no windows, as the next test shows.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<Activity_VerticalHomeOrder2D> home = loginToHome();
        startServiceFromHome();
        View popup = popup();
        // The popup exists as soon as the service runs, hidden until an order arrives. The same
        // view is shown and hidden for each event below.
        assertEquals(View.GONE, popup.getVisibility());
        home.pause(); // the driver leaves the app: Home is no longer in front
        connect(38.3000, 116.8400);

        JSONObject order = newOrder("背景测试站", "38.3040", "116.8450");
        StubBackend.waitFor(() -> popup.getVisibility() == View.VISIBLE);
        assertEquals("背景测试站", text(popup, R.id.tv_passenger_location));
        // Distance and direction are worked out from the fix given to connect and the order's
        // coordinates.
        assertEquals("623.0 米", text(popup, R.id.tv_distance_desc));
        assertEquals("东北", text(popup, R.id.tv_direction_desc));
        assertFalse(popup.findViewById(R.id.bt_alarm_seckill).isEnabled());

        // PUSH_TITLE_PLAY with Home not in front: the voice plays, then the countdown runs and the grab opens
        StubBackend.waitFor(() -> popup.findViewById(R.id.bt_alarm_seckill).isEnabled());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.tv_timeTextView).getVisibility());
        popup.findViewById(R.id.bt_alarm_seckill).performClick();
        // Waits for both: the popup hides on the grab, and the taken order is stored in
        // SP_order_current_my. That order is then checked to be this one, now held by driver 1.
        StubBackend.waitFor(() -> popup.getVisibility() == View.GONE && prefs().contains("SP_order_current_my"));
        JSONObject mine = JSONObject.parseObject(prefs().getString("SP_order_current_my", ""));
        assertEquals(order.getString("id"), mine.getString("id"));
        assertEquals(DRIVER_ID, mine.getString("user_id"));

        // the passenger cancels the order just taken: the popup shows the cancel notice until confirmed
        StubBackend.control("cancelOrder", "id", order.getString("id"));
        StubBackend.waitFor(() -> popup.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.ll_cancel).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.ll_seckill).getVisibility());
        popup.findViewById(R.id.bt_confirm_cancel).performClick();
        // Runs the work the confirm click posted before the popup is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, popup.getVisibility());
        // The grab section is restored, so the next order shows the usual popup.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.ll_seckill).getVisibility());

        // a tap on the floating logo while no screen runs opens Home after a second
        View logo = floatingLogo();
        // Only ACTION_DOWN at (10, 10) is sent. The idle below moves the clock 1100 ms, just past
        // the one-second delay before Home opens.
        logo.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNotNull(started(Activity_VerticalHomeOrder2D.class));
    }

    @Test
    public void floatingWindowNeedsThePopupSettingAndTheOverlayPermission() {
        loginToHome();
        // Popup setting off with the overlay permission granted: the service adds no windows.
        prefs().edit().putString("SP_setting_is_popup", "0").commit();
        ShadowSettings.setCanDrawOverlays(true);
        startServiceFromHome();
        assertTrue(overlays().isEmpty());
        stopService();

        prefs().edit().putString("SP_setting_is_popup", "1").putString("SP_setting_listen_distance", "3000").commit();
        ShadowSettings.setCanDrawOverlays(false);
        // Built without an intent; startId 2 follows the first run's 1.
        service = Robolectric.buildService(AmapGpsAndroid8Service.class).create().startCommand(0, 2);
        assertTrue(overlays().isEmpty());
        stopService();

        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(AmapGpsAndroid8Service.class).create().startCommand(0, 3);
        // With both the setting and the permission on, the service adds exactly three overlay
        // views. The logo's background is the drawable for the 3000 m listening distance stored
        // above.
        assertEquals(3, overlays().size());
        assertEquals(R.drawable.floatinglogo_3000, shadowOf(floatingLogo().getBackground()).getCreatedFromResId());
    }

    @Test
    public void lockScreenPageOpensForANewOrderAndClosesWhenTheCountdownEnds() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<Activity_VerticalHomeOrder2D> home = loginToHome();
        startServiceFromHome();
        home.pause();
        connect(38.3000, 116.8400);
        KeyguardManager km = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard shadow reports restricted input mode, so the phone looks locked when the
        // order arrives.
        shadowOf(km).setinRestrictedInputMode(true);

        newOrder("锁屏测试站", "38.3040", "116.8450");
        // The service starts Activity_AllBlankPage itself, and the test builds the page from that
        // intent.
        Intent wake = started(Activity_AllBlankPage.class);
        ActivityController<Activity_AllBlankPage> page = Robolectric.buildActivity(Activity_AllBlankPage.class, wake).setup();
        // SP_is_running_alarm reads 1 while the page is up, and 0 once it has finished and been
        // paused below.
        assertEquals("1", prefs().getString("SP_is_running_alarm", ""));
        View popup = popup();
        StubBackend.waitFor(() -> popup.getVisibility() == View.VISIBLE); // shown just after the page starts

        // the voice plays, the popup counts APK_CONF_COUNT_SECOND seconds, then RECEIVER_VOICE_COUNT_END closes the page
        waitRunningClock(() -> page.get().isFinishing());
        assertEquals(View.GONE, popup.getVisibility());
        page.pause();
        assertEquals("0", prefs().getString("SP_is_running_alarm", ""));
    }

    @Test
    public void positionsReachTheBackendByPingOnRequestAndInTheTrackFile() throws Exception {
        ActivityController<Activity_VerticalHomeOrder2D> home = loginToHome();
        startServiceFromHome();
        home.pause();
        connect(38.3000, 116.8400);

        // PUSH_TITLE_PING on each fix
        fix(38.3100, 116.8500);
        // The backend keeps coordinates as strings without trailing zeros, so 38.3100 comes back
        // as 38.31.
        StubBackend.waitFor(() -> {
            JSONObject p = backendPosition();
            return p != null && "38.31".equals(p.getString("location_latitude")) && "116.85".equals(p.getString("location_longitude"));
        });
        fix(38.3100, 116.8500); // not moved: a track point with zeros
        // Records the report time of that ping. The sleep lets a later report carry a larger
        // time_location than this one.
        long pinged = backendPosition().getLongValue("time_location");
        sleep(1100);

        // the server asks: PUSH_TITLE_LOCATION is answered now, PUSH_TITLE_UPLOAD_POSITIONS_FILE sends the track
        StubBackend.control("askPositions");
        // A larger time_location shows that a new report answered the request, not the earlier
        // ping.
        StubBackend.waitFor(() -> backendPosition().getLongValue("time_location") > pinged);
        AtomicReference<JSONArray> track = new AtomicReference<>();
        StubBackend.waitFor(() -> {
            try {
                track.set(StubBackend.control("track", "user_id", DRIVER_ID).getJSONArray("object"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Polled until the track holds at least two points: the moved fix and the unmoved one.
            return track.get().size() >= 2;
        });
        List<String> points = new ArrayList<>();
        // Cuts one trailing underscore and digits from each point before comparing; for example
        // a_0_17 becomes a_0.
        for (Object o : track.get()) points.add(((String) o).replaceAll("_\\d+$", ""));
        // The moved fix keeps the 8.0 accuracy that fix sets; the unmoved one is stored with zeros
        // after its coordinates.
        assertTrue(points.toString(), points.contains(DRIVER_ID + "_38.31_116.85_8.0_0.0_0"));
        assertTrue(points.toString(), points.contains(DRIVER_ID + "_38.31_116.85_0_0_0"));
    }

    @Test
    public void withGpsEnforcedOnlyFreshRealFixesArePinged() throws Exception {
        // Set before login so the service reads it; the finally clears it even when an assertion
        // fails.
        StubBackend.control("config", "APK_CONF_IS_GPS", "1");
        try {
            ActivityController<Activity_VerticalHomeOrder2D> home = loginToHome();
            startServiceFromHome();
            home.pause();
            connect(38.3000, 116.8400);
            // The fix from connect, 38.3000, is the baseline.
            StubBackend.waitFor(() -> "38.3".equals(backendPosition().getString("location_latitude")));

            fix(38.3200, 116.8200, 0, true); // from a mock provider
            fix(38.3300, 116.8300, 60000, false); // taken a minute ago
            // Gives either rejected fix time to be reported, were it accepted; the latitude stays
            // at 38.3.
            sleep(1500);
            assertEquals("38.3", backendPosition().getString("location_latitude"));
            // A fresh fix from the GPS provider without the mock flag is reported.
            fix(38.3100, 116.8500);
            StubBackend.waitFor(() -> "38.31".equals(backendPosition().getString("location_latitude")));
        } finally {
            StubBackend.control("config", "APK_CONF_IS_GPS", "");
        }
    }

    @Test
    public void roadNetworkIsDownloadedAndGivesTheTrueDistanceOfANewOrder() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Switched on before login, since the config is read at login; tearDown switches it back.
        switchTrueDistanceOn();
        ActivityController<Activity_VerticalHomeOrder2D> home = loginToHome();
        startServiceFromHome();
        // The network counts as downloaded once SP_point_download_date equals
        // TRUE_DISTANCE_SET_TIME.
        StubBackend.waitFor(() -> prefs().getString("TRUE_DISTANCE_SET_TIME", "").equals(prefs().getString("SP_point_download_date", "")));
        // StubBackend's network has four points and six relations.
        assertEquals(4, JSONArray.parseArray(prefs().getString("SP_data_point", "")).size());
        assertEquals(6, JSONArray.parseArray(prefs().getString("SP_data_point_relation", "")).size());

        home.pause();
        connect(38.2980, 116.8700); // road point 3
        newOrder("体育场南门", "38.3150", "116.8350"); // road point 4: 3 -> 2 -> 1 -> 4 = 4710 m, +1 m per km
        View popup = popup();
        StubBackend.waitFor(() -> popup.getVisibility() == View.VISIBLE);
        // 4710 m plus 1 m for each of its 4.71 km gives 4714.71, stored with one decimal as 4714.7
        // and shown as 4.7 km.
        assertEquals("4714.7", prefs().getString("SP_order_distanceVal", ""));
        assertEquals("4.7 公里", text(popup, R.id.tv_distance_desc));
    }

    @Test
    public void trueDistanceKeepsTheStraightLineForShortTripsAndOutsideTheFenceAndDownloadsOncePerVersion() throws Exception {
        switchTrueDistanceOn();
        loginToHome();
        startServiceFromHome();
        // Only waits for the download date, which is enough for the distance calls below.
        StubBackend.waitFor(() -> prefs().contains("SP_point_download_date"));

        // driver on road point 3; a passenger on point 4 goes by road, one north of the fence or 140 m away in a straight line
        assertEquals(4714.7, Util_Dijkstra.getTureDistance(38.2980, 116.8700, 38.3150, 116.8350), 0);
        // A delta of 0 needs exact equality. getDistance takes longitude first while
        // getTureDistance takes latitude first, so each pair is swapped.
        assertEquals(Util_Distribution.util_double(Util_Distribution.getDistance(116.8700, 38.2980, 116.8350, 38.3500)),
                Util_Dijkstra.getTureDistance(38.2980, 116.8700, 38.3500, 116.8350), 0);
        assertEquals(Util_Distribution.util_double(Util_Distribution.getDistance(116.8700, 38.2980, 116.8710, 38.2990)),
                Util_Dijkstra.getTureDistance(38.2980, 116.8700, 38.2990, 116.8710), 0);

        // the same network version is not fetched again when the service restarts
        stopService();
        // The point list is dropped but SP_point_download_date is kept, so a second download would
        // bring SP_data_point back.
        prefs().edit().remove("SP_data_point").commit();
        service = Robolectric.buildService(AmapGpsAndroid8Service.class).create().startCommand(0, 2);
        // A second of real time plus an idle lets any download finish before the check.
        sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().contains("SP_data_point"));
    }

    @Test
    public void systemNoticeFromTheLoginIsShownOnHomeOnceUntilItChanges() throws Exception {
        // Set on StubBackend before login; the finally clears it for the other tests.
        StubBackend.control("notification", "content", "系统维护通知：本周日凌晨2点至4点暂停派单。");
        try {
            Intent homeIntent = LoginTest.loginAndFollow("TX1001", "13800000001", "pass1001");
            assertEquals("系统维护通知：本周日凌晨2点至4点暂停派单。", prefs().getString("SP_notification_content", ""));
            Robolectric.buildActivity(Activity_VerticalHomeOrder2D.class, homeIntent).setup();
            // The notice is the latest dialog shown after Home's setup.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("系统维护通知：本周日凌晨2点至4点暂停派单。", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
            dialog.findViewById(R.id.bt_close).performClick();
            assertFalse(dialog.isShowing());

            // within six hours the same notice is not shown again
            int shown = ShadowDialog.getShownDialogs().size();
            Robolectric.buildActivity(Activity_VerticalHomeOrder2D.class, homeIntent).setup();
            assertEquals(shown, ShadowDialog.getShownDialogs().size());

            // a changed notice at the next login is shown at once
            StubBackend.control("notification", "content", "新年期间正常派单。");
            // A new login stores the changed text, and Home shows it although the earlier notice
            // was closed.
            homeIntent = LoginTest.loginAndFollow("TX1001", "13800000001", "pass1001");
            Robolectric.buildActivity(Activity_VerticalHomeOrder2D.class, homeIntent).setup();
            assertEquals("新年期间正常派单。", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            StubBackend.control("notification", "content", "");
        }
    }

    @Test
    public void deviceAdminReceiverTakesTheSystemsBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
                .setComponent(new ComponentName(app, YNAdminReceiver.class));
        assertTrue(shadowOf(app).hasReceiverForIntent(enabled));
        app.sendBroadcast(enabled);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver writes at least one log line under its tag when it handles the broadcast.
        assertFalse(ShadowLog.getLogsForTag("YNAdminReceiver").isEmpty());
    }
}
