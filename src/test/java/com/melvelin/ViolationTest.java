package com.melvelin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.melvelin.activity.Activity_VerticalContactsAll;
import com.melvelin.activity.Activity_VerticalDespire;
import com.melvelin.activity.Activity_VerticalDespireDetail;
import com.melvelin.activity.Activity_VerticalInstitution;
import com.melvelin.activity.Activity_VerticalMyDespire;
import com.melvelin.callcar.R;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.melvelin.OrdersTest.text;
import static com.melvelin.StartTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The violation list and a violation's detail; my violations and the gates that force them. */
@RunWith(RobolectricTestRunner.class)
public class ViolationTest {

    private static final long ACTIVE = 3000000000000000001L;   // TX1004, order ...002, malicious, still locked
    private static final long FINISHED = 3000000000000000002L; // TX1001, order ...005 (no passenger position), unlocked

    @Before
    public void setUp() throws Exception {
        prefs().edit().putString("SP_check_privacy", "YES").commit();
        StubBackend.pointAppAtStub();
    }

    private static View row(ListView rows, long orderId) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (text(row, R.id.adapter_despire_sn).startsWith("系统单号（" + orderId + "）")) {
                return row;
            }
        }
        throw new AssertionError("no row for order " + orderId);
    }

    private static Activity detail(Intent open) {
        assertEquals(Activity_VerticalDespireDetail.class.getName(), open.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(Activity_VerticalDespireDetail.class, open).setup().get();
        StubBackend.waitFor(() -> text(detail.getWindow().getDecorView(), R.id.tv_desc).length() > 0);
        return detail;
    }

    @Test
    public void violationListOpensADetailWithTheCarAndThePassengerOnTheMap() {
        Activity home = AccountTest.home("TX1001", "13800000001", "pass1001");
        Intent open = DriversTest.drawer(home, R.id.navItem3);
        assertEquals(Activity_VerticalDespire.class.getName(), open.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(Activity_VerticalDespire.class, open).setup().get();
        ListView rows = list.findViewById(R.id.listview);
        StubBackend.waitFor(() -> rows.getAdapter().getCount() == 2);

        View active = row(rows, 2000000000000000002L);
        assertEquals("系统单号（2000000000000000002）  执行中【恶意】", text(active, R.id.adapter_despire_sn));
        assertEquals("冀J10004", text(active, R.id.tv_user_carlicense));
        assertEquals(0xFF000000, ((TextView) active.findViewById(R.id.adapter_despire_sn)).getCurrentTextColor());
        View done = row(rows, 2000000000000000005L);
        assertEquals("系统单号（2000000000000000005）  已完成", text(done, R.id.adapter_despire_sn));
        assertEquals(0xFF888888, ((TextView) done.findViewById(R.id.adapter_despire_sn)).getCurrentTextColor());

        active.findViewById(R.id.ll_content).performClick();
        Intent open2 = shadowOf(list).getNextStartedActivity();
        assertEquals(ACTIVE, open2.getLongExtra("despire_id", 0));
        Activity detail = detail(open2);
        String desc = text(detail.getWindow().getDecorView(), R.id.tv_desc);
        assertTrue(desc, desc.contains("系统单号：2000000000000000002"));
        assertTrue(desc, desc.contains("订单类型：公众号"));
        assertTrue(desc, desc.contains("听单后 2 秒接单"));
        TencentMap map = ((MapView) detail.findViewById(R.id.right_map)).getMap();
        assertEquals(2, map.getMarkers().size());
        assertEquals(38.2990, map.getMarkers().get(0).getPosition().getLatitude(), 1e-9);
        assertEquals(38.2980, map.getMarkers().get(1).getPosition().getLatitude(), 1e-9);
        assertEquals(1, map.getCircles().size());
    }

    @Test
    public void aViolationWithoutPassengerPositionShowsOnlyTheCar() {
        prefs().edit().putString("SP_check_institution_time", String.valueOf(System.currentTimeMillis() / 1000)).commit();
        LoginTest.loginAndFollow("TX1001", "13800000001", "pass1001");
        Activity detail = detail(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Activity_VerticalDespireDetail.class)
                .putExtra("despire_id", FINISHED));
        TencentMap map = ((MapView) detail.findViewById(R.id.right_map)).getMap();
        assertEquals(1, map.getMarkers().size());
        assertEquals(0, map.getCircles().size());
        assertEquals(14.2f, map.getCameraPosition().zoom, 1e-6);
    }

    @Test
    public void listsShowTheServersRefusalWhenTheSessionIsNoLongerValid() {
        LoginTest.loginAndFollow("TX1001", "13800000001", "pass1001");
        JSONObject user = JSONObject.parseObject(prefs().getString("SP_user", ""));
        user.put("token_jwt", user.getString("token_jwt") + "x");
        prefs().edit().putString("SP_user", user.toJSONString()).commit();
        for (Class<? extends Activity> screen : Arrays.asList(Activity_VerticalDespire.class, Activity_VerticalMyDespire.class,
                Activity_VerticalInstitution.class, Activity_VerticalContactsAll.class)) {
            ShadowToast.reset();
            Activity list = Robolectric.buildActivity(screen).setup().get();
            StubBackend.waitFor(() -> ShadowToast.shownToastCount() > 0);
            assertEquals(screen.getSimpleName(), "登录已失效 请重新登录", LoginTest.latestCustomToast());
            assertEquals(0, ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount());
        }
    }

    @Test
    public void driverWithAViolationIsSentToHisOwnViolations() {
        Intent open = LoginTest.loginAndFollow("TX1004", "13800000004", "pass1004");
        assertEquals(Activity_VerticalMyDespire.class.getName(), open.getComponent().getClassName());
        Activity mine = Robolectric.buildActivity(Activity_VerticalMyDespire.class, open).setup().get();
        ListView rows = mine.findViewById(R.id.listview);
        StubBackend.waitFor(() -> rows.getAdapter().getCount() == 1);
        View row = row(rows, 2000000000000000002L);
        assertEquals("冀J10004", text(row, R.id.tv_user_carlicense));

        row.findViewById(R.id.ll_content).performClick();
        Intent open2 = shadowOf(mine).getNextStartedActivity();
        assertEquals(ACTIVE, open2.getLongExtra("despire_id", 0));
        assertTrue(text(detail(open2).getWindow().getDecorView(), R.id.tv_desc).contains("系统单号：2000000000000000002"));

        mine.findViewById(R.id.ll_back).performClick();
        assertTrue(mine.isFinishing());
        assertNull(shadowOf(mine).getNextStartedActivity());
    }
}
