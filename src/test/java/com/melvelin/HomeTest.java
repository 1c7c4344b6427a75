/*
 * Drives the logged-in home screen under Robolectric against the stub backend. Each test logs a
 * seed driver in, builds the home activity from the intent that the login starts, and then works
 * its views, toolbar menu, drawer, dialogs and popup. It then checks the shared preferences,
 * started activities and started or stopped services. The helpers wrap Robolectric shadows: menu
 * idles the main looper around each menu action, tapItem and itemText read the latest list dialog,
 * and locationServiceRunning with clearServiceRecords fakes the running-service list and drains
 * old service records so a test sees only what its own step caused. Lists, dialogs and images fill
 * in from background answers, so tests poll with StubBackend.waitFor before asserting.
 */
package com.melvelin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.navigation.NavigationView;
import com.melvelin.activity.Activity_HorizontalLogin;
import com.melvelin.activity.Activity_HorizontalTrip;
import com.melvelin.activity.Activity_VerticalCertificate;
import com.melvelin.activity.Activity_VerticalConfig;
import com.melvelin.activity.Activity_VerticalContactsAll;
import com.melvelin.activity.Activity_VerticalDespire;
import com.melvelin.activity.Activity_VerticalHomeOrder2D;
import com.melvelin.activity.Activity_VerticalInstitution;
import com.melvelin.activity.Activity_VerticalMyDespire;
import com.melvelin.activity.Activity_VerticalNavi;
import com.melvelin.activity.Activity_VerticalOrderListHistory;
import com.melvelin.activity.Activity_VerticalOrderListMy;
import com.melvelin.activity.Activity_VerticalPermission;
import com.melvelin.activity.Activity_VerticalPosition;
import com.melvelin.activity.Activity_VerticalTalkIE;
import com.melvelin.activity.Activity_VerticalUserInfo;
import com.melvelin.callcar.R;
import com.tencent.mapsdk.raster.model.Circle;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.melvelin.StubBackend.control;
import static com.melvelin.StubBackend.newOrder;
import static com.melvelin.StartTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen after login: order list, map, pull to refresh, drawer and menu; WeChat popup;
 * night mask and zoom; log out; close; running-state bookkeeping; and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Action string of the location service: locationServiceRunning registers a running service
     * under this class name, and the tests compare the actions of started and stopped service
     * intents against it.
     */
    private static final String LOCATION_SERVICE = "com.system.amap.AmapGpsAndroid8Service";

    @Before
    public void setUp() throws Exception {
        // Sets the stored privacy flag to YES before any screen is built, so every test starts
        // from the same accepted state.
        prefs().edit().putString("SP_check_privacy", "YES").commit();
        // Repeated for each test because Robolectric gives each test a fresh application.
        StubBackend.pointAppAtStub();
    }

    // ------------------------------------------------------------------ helpers

    /** Logs seed driver 1 in and builds the home screen from the intent the login starts. */
    static ActivityController<Activity_VerticalHomeOrder2D> loginToHome() {
        // Returns the activity intent the login started; the assertion below fails at once if
        // login routed somewhere other than home.
        Intent next = LoginTest.loginAndFollow("TX1001", "13800000001", "pass1001");
        assertEquals(Activity_VerticalHomeOrder2D.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the returned activity is
        // already resumed, which the pause and resume tests rely on.
        ActivityController<Activity_VerticalHomeOrder2D> home = Robolectric.buildActivity(Activity_VerticalHomeOrder2D.class, next).setup();
        // Home's list answer lands in this test, not in the next one's set-up
        StubBackend.waitFor(() -> prefs().contains("SP_order_current"));
        return home;
    }

    static ListView list(Activity home) {
        return home.findViewById(R.id.lv_list);
    }

    /** Waits until the home list's head row is the given order. */
    static void waitForHead(Activity home, long orderId) {
        // Checks for a null adapter and a zero count first, so polling before the first answer
        // returns false instead of throwing; the head row is read as a fastjson object and matched
        // by its long id.
        StubBackend.waitFor(() -> list(home).getAdapter() != null && list(home).getAdapter().getCount() > 0
                && ((JSONObject) list(home).getAdapter().getItem(0)).getLongValue("id") == orderId);
    }

    static TencentMap map(Activity home) {
        // Every map assertion goes through this lookup of the MapView with id right_map.
        return ((MapView) home.findViewById(R.id.right_map)).getMap();
    }

    static List<Marker> visibleMarkers(Activity home) {
        List<Marker> out = new ArrayList<>();
        // Hidden markers are skipped, so a marker that stays on the map but is hidden counts as
        // absent; a map with no markers gives an empty list.
        for (Marker m : map(home).getMarkers()) {
            if (m.isVisible()) out.add(m);
        }
        return out;
    }

    /** Chooses an options-menu entry from the toolbar menu, as a tap does. */
    static void menu(Activity home, int id) {
        // Runs posted main-thread work first, so the toolbar menu reflects it before it is
        // searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        assertNotNull("menu holds the entry", toolbar.getMenu().findItem(id));
        // Home hands every item on to the superclass too, whose answer (false) it returns
        toolbar.getMenu().performIdentifierAction(id, 0);
        // Idles again so anything the menu action posted has run, and callers can inspect dialogs,
        // popups and started activities right away.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String startedClass(Activity a) {
        // getNextStartedActivity consumes the recorded intent, so a second call returns the next
        // one or null; null here means nothing was started.
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Taps the single-choice item of the latest list dialog and returns that dialog. */
    static AlertDialog tapItem(int which) {
        // Assumes the latest dialog is an AlertDialog with a list; any other dialog type fails
        // with a ClassCastException.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView items = dialog.getListView();
        // Builds the row view and passes it, with the index as both position and id, to
        // performItemClick, which calls the list's item click listener as a tap would.
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
        return dialog;
    }

    static String itemText(int which) {
        // Reads the adapter item rather than a view, so the text is exactly the item string the
        // dialog was given.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(which).toString();
    }

    static void locationServiceRunning(boolean running) {
        // With true, the shadow ActivityManager's running-service list holds one entry for
        // LOCATION_SERVICE in the app's package; with false it is empty, so code that scans
        // running services sees the service as stopped.
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication().getPackageName(), LOCATION_SERVICE);
            services.add(info);
        }
        shadowOf(am).setServices(services);
    }

    static ShadowApplication app() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    static void clearServiceRecords() {
        while (app().getNextStartedService() != null) ;
        while (app().getNextStoppedService() != null) ;
    }

    // ------------------------------------------------------------------ jobs

    /** Rows from api/getAdapterMapHome.do, head order on the map, banner, pull to refresh. */
    @Test
    public void homeListsTheBackendOrdersAndMarksTheHeadOrderOnTheMap() throws Exception {
        // The order is created on the stub before login, so home's first load already holds it;
        // with is_outer 1 it gets the 5000 m circle, while the second order below, without
        // is_outer, gets 500 m.
        JSONObject order = newOrder("passenger_location", "首页测试 人民公园", "passenger_latitude", "38.3111",
                "passenger_longitude", "116.8522", "is_outer", "1");
        Activity home = loginToHome().get();
        // The list fills from a background answer, so the test polls until this order is the head
        // row.
        waitForHead(home, order.getLongValue("id"));

        // Builds the head row's view from the adapter to read the text bound into it.
        View row = list(home).getAdapter().getView(0, null, list(home));
        assertEquals("No:" + order.getString("serialnumber"), ((TextView) row.findViewById(R.id.left_tv_1)).getText().toString());
        assertEquals("首页测试 人民公园", ((TextView) row.findViewById(R.id.middle_tv_bottom)).getText().toString());
        // The head row is also stored as JSON in SP_order_current, and its id must match the new
        // order's.
        assertEquals(order.getLongValue("id"), JSONObject.parseObject(prefs().getString("SP_order_current", "")).getLongValue("id"));
        // With the standard message the banner stays hidden; backendNoticeShowsInTheBanner covers
        // the other case.
        assertEquals(View.GONE, home.findViewById(R.id.ll_banner).getVisibility());
        NavigationView nav = home.findViewById(R.id.navigation);
        // The drawer header shows the logged-in driver's plate.
        assertEquals("冀J10001", ((TextView) nav.getHeaderView(0).findViewById(R.id.tv_user_carlicense)).getText().toString());

        // an untaken order: the passenger marker and an out-of-town (5000 m) circle, the camera on it
        List<Marker> markers = visibleMarkers(home);
        // Exactly one visible marker, at the passenger's coordinates, compared to within 1e-9.
        assertEquals(1, markers.size());
        assertEquals(38.3111, markers.get(0).getPosition().getLatitude(), 1e-9);
        assertEquals(116.8522, markers.get(0).getPosition().getLongitude(), 1e-9);
        Circle circle = map(home).getCircles().get(0);
        assertTrue(circle.isVisible());
        assertEquals(5000, circle.getRadius(), 0);
        assertEquals(38.3111, circle.getCenter().getLatitude(), 1e-9);
        // Only the longitude of the camera centre is checked.
        assertEquals(116.8522, map(home).getMapCenter().getLongitude(), 1e-9);

        // pull to refresh reloads the list from the backend
        JSONObject second = newOrder("passenger_location", "首页测试 火车站", "passenger_latitude", "38.2999",
                "passenger_longitude", "116.8777");
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeRefreshLayout);
        // Shows the spinner first so the test can check that the refresh handler turns it off
        // again.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitForHead(home, second.getLongValue("id"));
        assertFalse(swipe.isRefreshing());
        // The first order moves to the second row, so the list is ordered newest first.
        assertEquals(order.getLongValue("id"), ((JSONObject) list(home).getAdapter().getItem(1)).getLongValue("id"));
        // The circle follows the new head: it is centred at 38.2999, and its radius is 500 m
        // because that order was created without is_outer.
        assertEquals(38.2999, map(home).getCircles().get(0).getCenter().getLatitude(), 1e-9);
        assertEquals(500, map(home).getCircles().get(0).getRadius(), 0);
    }

    /** Every drawer entry and options-menu entry starts the screen or dialog it names. */
    @Test
    public void drawerAndMenuEntriesOpenWhatTheyName() {
        Activity home = loginToHome().get();
        NavigationView nav = home.findViewById(R.id.navigation);
        // The two arrays are parallel: entry i of items must open screens[i].
        int[] items = {R.id.navItem0, R.id.navItem2, R.id.navItem3, R.id.navItem4, R.id.navItem5, R.id.navItem6, R.id.navItem7, R.id.navItem8};
        Class<?>[] screens = {Activity_VerticalContactsAll.class, Activity_VerticalInstitution.class, Activity_VerticalDespire.class,
                Activity_VerticalUserInfo.class, Activity_VerticalConfig.class, Activity_HorizontalTrip.class,
                Activity_VerticalCertificate.class, Activity_VerticalPermission.class};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction returns true only when the drawer's selection listener
            // handled the item.
            assertTrue(nav.getMenu().performIdentifierAction(items[i], 0));
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // The trip screen also receives the driver's id as a string extra.
            if (screens[i] == Activity_HorizontalTrip.class) {
                assertEquals("1000000000000000001", started.getStringExtra("user_id"));
            }
        }

        menu(home, R.id.action_history);
        assertEquals(Activity_VerticalOrderListHistory.class.getName(), startedClass(home));
        menu(home, R.id.action_myorder);
        assertEquals(Activity_VerticalOrderListMy.class.getName(), startedClass(home));

        // Talkie and position first open a one-item list dialog; only tapping that item starts the
        // screen.
        menu(home, R.id.action_talkie);
        assertEquals("点此查看对讲列表", itemText(0));
        tapItem(0);
        assertEquals(Activity_VerticalTalkIE.class.getName(), startedClass(home));

        // Stores the driver's position first; the position screen's intent must carry that
        // latitude as its driver_latitude extra.
        prefs().edit().putString("SP_user_latitude", "38.3001").putString("SP_user_longitude", "116.8401").commit();
        menu(home, R.id.action_position);
        assertEquals("点此查看车友位置", itemText(0));
        tapItem(0);
        Intent position = shadowOf(home).getNextStartedActivity();
        assertEquals(Activity_VerticalPosition.class.getName(), position.getComponent().getClassName());
        assertEquals("38.3001", position.getStringExtra("driver_latitude"));

        // navigation and contact first ask the backend for the driver's last order
        Dialog before = ShadowDialog.getLatestDialog();
        menu(home, R.id.action_navi);
        StubBackend.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals("导航到乘客出发地", itemText(0));
        tapItem(0);
        Intent navi = shadowOf(home).getNextStartedActivity();
        assertEquals(Activity_VerticalNavi.class.getName(), navi.getComponent().getClassName());
        // Only checks that a target latitude other than "-1" was passed, not its value.
        assertNotEquals("-1", navi.getStringExtra("lat_target"));

        Dialog beforeContact = ShadowDialog.getLatestDialog();
        menu(home, R.id.action_contact);
        StubBackend.waitFor(() -> ShadowDialog.getLatestDialog() != beforeContact);
        // Only the fixed prefix of the contact item is checked, because the rest depends on the
        // order; the message argument prints the actual text on failure.
        assertTrue(itemText(0), itemText(0).startsWith("联系乘客 "));

        // Password change shows a dialog holding the old-password field, and home stays open.
        menu(home, R.id.action_changepwd);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.et_password_old));
        assertFalse(home.isFinishing());
    }

    /** The WeChat popup shows the driver's QR code from the backend and the service phone; a tap closes it. */
    @Test
    public void wechatPopupShowsTheQrCodeAndServicePhone() {
        Activity home = loginToHome().get();
        menu(home, R.id.action_winchat);
        // The popup is a PopupWindow, not a dialog, so it is read from the application shadow.
        PopupWindow popup = app().getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("0317-0000000", ((TextView) popup.getContentView().findViewById(R.id.tv_telphone)).getText().toString());
        ImageView qr = popup.getContentView().findViewById(R.id.iv_wechat);
        // Keeps the first drawable, so the wait can tell when the loaded image replaces it.
        android.graphics.drawable.Drawable placeholder = qr.getDrawable();
        // The QR image arrives asynchronously; the wait ends once a BitmapDrawable different from
        // the first drawable is set.
        StubBackend.waitFor(() -> qr.getDrawable() != placeholder && qr.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertTrue(((android.graphics.drawable.BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 0);

        // Tapping the popup's content layout dismisses it.
        popup.getContentView().findViewById(R.id.ll_conent).performClick();
        assertFalse(popup.isShowing());
    }

    /** The night mask toggles from the menu; the zoom buttons step the map's zoom level. */
    @Test
    public void nightMaskTogglesAndZoomButtonsStepTheMap() {
        Activity home = loginToHome().get();
        View mask = home.findViewById(R.id.ll_night_mask);
        // The mask starts hidden, and each tap on the same menu entry flips it.
        assertEquals(View.GONE, mask.getVisibility());
        menu(home, R.id.action_change_map);
        assertEquals(View.VISIBLE, mask.getVisibility());
        menu(home, R.id.action_change_map);
        assertEquals(View.GONE, mask.getVisibility());

        // Zoom is compared with the starting level, so the test holds for whatever default the map
        // opens at: from 15, one zoom-in gives 16 and two zoom-outs give 14, one below the start.
        float zoom = map(home).getZoomLevel();
        home.findViewById(R.id.bt_map_zoom_in).performClick();
        assertEquals(zoom + 1, map(home).getZoomLevel(), 1e-6);
        home.findViewById(R.id.bt_map_zoom_out).performClick();
        home.findViewById(R.id.bt_map_zoom_out).performClick();
        assertEquals(zoom - 1, map(home).getZoomLevel(), 1e-6);
    }

    /** Log out asks first, then stops the location service, clears the stored login and returns to Login. */
    @Test
    public void logoutStopsLocationClearsTheLoginAndReturnsToLogin() {
        Activity home = loginToHome().get();
        // Reports the location service as running and drops earlier service records, so the stop
        // checked below can only come from the logout.
        locationServiceRunning(true);
        clearServiceRecords();

        menu(home, R.id.action_logout);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否退出登陆？", confirm.getContentView().getText().toString());
        // Cancelling must leave everything as it was: home stays open and the stored login SP_user
        // remains.
        confirm.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(home.isFinishing());
        assertTrue(prefs().contains("SP_user"));

        menu(home, R.id.action_logout);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(LOCATION_SERVICE, app().getNextStoppedService().getAction());
        assertFalse(prefs().contains("SP_user"));
        assertEquals(Activity_HorizontalLogin.class.getName(), startedClass(home));
        assertTrue(home.isFinishing());
    }

    /** Close asks first, then stops the location service and finishes without logging out. */
    @Test
    public void closeStopsLocationAndFinishesKeepingTheLogin() {
        Activity home = loginToHome().get();
        locationServiceRunning(true);
        clearServiceRecords();

        menu(home, R.id.action_close);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否关闭程序？", confirm.getContentView().getText().toString());
        // Confirming close stops the service and finishes home without starting another screen,
        // and SP_user is kept.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(LOCATION_SERVICE, app().getNextStoppedService().getAction());
        assertTrue(home.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(prefs().contains("SP_user"));
    }

    /** Home marks the app running in front on resume and clears it on pause. */
    @Test
    public void resumeAndPauseKeepTheRunningState() {
        ActivityController<Activity_VerticalHomeOrder2D> home = loginToHome();
        // loginToHome leaves the activity resumed, so both running flags already read "1" here.
        assertEquals("1", prefs().getString("SP_is_running_front", ""));
        assertEquals("1", prefs().getString("SP_is_running_app", ""));
        // The stored activity name is the class name without its 2D suffix.
        assertEquals("Activity_VerticalHomeOrder", prefs().getString("SP_last_running_activity", ""));

        // Pausing sets both running flags to "0", and resuming sets them back to "1".
        home.pause();
        assertEquals("0", prefs().getString("SP_is_running_front", ""));
        assertEquals("0", prefs().getString("SP_is_running_app", ""));
        home.resume();
        assertEquals("1", prefs().getString("SP_is_running_front", ""));
        assertEquals("1", prefs().getString("SP_is_running_app", ""));
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    /** Home's part: a running location service is restarted only when its last fix is over 30 s old. */
    @Test
    public void resumeRestartsTheLocationServiceOnlyWhenItsFixIsStale() {
        ActivityController<Activity_VerticalHomeOrder2D> home = loginToHome();
        // The first recorded start is the location service, because at login it was not yet
        // reported running.
        Intent started = app().getNextStartedService();
        assertEquals(LOCATION_SERVICE, started.getAction()); // not running yet: started
        // With SP_setting_is_popup set to "1", pausing does not stop the service, so the pause and
        // resume cycles below test only the resume rule.
        prefs().edit().putString("SP_setting_is_popup", "1").commit(); // keep it running while paused

        locationServiceRunning(true);
        clearServiceRecords();
        // A fix 5000 ms old is within the 30 s limit, so resume neither stops nor starts the
        // service.
        prefs().edit().putString("SP_time_location_timestamp", String.valueOf(System.currentTimeMillis() - 5000)).commit();
        home.pause().resume();
        assertNull(app().getNextStoppedService());
        assertNull(app().getNextStartedService());

        // A fix 31000 ms old is over the 30 s limit, so resume stops the service and then starts
        // it again.
        prefs().edit().putString("SP_time_location_timestamp", String.valueOf(System.currentTimeMillis() - 31000)).commit();
        home.pause().resume();
        assertEquals(LOCATION_SERVICE, app().getNextStoppedService().getAction());
        assertEquals(LOCATION_SERVICE, app().getNextStartedService().getAction());
    }

    /** On pause: leaving Home stops the location service unless the floating window setting keeps it. */
    @Test
    public void pauseStopsTheLocationServiceUnlessThePopupSettingKeepsIt() {
        ActivityController<Activity_VerticalHomeOrder2D> home = loginToHome();
        locationServiceRunning(true);
        // With the popup setting at "1", the running service survives the pause and no stop is
        // recorded.
        prefs().edit().putString("SP_setting_is_popup", "1").commit();
        clearServiceRecords();
        home.pause();
        assertNull(app().getNextStoppedService());

        // Resumes first so the next pause is a real lifecycle step, then switches the setting to
        // "0"; now pausing stops the service.
        home.resume();
        prefs().edit().putString("SP_setting_is_popup", "0").commit();
        clearServiceRecords();
        home.pause();
        assertEquals(LOCATION_SERVICE, app().getNextStoppedService().getAction());
    }

    /** A head order whose passenger has no position (longitude -1) gets no passenger marker. */
    @Test
    public void headOrderWithoutPassengerPositionGetsNoMarker() throws Exception {
        JSONObject order = newOrder("passenger_location", "首页测试 无经度", "passenger_latitude", "38.3200",
                "passenger_longitude", "-1");
        Activity home = loginToHome().get();
        waitForHead(home, order.getLongValue("id"));
        // No marker is visible at all.
        assertEquals(Collections.emptyList(), visibleMarkers(home));
        // No visible circle may sit at this order's latitude, so no circle was drawn for it.
        for (Circle c : map(home).getCircles()) {
            assertFalse(c.isVisible() && c.getCenter().getLatitude() == 38.3200);
        }
    }

    /** Any message other than the standard one from the home list shows in the banner. */
    @Test
    public void backendNoticeShowsInTheBanner() throws Exception {
        // Makes the stub's home list return this text in place of the standard message.
        control("homeNotice", "text", "今晚8点起城区限行");
        try {
            Activity home = loginToHome().get();
            TextView banner = home.findViewById(R.id.tv_banner);
            // The banner becomes visible only after the list answer arrives, so it is polled.
            StubBackend.waitFor(() -> home.findViewById(R.id.ll_banner).getVisibility() == View.VISIBLE);
            assertEquals("今晚8点起城区限行", banner.getText().toString());
        } finally {
            // Runs even when an assertion fails, so the stub's notice setting cannot leak into
            // later tests.
            control("homeNotice", "text", "");
        }
    }

    /** G5: a driver with a violation who reaches Home (splash timeout path) is sent to the violation screen. */
    @Test
    public void driverWithViolationIsSentFromHomeToTheViolationScreen() {
        // Seed driver 4 has a violation; home is then built from a plain intent rather than from
        // the intent the login started.
        LoginTest.loginAndFollow("TX1004", "13800000004", "pass1004");
        Activity home = Robolectric.buildActivity(Activity_VerticalHomeOrder2D.class,
                new Intent(RuntimeEnvironment.getApplication(), Activity_VerticalHomeOrder2D.class)).setup().get();
        // Home itself starts the violation screen, finishes, and leaves a notice dialog showing.
        assertEquals(Activity_VerticalMyDespire.class.getName(), startedClass(home));
        assertTrue(home.isFinishing());
        MaterialDialog notice = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("你有违规记录 无法使用平台", notice.getContentView().getText().toString());
        StubBackend.waitFor(() -> prefs().contains("SP_order_current")); // Home's list answer lands in this test
    }
}
