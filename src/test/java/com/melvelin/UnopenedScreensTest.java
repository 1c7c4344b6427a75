package com.melvelin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.melvelin.activity.Activity_VerticalAlarm;
import com.melvelin.activity.Activity_VerticalHomeOrder2D;
import com.melvelin.activity.TestActivity;
import com.melvelin.callcar.R;
import com.melvelin.callcar.wxapi.Activity_Wxlogin;
import com.melvelin.test.Activity_TestBearing;
import com.melvelin.view.CusDirectionBearingView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import static com.melvelin.BackgroundTest.connect;
import static com.melvelin.BackgroundTest.fix;
import static com.melvelin.BackgroundTest.newOrder;
import static com.melvelin.BackgroundTest.popup;
import static com.melvelin.OrdersTest.text;
import static com.melvelin.StartTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screens of the first commit that nothing in the app opens, declared in the manifest and opened here by
 * their intent, as the host would: the alarm/grab page, the navigation location test, the compass test
 * and WeChat sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnopenedScreensTest {

    @Before
    public void setUp() throws Exception {
        BackgroundTest.prepare();
    }

    @After
    public void tearDown() {
        BackgroundTest.stopService();
    }

    @Test
    public void alarmPageShowsTheNewOrderCountsDownAfterTheVoiceAndGrabsIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<Activity_VerticalHomeOrder2D> home = BackgroundTest.loginToHome();
        BackgroundTest.startServiceFromHome();
        home.pause();
        connect(38.3000, 116.8400);
        JSONObject order = newOrder("报警页测试站", "38.3040", "116.8450");
        StubBackend.waitFor(() -> prefs().getString("SP_order_current", "").contains(order.getString("id"))
                && popup().getVisibility() == View.VISIBLE);

        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Activity_VerticalAlarm> alarm = Robolectric.buildActivity(Activity_VerticalAlarm.class,
                new Intent(app, Activity_VerticalAlarm.class)).setup();
        Activity page = alarm.get();
        assertEquals("报警页测试站", text(page.getWindow().getDecorView(), R.id.tv_passenger_location));
        assertEquals("623.0 米", text(page.getWindow().getDecorView(), R.id.tv_distance_desc));
        assertFalse(page.findViewById(R.id.bt_alarm_seckill).isEnabled());
        assertEquals("1", prefs().getString("SP_is_running_alarm", ""));

        // the voice played (PUSH_TITLE_ALARM_PLAYED): the countdown runs and the grab opens
        StubBackend.waitFor(() -> page.findViewById(R.id.bt_alarm_seckill).isEnabled());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_timeTextView).getVisibility());
        page.findViewById(R.id.bt_alarm_seckill).performClick();
        StubBackend.waitFor(page::isFinishing); // PUSH_TITLE_CURRENT_SECKILL closes the page
        StubBackend.waitFor(() -> !prefs().getString("SP_order_current_my", "").isEmpty()); // written just after the broadcast
        JSONObject mine = JSONObject.parseObject(prefs().getString("SP_order_current_my", ""));
        assertEquals(order.getString("id"), mine.getString("id"));
        assertEquals(BackgroundTest.DRIVER_ID, mine.getString("user_id"));
    }

    @Test
    public void locationTestPageLogsEachFixOfTheNavigationSdk() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(TestActivity.class, new Intent(app, TestActivity.class)).setup();
        assertEquals("TestActivity", prefs().getString("SP_last_running_activity", ""));
        fix(38.3040, 116.8450);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyLogger")) {
            logged |= item.msg.startsWith("定位 ") && item.msg.contains("38.304") && item.msg.contains("116.845");
        }
        assertTrue(logged);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void compassTestPageDrawsTheSameDialOnEveryRedraw() {
        Application app = RuntimeEnvironment.getApplication();
        Activity page = Robolectric.buildActivity(Activity_TestBearing.class, new Intent(app, Activity_TestBearing.class)).setup().get();
        View dial = page.findViewById(R.id.bt_seckill);
        assertTrue(dial instanceof CusDirectionBearingView);
        assertTrue(dial.getWidth() > 0);
        Bitmap first = draw(dial);
        Bitmap second = draw(dial);
        assertFalse(first.sameAs(Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(first.sameAs(second));
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void wechatSignInSendsItsRequestAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, Activity_Wxlogin.class).putExtra("user_id", BackgroundTest.DRIVER_ID);
        Activity page = Robolectric.buildActivity(Activity_Wxlogin.class, intent).create().get();
        assertTrue(page.isFinishing());
        assertNull(shadowOf(page).getNextStartedActivity()); // WeChat is not installed: the request goes nowhere
    }
}
