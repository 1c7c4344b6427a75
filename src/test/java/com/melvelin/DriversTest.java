/*
 * Robolectric tests for three driver screens: the position map with its car search, the list of
 * all drivers with search and call, and the trip screen's flags in shared preferences. Each test
 * gets a home activity from a taxi number, phone and password. It opens the target screen from the
 * home menu or the navigation drawer, then builds that activity from the captured intent. Dialogs
 * are driven by clicking their views, and asynchronous results are awaited by passing a condition
 * lambda to StubBackend.waitFor. The helpers act on whatever dialog or started intent is current,
 * so each must follow the click that produces it.
 */
package com.melvelin;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.navigation.NavigationView;
import com.melvelin.activity.Activity_HorizontalTrip;
import com.melvelin.activity.Activity_VerticalContactsAll;
import com.melvelin.activity.Activity_VerticalPosition;
import com.melvelin.callcar.R;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.melvelin.AccountTest.home;
import static com.melvelin.OrdersTest.grantCalls;
import static com.melvelin.StartTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fellow drivers' positions and car search; all drivers, search, call; the trip screen. */
@RunWith(RobolectricTestRunner.class)
public class DriversTest {

    @Before
    public void setUp() throws Exception {
        // commit writes synchronously, so the privacy flag is already stored before any activity
        // in the test is created.
        prefs().edit().putString("SP_check_privacy", "YES").commit();
        StubBackend.pointAppAtStub();
    }

    /**
     * Fires the menu item by id on the drawer's menu instead of clicking a view, then returns the
     * next intent the home activity started. That is null if nothing started, and each call
     * consumes one queued intent.
     */
    static Intent drawer(Activity home, int item) {
        ((NavigationView) home.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Taps item `which` of the list dialog that is showing. */
    static void chooseItem(int which) {
        // Only the most recently created dialog is used, so a newer dialog hides older ones; the
        // assertion fails at once if that dialog was dismissed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView items = dialog.getListView();
        // Builds the row view from the adapter and passes which as both position and id, so the
        // item listener sees the same index a real tap would give.
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
    }

    static String itemText(int which) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A fresh row view is built from the adapter; the cast assumes each row is a plain
        // TextView.
        return ((TextView) items.getAdapter().getView(which, null, items)).getText().toString();
    }

    private static List<JSONObject> drivers(TencentMap map) {
        List<JSONObject> out = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            // Untagged markers are skipped. In the position test the only untagged marker is the
            // driver's own, which is why the marker count is the driver count plus one.
            if (m.getTag() != null) {
                out.add((JSONObject) m.getTag());
            }
        }
        return out;
    }

    private static List<String> plates(TencentMap map) {
        List<String> out = new ArrayList<>();
        for (JSONObject d : drivers(map)) {
            // Each tagged marker's JSON is reduced to its user_carlicense value, in marker order.
            out.add(d.getString("user_carlicense"));
        }
        return out;
    }

    @Test
    public void positionsShowFellowDriversAndSearchFindsACarToCall() {
        Activity home = home("TX1001", "13800000001", "pass1001");
        // The position menu item opens a choice dialog, and item 0 starts
        // Activity_VerticalPosition.
        shadowOf(home).clickMenuItem(R.id.action_position);
        chooseItem(0);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Activity_VerticalPosition.class.getName(), open.getComponent().getClassName());
        Activity positions = Robolectric.buildActivity(Activity_VerticalPosition.class, open).setup().get();
        TencentMap map = ((MapView) positions.findViewById(R.id.right_map)).getMap();

        // resetUserPosition, then 3 s later the positions of every driver.
        StubBackend.waitFor(() -> {
            // Each check moves the main looper clock on by 200 ms, so work scheduled with a delay
            // comes due while the test waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return plates(map).contains("冀J10004");
        });
        assertTrue(plates(map).contains("冀J10002"));
        assertEquals(drivers(map).size() + 1, map.getMarkers().size()); // and the driver's own marker
        // The title is the fixed label followed by the number of tagged markers, so it tracks the
        // driver list on the map.
        assertEquals("位置分布：" + drivers(map).size(), ((TextView) positions.findViewById(R.id.tv_title)).getText().toString());

        View search = positions.findViewById(R.id.bt_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_add)).setText("10004");
        dialog.findViewById(R.id.bt_confirm).performClick();
        StubBackend.waitFor(() -> plates(map).size() == 1);
        assertEquals("冀J10004", plates(map).get(0));
        assertEquals(2, map.getMarkers().size());

        // The last tagged marker is kept; after the search there is only one, the found car.
        Marker car = null;
        for (Marker m : map.getMarkers()) {
            if (m.getTag() != null) {
                car = m;
            }
        }
        // The click listener is invoked directly, and idling the looper runs any posted work so
        // the dialog exists before itemText reads it.
        map.getOnMarkerClickListener().onMarkerClick(car);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("手机号：13800000004", itemText(0));
        // The call permission is granted before the item is chosen; the third test shows that
        // without it no call intent is started.
        grantCalls();
        chooseItem(0);
        Intent call = shadowOf(positions).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000004", call.getData().toString());
    }

    @Test
    public void allDriversListSearchesAndCallsOne() {
        Activity home = home("TX1001", "13800000001", "pass1001");
        Intent open = drawer(home, R.id.navItem0);
        assertEquals(Activity_VerticalContactsAll.class.getName(), open.getComponent().getClassName());
        Activity contacts = Robolectric.buildActivity(Activity_VerticalContactsAll.class, open).setup().get();
        ListView rows = contacts.findViewById(R.id.listview);
        // The unfiltered list is expected to hold 5 rows before the search narrows it to one.
        StubBackend.waitFor(() -> rows.getAdapter().getCount() == 5);

        contacts.findViewById(R.id.ll_search).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_user_carlicense)).setText("10004");
        dialog.findViewById(R.id.bt_confirm).performClick();
        StubBackend.waitFor(() -> rows.getAdapter().getCount() == 1);
        // The row is rebuilt from the adapter, so the assertions check what the adapter binds for
        // driver TX1004.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("TX1004", ((TextView) row.findViewById(R.id.user_taxilicense)).getText().toString());
        assertEquals("冀J10004", ((TextView) row.findViewById(R.id.user_carlicense)).getText().toString());
        assertEquals("13800000004", ((TextView) row.findViewById(R.id.user_tel_car)).getText().toString());
        assertEquals("140", ((TextView) row.findViewById(R.id.num_totle)).getText().toString());

        // Clicking the row's contact area opens a list dialog whose first item combines the name
        // and the phone number.
        row.findViewById(R.id.adapter_ll_contacts).performClick();
        assertEquals("点此联系 赵磊 13800000004", itemText(0));
        grantCalls();
        chooseItem(0);
        Intent call = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000004", call.getData().toString());
    }

    @Test
    public void searchesNeedAKeyAndCallsNeedThePhonePermission() {
        Activity home = home("TX1001", "13800000001", "pass1001");
        Activity contacts = Robolectric.buildActivity(Activity_VerticalContactsAll.class, drawer(home, R.id.navItem0)).setup().get();
        ListView rows = contacts.findViewById(R.id.listview);
        StubBackend.waitFor(() -> rows.getAdapter().getCount() == 5);
        contacts.findViewById(R.id.ll_search).performClick();
        // Confirming with both keys empty only shows a toast. The dialog is dismissed before the
        // row click opens a dialog of its own.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        assertEquals("请输入营运号或车牌号", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();

        // No call permission is granted in this test, so choosing the call item on row 1 starts no
        // activity.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.adapter_ll_contacts).performClick();
        chooseItem(0);
        assertNull(shadowOf(contacts).getNextStartedActivity());
        // a search that matches no driver empties the list
        contacts.findViewById(R.id.ll_search).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_user_taxilicense)).setText("TX9999");
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        // A taxi number that matches no driver leaves the adapter empty rather than keeping the
        // earlier rows.
        StubBackend.waitFor(() -> rows.getAdapter().getCount() == 0);

        shadowOf(home).clickMenuItem(R.id.action_position);
        chooseItem(0);
        Activity positions = Robolectric.buildActivity(Activity_VerticalPosition.class, shadowOf(home).getNextStartedActivity()).setup().get();
        positions.findViewById(R.id.bt_search).performClick();
        // The position search needs a plate and shows its own toast, which differs from the list
        // screen's message.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        assertEquals("请输入车牌号", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tripScreenMarksTheTripWhileItIsInFront() {
        Activity home = home("TX1001", "13800000001", "pass1001");
        Intent open = drawer(home, R.id.navItem6);
        assertEquals(Activity_HorizontalTrip.class.getName(), open.getComponent().getClassName());
        // The drawer intent carries the signed-in driver's user_id and car licence as extras.
        assertEquals("1000000000000000001", open.getStringExtra("user_id"));
        assertEquals("冀J10001", open.getStringExtra("user_carlicense"));

        ActivityController<Activity_HorizontalTrip> trip = Robolectric.buildActivity(Activity_HorizontalTrip.class, open).setup();
        // setup runs the activity through resume, which stores "1" as the running-trip flag and
        // records the activity's name.
        assertEquals("1", prefs().getString("SP_is_running_trip", ""));
        assertEquals("Activity_HorizontalTrip", prefs().getString("SP_last_running_activity", ""));
        trip.get().findViewById(R.id.ll_back).performClick();
        assertTrue(trip.get().isFinishing());
        // finish alone does not move the lifecycle on here, so pause is driven through the
        // controller; only after pause is the flag back to "0".
        trip.pause();
        assertEquals("0", prefs().getString("SP_is_running_trip", ""));
    }
}
