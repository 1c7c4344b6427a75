/*
 * Robolectric tests that drive the driver app's order screens against StubBackend: the my-orders
 * and history lists, order detail, participants, dialling, reports, complaints and the two
 * navigation screens. Each test first sets up orders at the backend through control calls
 * (newOrder, then one or more grabs), logs the seed driver in through LoginTest and opens Home. It
 * then walks the UI by clicking menu items, list rows and dialog entries, and reads the results
 * from started intents, toasts, dialogs, logs and preferences. Started intents are consumed with
 * getNextStartedActivity, so each click that starts a screen is followed by exactly one build or
 * dialled call.
 */
package com.melvelin;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.melvelin.activity.Activity_VerticalHomeOrder2D;
import com.melvelin.activity.Activity_VerticalNavi;
import com.melvelin.activity.Activity_VerticalNaviAuto;
import com.melvelin.activity.Activity_VerticalOrderDetail;
import com.melvelin.activity.Activity_VerticalOrderDistance;
import com.melvelin.activity.Activity_VerticalOrderListHistory;
import com.melvelin.activity.Activity_VerticalOrderListMy;
import com.melvelin.application.ZAllAlert;
import com.melvelin.callcar.R;
import com.melvelin.common.NaviUtils;
import com.tencent.navix.core.auth.AuthKeyManager;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static com.melvelin.StubBackend.control;
import static com.melvelin.StubBackend.newOrder;
import static com.melvelin.StartTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My orders, history, order detail, participants, calls, reports, complaints, navigation. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    /**
     * User id sent with grabs for the seed driver who logs in through home(); that driver's orders
     * fill my orders and the Home contact and navigation items.
     */
    static final long DRIVER1 = 1000000000000000001L;
    /**
     * Second grabbing user; its orders show the label 调度台 where DRIVER1's show the car plate, and
     * dialling its driver uses its own seed number.
     */
    static final long DISPATCHER = 1000000000000000005L;

    /**
     * Runs before every test; commit writes synchronously, so the privacy value is already stored
     * when the first activity is built, and the app's requests go to StubBackend from the start.
     */
    @Before
    public void setUp() throws Exception {
        prefs().edit().putString("SP_check_privacy", "YES").commit();
        StubBackend.pointAppAtStub();
    }

    /** A driver's grab of the order, made at the stand-in; returns its answer. */
    static JSONObject grab(long driver, JSONObject order, String distance) throws Exception {
        // Sends the grab with a fixed three-second reaction time and a fixed driver position, so
        // rows and participants always show 3 秒; the distance string is shown with one decimal, as
        // 420 gives 420.0 米.
        return control("grab", "user_id", String.valueOf(driver), "order_id", order.getString("id"),
                "distance_seckill_order", distance, "user_time_cha", "3", "user_latitude", "38.3010", "user_longitude", "116.8390");
    }

    /** A fresh order taken by the driver. */
    static JSONObject takenOrder(long driver, String... fields) throws Exception {
        // The extra fields are passed as name/value pairs to newOrder and override its defaults.
        JSONObject order = newOrder(fields);
        JSONObject grab = grab(driver, order, "420");
        // A non-200 answer fails here with the whole JSON answer as the message, before any screen
        // is built.
        assertEquals(grab.toJSONString(), 200, grab.getIntValue("code"));
        return order;
    }

    /** Logs seed driver 1 in and builds the home screen the login opens. */
    static Activity_VerticalHomeOrder2D home() {
        // Follows the login to the intent it produces and builds that intent; setup() takes the
        // activity through create, start and resume.
        Intent next = LoginTest.loginAndFollow("TX1001", "13800000001", "pass1001");
        return Robolectric.buildActivity(Activity_VerticalHomeOrder2D.class, next).setup().get();
    }

    /** Picks a Home menu item and builds the screen it starts. */
    static <T extends Activity> T fromHomeMenu(Activity home, int item, Class<T> screen) {
        // Clicking the item makes Home start an intent, which build then consumes and checks
        // against the expected screen class.
        shadowOf(home).clickMenuItem(item);
        return build(screen, shadowOf(home).getNextStartedActivity());
    }

    /** Waits for the list to show the order and returns its row, built by the list's adapter. */
    static View row(ListView list, long orderId) {
        // One-element array so the lambda can hand the found index out; it stays -1 only if
        // waitFor returns without a match.
        int[] at = {-1};
        StubBackend.waitFor(() -> {
            ListAdapter a = list.getAdapter();
            for (int i = 0; i < a.getCount(); i++) {
                // Adapter items are JSONObjects; rows are matched on the numeric id, not on
                // position, because other tests' orders can also be listed.
                if (((JSONObject) a.getItem(i)).getLongValue("id") == orderId) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        // A null convertView makes the adapter inflate and fill a fresh row, so its views show the
        // data the adapter binds now.
        return list.getAdapter().getView(at[0], null, list);
    }

    /** Like StubBackend.waitFor, letting the clock run so delayed posts (the key-check wait) come due. */
    static void waitWithClock(BooleanSupplier condition) {
        StubBackend.waitFor(() -> {
            // Moving the main looper's clock forward by 100 ms on every poll lets handler posts
            // with delays run, which a plain wait would leave pending.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /**
     * Matches only a toast that has a custom view and whose text, as read by
     * LoginTest.latestCustomToast, equals the given string; plain text toasts never match.
     */
    static void waitForToast(String text) {
        StubBackend.waitFor(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null
                && text.equals(LoginTest.latestCustomToast()));
    }

    /**
     * ACTION_CALL intents need CALL_PHONE; without this grant the app's dial step starts nothing,
     * as the area-code test checks first.
     */
    static void grantCalls() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    /** The next dial the app sent, checked to be a direct call. */
    static String dialled(Activity from) {
        Intent call = shadowOf(from).getNextStartedActivity();
        // ACTION_CALL, not ACTION_DIAL, so this fails if the app only opens the dialler.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getData().toString();
    }

    /** Builds the screen the intent names. */
    static <T extends Activity> T build(Class<T> screen, Intent next) {
        // Comparing class names first makes a wrong menu item or row action fail here, with both
        // names, instead of later inside the wrong screen.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static String text(View parent, int id) {
        // Casts to TextView, so the id must name a TextView inside parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static AlertDialog latestMenu() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog was already dismissed; the cast below fails if it is not an
        // AlertDialog, which is why MaterialDialogs are read with ShadowDialog directly.
        assertTrue(d.isShowing());
        return (AlertDialog) d;
    }

    static String[] items(AlertDialog menu) {
        ListAdapter a = menu.getListView().getAdapter();
        String[] out = new String[a.getCount()];
        for (int i = 0; i < out.length; i++) {
            // String.valueOf turns each adapter item into its shown text, so a menu compares as a
            // plain string array.
            out[i] = String.valueOf(a.getItem(i));
        }
        return out;
    }

    static void pick(AlertDialog menu, int position) {
        // A null view with the position also passed as id, which matches ArrayAdapter's getItemId
        // for the menus built here.
        menu.getListView().performItemClick(null, position, position);
    }

    /** Opens the item dialog of the order's row in a list screen. */
    static AlertDialog rowMenu(Activity list, long orderId) {
        // The click goes to the row's ll_content view; a row without a listener there opens no
        // dialog, and latestMenu then sees an older one.
        row(list.findViewById(R.id.listview), orderId).findViewById(R.id.ll_content).performClick();
        return latestMenu();
    }

    static List<String> markerTitles(Activity detail) {
        // Marker titles come in the order the map returns them; the detail test expects the
        // passenger first, then the participants in grab order.
        TencentMap map = ((MapView) detail.findViewById(R.id.right_map)).getMap();
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            titles.add(m.getTitle());
        }
        return titles;
    }

    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Substring match over every entry logged under the tag.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the screen's route search has ended in the refused key check. */
    static void waitForRefusedRouteSearch() {
        // The log line is the end of the search; only then are the key state and the auth-fail
        // event checked, since both can arrive after a delay.
        waitWithClock(() -> logged("navix_drive", "search refused by the key check"));
        assertFalse(AuthKeyManager.isKeyValid());
        assertTrue(logged("navix_event", "CAR_AUTH_FAIL"));
    }

    // ------------------------------------------------------------------ one test per job

    /** Home menu → my orders → the row of a taken order → its item dialog. */
    @Test
    public void myOrdersListTheDriversOrdersAndOfferTheOrderMenu() throws Exception {
        // order_type 1 gives the 电话订单 label in the row, and pnp_secret_no is the number shown in
        // place of passenger_tel.
        JSONObject order = takenOrder(DRIVER1, "order_type", "1", "passenger_tel", "13900000031", "pnp_secret_no", "17000000031");
        Activity_VerticalOrderListMy my = fromHomeMenu(home(), R.id.action_myorder, Activity_VerticalOrderListMy.class);

        View row = row(my.findViewById(R.id.listview), order.getLongValue("id"));
        // The left text starts with the order's serial number and its type label on a second line.
        assertTrue(text(row, R.id.tv_left).startsWith("No " + order.getString("serialnumber") + "\n电话订单"));
        assertTrue(text(row, R.id.tv_right_top).startsWith("17000000031（"));
        // The grab distance "420" from takenOrder shows with one decimal.
        assertEquals("接单距离 420.0 米", text(row, R.id.tv_right_bottom));
        assertEquals(View.VISIBLE, my.findViewById(R.id.tv_wxpay_content5).getVisibility());
        // Menu positions used by later tests: 0 play, 1 detail, 2 report, 3 contact, 4 navigation;
        // both contact items show the pnp_secret_no value.
        assertEquals("[播放录音, 查看详情, 上报订单, 联系乘客 17000000031, 实时导航 17000000031]",
                Arrays.toString(items(rowMenu(my, order.getLongValue("id")))));
    }

    /** My orders → 查看详情 → the detail text, the map of passenger and participants, the play dialog. */
    @Test
    public void orderDetailShowsTheOrderItsParticipantsAndThePlayDialog() throws Exception {
        JSONObject order = takenOrder(DRIVER1, "passenger_location", "百货大楼北门", "is_outer", "0",
                "passenger_latitude", "38.3040", "passenger_longitude", "116.8450");
        // A second grab on the taken order; the dispatcher then appears as a further participant
        // marker with its 1500 m distance.
        grab(DISPATCHER, order, "1500");
        Activity_VerticalOrderListMy my = fromHomeMenu(home(), R.id.action_myorder, Activity_VerticalOrderListMy.class);
        // Position 1 is 查看详情, which starts the detail screen.
        pick(rowMenu(my, order.getLongValue("id")), 1);
        Activity_VerticalOrderDetail detail = build(Activity_VerticalOrderDetail.class, shadowOf(my).getNextStartedActivity());

        // The detail text is filled after an asynchronous load; 系统单号 marks that it has arrived.
        StubBackend.waitFor(() -> text(detail.getWindow().getDecorView(), R.id.tv_location).contains("系统单号"));
        String shown = text(detail.getWindow().getDecorView(), R.id.tv_location);
        assertTrue(shown, shown.contains("系统单号：" + order.getString("id")));
        assertTrue(shown, shown.contains("接单车辆：冀J10001"));
        assertTrue(shown, shown.contains("接单距离：420.0 米"));
        assertTrue(shown, shown.contains("乘客位置：百货大楼北门"));
        // One marker for the passenger and one per participant, titled with label and grab
        // distance.
        assertEquals(Arrays.asList("乘客", "冀J10001 距离 420.0米", "调度台 距离 1500.0米"), markerTitles(detail));
        // The first circle on the map has radius 500; the delta 0 asks for an exact match.
        assertEquals(500, ((MapView) detail.findViewById(R.id.right_map)).getMap().getCircles().get(0).getRadius(), 0);

        // the play dialog: play the recording, or drop the cached voice of this order
        java.io.File cached = new java.io.File(detail.getFilesDir(), order.getString("voicefile").split("/")[2]);
        // The cached name is segment 2 of voicefile split on '/', so voicefile needs at least
        // three segments; createNewFile returning true shows the file was absent before.
        assertTrue(cached.createNewFile());
        detail.findViewById(R.id.bt_play).performClick();
        AlertDialog play = latestMenu();
        assertEquals("[播放录音, 重置该单语音播报]", Arrays.toString(items(play)));
        pick(play, 1);
        // Picking position 1 deletes exactly that cached file and confirms with a custom toast.
        assertFalse(cached.exists());
        assertEquals("操作成功", LoginTest.latestCustomToast());
        List<DataSource> played = new CopyOnWriteArrayList<>();
        // Every data source the MediaPlayer is given is recorded, and each answers with a 3000 ms
        // duration so preparing succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        detail.findViewById(R.id.bt_play).performClick();
        pick(latestMenu(), 0);
        // Position 0 shows a plain toast before playback starts.
        assertEquals("播放录音", ShadowToast.getTextOfLatestToast());
        // The played URL is the configured voice prefix joined to voicefile; an unset prefix gives
        // voicefile alone.
        String voiceUrl = prefs().getString("APK_CONF_VOICE_URL", "") + order.getString("voicefile");
        StubBackend.waitFor(() -> played.contains(DataSource.toDataSource(voiceUrl)));
    }

    /** Home menu → today's history: a taken and an untaken order, and their item dialogs. */
    @Test
    public void historyListsTodaysOrdersWithTheirMenus() throws Exception {
        JSONObject open = newOrder();
        // Orders are ordered by a time at one-second resolution, so 1.1 s guarantees a later
        // second.
        Thread.sleep(1100); // a newer second, so the open order is not the list's first row
        JSONObject taken = takenOrder(DISPATCHER);
        Activity_VerticalOrderListHistory history = fromHomeMenu(home(), R.id.action_history, Activity_VerticalOrderListHistory.class);

        View takenRow = row(history.findViewById(R.id.listview), taken.getLongValue("id"));
        assertTrue(text(takenRow, R.id.tv_right_top).startsWith("调度台（"));
        // The 3 s comes from the fixed user_time_cha sent in grab.
        assertEquals("听单后 3 秒接单", text(takenRow, R.id.tv_right_center));
        View openRow = row(history.findViewById(R.id.listview), open.getLongValue("id"));
        // An untaken order has no taker, so both taker fields are empty strings.
        assertEquals("", text(openRow, R.id.tv_right_top));
        assertEquals("", text(openRow, R.id.tv_right_bottom));

        assertEquals("[播放录音, 查看详情, 联系司机 调度台, 查看系统派单参与者]",
                Arrays.toString(items(rowMenu(history, taken.getLongValue("id")))));
        // An untaken order offers only play and 接单.
        assertEquals("[播放录音, 接单]", Arrays.toString(items(rowMenu(history, open.getLongValue("id")))));
    }

    /** History → a taken order → 查看系统派单参与者 → the drivers who took part. */
    @Test
    public void participantsOfATakenOrderAreListed() throws Exception {
        JSONObject order = takenOrder(DISPATCHER);
        // DRIVER1's grab on an order the dispatcher already took is answered 400, yet it is still
        // listed below as the second participant.
        assertEquals(400, grab(DRIVER1, order, "2600").getIntValue("code"));
        Activity_VerticalOrderListHistory history = fromHomeMenu(home(), R.id.action_history, Activity_VerticalOrderListHistory.class);
        // Position 3 is 查看系统派单参与者 in a taken order's history menu.
        pick(rowMenu(history, order.getLongValue("id")), 3);
        Activity_VerticalOrderDistance distance = build(Activity_VerticalOrderDistance.class, shadowOf(history).getNextStartedActivity());

        assertEquals("No:" + order.getString("serialnumber") + "（调度台）", text(distance.getWindow().getDecorView(), R.id.tv_title));
        ListView list = distance.findViewById(R.id.listview);
        // The list is filled asynchronously; waiting for two rows covers both grabs.
        StubBackend.waitFor(() -> list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("调度台", text(first, R.id.tv_user_carlicense));
        assertEquals("接单距离：420.0 米", text(first, R.id.tv_distance_seckill_order));
        assertEquals("接单秒数：3 秒", text(first, R.id.tv_user_time_cha));
        assertTrue(text(first, R.id.tv_num_today).startsWith("今日接单："));
        assertEquals("冀J10001", text(second, R.id.tv_user_carlicense));
        // Distances of a kilometre or more switch units: 2600 m shows as 2.6 公里, while 420 stays
        // in metres.
        assertEquals("接单距离：2.6 公里", text(second, R.id.tv_distance_seckill_order));
    }

    /** The dial intents: my order's passenger (its privacy number) and, from history, the taking driver. */
    @Test
    public void callsDialThePassengerAndTheDriver() throws Exception {
        grantCalls();
        JSONObject mine = takenOrder(DRIVER1, "passenger_tel", "13900000032", "pnp_secret_no", "17000000032");
        JSONObject theirs = takenOrder(DISPATCHER);
        Activity home = home();
        Activity_VerticalOrderListMy my = fromHomeMenu(home, R.id.action_myorder, Activity_VerticalOrderListMy.class);
        // Position 3 in my orders is the passenger contact, which shows its own dialog whose first
        // item dials.
        pick(rowMenu(my, mine.getLongValue("id")), 3);
        // The passenger is called on the pnp_secret_no value, not passenger_tel.
        assertEquals("tel:17000000032", dialled(my));

        Activity_VerticalOrderListHistory history = fromHomeMenu(home, R.id.action_history, Activity_VerticalOrderListHistory.class);
        // Position 2 in a taken order's history menu is 联系司机, which dials the taking driver's
        // registered number.
        pick(rowMenu(history, theirs.getLongValue("id")), 2);
        assertEquals("tel:13800000005", dialled(history));
    }

    /** My orders → 上报订单: a fixed report item, then the server-configured action with its confirmation. */
    @Test
    public void reportMenuReportsThePassengerAndRunsTheServerAction() throws Exception {
        JSONObject order = takenOrder(DRIVER1);
        Activity_VerticalOrderListMy my = fromHomeMenu(home(), R.id.action_myorder, Activity_VerticalOrderListMy.class);
        // Position 2 is 上报订单; the first three report items are fixed and the fourth is the
        // server-configured one.
        pick(rowMenu(my, order.getLongValue("id")), 2);
        AlertDialog report = latestMenu();
        assertEquals("[乘客爽约, 乘客骂人, 电话失联, 订单完成]", Arrays.toString(items(report)));
        pick(report, 0);
        // The fixed reports are sent without a confirmation and answered with a custom toast.
        waitForToast("上报成功");

        pick(rowMenu(my, order.getLongValue("id")), 2);
        pick(latestMenu(), 3);
        // The configured action asks first in a MaterialDialog, which latestMenu cannot cast, so
        // it is read from ShadowDialog directly.
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认此订单已完成吗？", confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        waitForToast("订单已完成");
    }

    /** History → another driver's order → 查看详情 → 投诉 → the complaint is filed. */
    @Test
    public void complainingAboutAnotherDriverFromOrderDetail() throws Exception {
        JSONObject order = takenOrder(DISPATCHER);
        Activity_VerticalOrderListHistory history = fromHomeMenu(home(), R.id.action_history, Activity_VerticalOrderListHistory.class);
        // Position 1 in the history menu opens the same detail screen as in my orders.
        pick(rowMenu(history, order.getLongValue("id")), 1);
        Activity_VerticalOrderDetail detail = build(Activity_VerticalOrderDetail.class, shadowOf(history).getNextStartedActivity());
        StubBackend.waitFor(() -> text(detail.getWindow().getDecorView(), R.id.tv_location).contains("系统单号"));

        detail.findViewById(R.id.bt_despire).performClick();
        AlertDialog complain = latestMenu();
        // For another driver's order the complaint dialog names that driver by label.
        assertEquals("点此投诉司机 调度台", ((TextView) complain.findViewById(android.R.id.message)).getText().toString());
        complain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("投诉已提交 等待审核");
    }

    /**
     * My orders → 实时导航 → pickup or destination → the navigation screen, whose route search goes
     * through the SDK key check that the licence server refuses; the screen stays at its progress bar
     * until the driver leaves through the exit dialog.
     */
    @Test
    public void navigationToThePassengerEndsInTheRefusedKeyCheck() throws Exception {
        // pnp_secret_no "-1" leaves the order without a secret number; the order has both pickup
        // and destination positions, so the chooser offers both.
        JSONObject order = takenOrder(DRIVER1, "passenger_tel", "13900000033", "pnp_secret_no", "-1",
                "passenger_latitude", "38.3040", "passenger_longitude", "116.8450",
                "destination_latitude", "38.2900", "destination_longitude", "116.8600");
        Activity_VerticalOrderListMy my = fromHomeMenu(home(), R.id.action_myorder, Activity_VerticalOrderListMy.class);
        // Position 4 is 实时导航, which opens the target chooser only when the order has a position.
        pick(rowMenu(my, order.getLongValue("id")), 4);
        AlertDialog target = latestMenu();
        assertEquals("[导航到乘客出发地, 导航到乘客目的地]", Arrays.toString(items(target)));
        pick(target, 0);
        Intent toNavi = shadowOf(my).getNextStartedActivity();
        // Position 0 passes the pickup latitude as a string extra.
        assertEquals("38.3040", toNavi.getStringExtra("lat_target"));
        assertEquals("13900000033", toNavi.getStringExtra("passenger_tel"));
        Activity_VerticalNavi navi = build(Activity_VerticalNavi.class, toNavi);

        waitForRefusedRouteSearch();
        // The progress bar stays shown because the refused search never produces a route.
        assertEquals(View.VISIBLE, navi.findViewById(R.id.processBar).getVisibility());
        // The screen marks navigation as running in preferences while it is open.
        assertEquals("1", prefs().getString("SP_is_running_navi", ""));
        navi.findViewById(R.id.ll_back).performClick();
        AlertDialog exit = latestMenu();
        assertEquals("[点此退出导航]", Arrays.toString(items(exit)));
        pick(exit, 0);
        // Picking the exit item finishes the screen through a posted step; idling the looper runs
        // it before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(navi.isFinishing());
    }

    /**
     * The auto-navigation screen the location service opens after a won order: its route search
     * is refused the same way, and after its 15 s countdown it dials the passenger.
     */
    @Test
    public void autoNavigationIsRefusedAndDialsThePassengerAfterItsCountdown() throws Exception {
        grantCalls();
        // Logs in only; the order is taken afterwards so it belongs to the logged-in driver.
        home();
        JSONObject order = takenOrder(DRIVER1, "passenger_tel", "13900000034");
        prefs().edit().putString("SP_order_current_my", order.toJSONString()).commit(); // as the service stores it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_VerticalNaviAuto.class);
        // NEW_TASK matches a start from outside an activity, as when the service opens the screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity_VerticalNaviAuto auto = build(Activity_VerticalNaviAuto.class, intent);

        waitForRefusedRouteSearch();
        assertEquals(View.VISIBLE, auto.findViewById(R.id.processBar).getVisibility());
        // Sixteen seconds passes the 15 s countdown with one second to spare, so its end runs in
        // this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // The countdown view is hidden once it has run out, just before the call starts.
        assertEquals(View.GONE, auto.findViewById(R.id.tv_count).getVisibility());
        // The automatic call uses passenger_tel; this order sets no pnp_secret_no.
        assertEquals("tel:13900000034", dialled(auto));
    }

    /** Home menu 联系乘客 → the passenger of my last taken order → dial. */
    @Test
    public void contactThePassengerOfMyLastOrder() throws Exception {
        grantCalls();
        Activity home = home();
        Thread.sleep(1100); // a later acceptance second than any order taken before
        takenOrder(DRIVER1, "passenger_tel", "13900000035", "pnp_secret_no", "17000000035");
        shadowOf(home).clickMenuItem(R.id.action_contact);
        // Home builds the contact dialog only after fetching the last order, so the wait polls
        // until it shows.
        StubBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog contact = latestMenu();
        // The item text shows the pnp_secret_no value, yet the call below goes to passenger_tel.
        assertTrue(items(contact)[0], items(contact)[0].startsWith("联系乘客 17000000035（"));
        pick(contact, 0);
        assertEquals("tel:13900000035", dialled(home));
    }

    // ------------------------------------------------------------------ rules, branches and error paths

    /** navigation2Place: pickup only goes straight to it (Home 导航); the chooser's destination; no position. */
    @Test
    public void navigationTargetFollowsTheOrdersPickupAndDestination() throws Exception {
        Activity home = home();
        // Three orders for DRIVER1: one with pickup and destination, one with no position at all,
        // and one later with pickup only.
        JSONObject both = takenOrder(DRIVER1, "passenger_latitude", "38.3040", "passenger_longitude", "116.8450",
                "destination_latitude", "38.2900", "destination_longitude", "116.8600");
        JSONObject none = takenOrder(DRIVER1, "passenger_latitude", "-1", "passenger_longitude", "-1",
                "destination_latitude", "-1", "destination_longitude", "-1");
        Thread.sleep(1100); // a later acceptance second: this one is the last order
        takenOrder(DRIVER1, "passenger_latitude", "38.3150", "passenger_longitude", "116.8350",
                "destination_latitude", "-1", "destination_longitude", "-1");

        // The last order has no destination, so Home 导航 starts the navigation screen to its pickup
        // without a chooser.
        shadowOf(home).clickMenuItem(R.id.action_navi);
        // The start happens after an asynchronous fetch; peek leaves the intent for the next line
        // to consume.
        StubBackend.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent toPickup = shadowOf(home).getNextStartedActivity();
        assertEquals(Activity_VerticalNavi.class.getName(), toPickup.getComponent().getClassName());
        assertEquals("38.3150", toPickup.getStringExtra("lat_target"));

        Activity_VerticalOrderListMy my = fromHomeMenu(home, R.id.action_myorder, Activity_VerticalOrderListMy.class);
        pick(rowMenu(my, both.getLongValue("id")), 4);
        // Position 1 of the chooser passes the destination latitude and longitude.
        pick(latestMenu(), 1);
        Intent toDestination = shadowOf(my).getNextStartedActivity();
        assertEquals("38.2900", toDestination.getStringExtra("lat_target"));
        assertEquals("116.8600", toDestination.getStringExtra("lng_target"));

        // With every coordinate at -1 the navigation item shows a custom toast in place of the
        // chooser.
        pick(rowMenu(my, none.getLongValue("id")), 4);
        assertEquals("电话订单无乘客位置", LoginTest.latestCustomToast());
        // Nothing was started, so no intent is left to read.
        assertNull(shadowOf(my).getNextStartedActivity());
    }

    /** showAlert_ContactTel: numbers are rewritten by the area code of APK_CONF_CALL_TEL; no permission, no call. */
    @Test
    public void contactDialRewritesNumbersByTheAreaCodeAndNeedsThePermission() throws Exception {
        Activity home = home();
        // The dialog's first item dials; without the permission picking it starts no activity.
        ZAllAlert.showAlert_ContactTel(home, "7654321", "联系乘客");
        pick(latestMenu(), 0);
        assertNull(shadowOf(home).getNextStartedActivity());

        grantCalls();
        // The cases as asserted: a seven-digit number gets 0317 in front, a number already
        // starting with 0317 is kept, a number with another area code (0311…) loses its leading
        // zero, and a mobile number is kept.
        String[][] cases = {{"7654321", "tel:03177654321"},
                {"03175551234", "tel:03175551234"}, {"03111234567", "tel:3111234567"}, {"13900000036", "tel:13900000036"}};
        for (String[] c : cases) {
            ZAllAlert.showAlert_ContactTel(home, c[0], "联系乘客 " + c[0]);
            pick(latestMenu(), 0);
            // The input number is the failure message, so a failed case names itself.
            assertEquals(c[0], c[1], dialled(home));
        }
    }

    /** My own order's detail: the first tap on 投诉 opens the report menu. */
    @Test
    public void ownOrderDetailReportsThePassengerOnTheFirstTap() throws Exception {
        JSONObject order = takenOrder(DRIVER1);
        Activity_VerticalOrderListMy my = fromHomeMenu(home(), R.id.action_myorder, Activity_VerticalOrderListMy.class);
        pick(rowMenu(my, order.getLongValue("id")), 1);
        Activity_VerticalOrderDetail detail = build(Activity_VerticalOrderDetail.class, shadowOf(my).getNextStartedActivity());
        StubBackend.waitFor(() -> text(detail.getWindow().getDecorView(), R.id.tv_location).contains("系统单号"));

        detail.findViewById(R.id.bt_despire).performClick();
        AlertDialog report = latestMenu();
        // With the server action configured, the first tap on 投诉 for one's own order gives the
        // four-item report menu.
        assertEquals(4, items(report).length);
        // Position 2 is the third fixed report, sent without confirmation.
        pick(report, 2);
        waitForToast("上报成功");

        // without server-configured actions only the three fixed reports are offered
        prefs().edit().remove("MULTI_FUNCTION_TITLE").commit();
        // The menu is rebuilt on each tap, so it now reads the preferences without the configured
        // title.
        detail.findViewById(R.id.bt_despire).performClick();
        assertEquals("[乘客爽约, 乘客骂人, 电话失联]", Arrays.toString(items(latestMenu())));
    }

    /** My orders: a cancelled order is greyed and cannot be opened. */
    @Test
    public void cancelledOrderIsGreyAndHasNoMenu() throws Exception {
        JSONObject order = takenOrder(DRIVER1);
        // Cancelling at the backend before the list is opened, so the list loads the order already
        // cancelled.
        assertEquals(200, control("cancelOrder", "id", order.getString("id")).getIntValue("code"));
        Activity_VerticalOrderListMy my = fromHomeMenu(home(), R.id.action_myorder, Activity_VerticalOrderListMy.class);
        View row = row(my.findViewById(R.id.listview), order.getLongValue("id"));
        // The cancelled row's left text takes the cancel colour from resources.
        assertEquals(my.getResources().getColor(R.color.color_order_cancel), ((TextView) row.findViewById(R.id.tv_left)).getCurrentTextColor());
        // No listener on ll_content means rowMenu would open nothing for this row.
        assertFalse(row.findViewById(R.id.ll_content).hasOnClickListeners());
    }

    /** The navigation screens stop 3 s after their order is cancelled; pressing contact stops the auto-dial. */
    @Test
    public void navigationStopsOnCancelAndContactStopsTheAutoDial() throws Exception {
        grantCalls();
        Activity home = home();
        JSONObject order = takenOrder(DRIVER1, "passenger_tel", "13900000037", "pnp_secret_no", "-1",
                "passenger_latitude", "38.3040", "passenger_longitude", "116.8450",
                "destination_latitude", "-1", "destination_longitude", "-1");
        // The auto screen reads its order from SP_order_current_my, written here the way the
        // service writes it.
        prefs().edit().putString("SP_order_current_my", order.toJSONString()).commit();
        Activity_VerticalNaviAuto auto = build(Activity_VerticalNaviAuto.class,
                new Intent(RuntimeEnvironment.getApplication(), Activity_VerticalNaviAuto.class));
        // Opening the contact dialog stops the countdown, so no call follows.
        auto.findViewById(R.id.bt_contact_passager).performClick();
        assertEquals("[联系乘客 13900000037]", Arrays.toString(items(latestMenu())));
        // Past the 15 s the countdown would have taken, no call was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertNull(shadowOf(auto).getNextStartedActivity());

        // navigation2Place is called directly; the order has a pickup but no destination, so it
        // starts the navigation screen straight away.
        NaviUtils.navigation2Place(home, "0", "0", order);
        Activity_VerticalNavi navi = build(Activity_VerticalNavi.class, shadowOf(home).getNextStartedActivity());
        JSONObject push = new JSONObject();
        push.put("title", "PUSH_TITLE_ORDER_CANCEL_MY");
        push.put("content", order);
        // The cancel push arrives as a broadcast whose jsonTotle extra holds the title and the
        // cancelled order as content.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("PUSH_TITLE_ORDER_CANCEL_MY").putExtra("jsonTotle", push.toJSONString()));
        // At 2.9 s after the push the screen is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(navi.isFinishing());
        // By 3.1 s it has finished, so the stop lands in that 200 ms window around the 3 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(navi.isFinishing());
    }
}
