/*
 * Tests the login screen against the StubBackend server and supplies the login helpers that other
 * tests reuse. login fills the form and clicks the button. loginAndFollow also waits for the next
 * screen and confirms the institution notice when it shows. setUp marks the privacy prompt as
 * accepted and points the app at the stub before each test. Assertions read the app's shared
 * prefs, toasts and the activities Robolectric records as started.
 */
package com.melvelin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.melvelin.activity.Activity_HorizontalLogin;
import com.melvelin.activity.Activity_VerticalCertificateForce;
import com.melvelin.activity.Activity_VerticalHomeOrder2D;
import com.melvelin.activity.Activity_VerticalMyDespire;
import com.melvelin.activity.Activity_VerticalUserInfoForce;
import com.melvelin.callcar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.melvelin.StartTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in with licence, phone and password against the backend stand-in; splash re-login and routing. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Runs before each test, so the privacy flag and the stub's address are in prefs before any
     * login screen is built.
     */
    @Before
    public void setUp() throws Exception {
        prefs().edit().putString("SP_check_privacy", "YES").commit();
        StubBackend.pointAppAtStub();
    }

    /** Fills the login form as a driver would, presses the button, and returns the login screen. */
    static Activity login(String licence, String phone, String password, boolean agree) {
        // setup() runs create, start and resume, so the form views exist before they are filled.
        Activity login = Robolectric.buildActivity(Activity_HorizontalLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.et_taxilicense)).setText(licence);
        ((EditText) login.findViewById(R.id.et_username)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.cb_agree)).setChecked(agree);
        // The answer from the stub arrives asynchronously, which is why loginAndFollow and the
        // tests poll with StubBackend.waitFor.
        login.findViewById(R.id.bt_login).performClick();
        return login;
    }

    /** Logs in and waits for the screen that the login hands on to, confirming the institution notice. */
    static Intent loginAndFollow(String licence, String phone, String password) {
        Activity login = login(licence, phone, password, true);
        // Waits for whichever comes first: a showing dialog, or a started activity when no dialog
        // is shown.
        StubBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                || shadowOf(login).peekNextStartedActivity() != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        // Only a dialog containing tv_institution counts as the notice; any other showing dialog
        // is left alone.
        if (notice != null && notice.isShowing() && notice.findViewById(R.id.tv_institution) != null) {
            notice.findViewById(R.id.tv_confirm).performClick();
        }
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        StubBackend.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The login screen finishes itself once it hands on to the next screen.
        assertTrue(login.isFinishing());
        return shadowOf(login).getNextStartedActivity();
    }

    /**
     * Reads toasts built from the app's own layout, whose text sits in the toast_text view.
     */
    static String latestCustomToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    @Test
    public void inputChecksStopTheLoginBeforeAnyRequest() {
        // The checks run in the order agreement, licence, phone, password. Each call fails exactly
        // one of them, so each toast names that check. A phone of " " shows that a blank value is
        // refused like an empty one.
        login("TX1001", "13800000001", "pass1001", false);
        assertEquals("请阅读并同意许可协议", ShadowToast.getTextOfLatestToast());
        login("", "13800000001", "pass1001", true);
        assertEquals("请输入营运证号", ShadowToast.getTextOfLatestToast());
        login("TX1001", " ", "pass1001", true);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        Activity last = login("TX1001", "13800000001", "", true);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // No screen was started and no driver was stored, so none of the checks let a request
        // through.
        assertNull(shadowOf(last).getNextStartedActivity());
        assertFalse(prefs().contains("SP_user"));
    }

    @Test
    public void wrongPasswordIsRefusedAndClearsTheStoredLogin() {
        // The stub refuses the wrong password. The reply shows in the custom toast, the screen
        // stays open, and neither the base URL nor the phone is stored.
        Activity login = login("TX1001", "13800000001", "wrong", true);
        StubBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse(latestCustomToast().isEmpty());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertFalse(prefs().contains("SP_choose_base_url"));
        assertFalse(prefs().contains("SP_user_tel_car"));
    }

    @Test
    public void goodLoginStoresTheDriverAndOpensHome() {
        // A good login opens Home and stores the driver JSON, the chosen base URL and the phone.
        Intent next = loginAndFollow("TX1001", "13800000001", "pass1001");
        assertEquals(Activity_VerticalHomeOrder2D.class.getName(), next.getComponent().getClassName());
        JSONObject user = JSONObject.parseObject(prefs().getString("SP_user", ""));
        // The same id as LiveService.ME.
        assertEquals("1000000000000000001", user.getString("id"));
        assertEquals(StubBackend.baseUrlOrNull(), prefs().getString("SP_choose_base_url", ""));
        assertEquals("13800000001", prefs().getString("SP_user_tel_car", ""));
    }

    @Test
    public void loginGatesSendLapsedCertificateAndViolationDriversToTheirScreens() {
        // Seed drivers 3, 2 and 4 are routed to the screens named here instead of Home. Each
        // loginAndFollow builds its own login screen.
        assertEquals(Activity_VerticalCertificateForce.class.getName(),
                loginAndFollow("TX1003", "13800000003", "pass1003").getComponent().getClassName());
        assertEquals(Activity_VerticalUserInfoForce.class.getName(),
                loginAndFollow("TX1002", "13800000002", "pass1002").getComponent().getClassName());
        assertEquals(Activity_VerticalMyDespire.class.getName(),
                loginAndFollow("TX1004", "13800000004", "pass1004").getComponent().getClassName());
    }

    @Test
    public void splashLogsTheStoredDriverInAgainAndOpensHome() {
        // The first login stores SP_user. user_carlicense is then overwritten, so the test can see
        // the splash re-login restore the server's value.
        loginAndFollow("TX1001", "13800000001", "pass1001");
        JSONObject stored = JSONObject.parseObject(prefs().getString("SP_user", ""));
        String carLicense = stored.getString("user_carlicense");
        stored.put("user_carlicense", "stale");
        prefs().edit().putString("SP_user", stored.toJSONString()).commit();

        // launchSplash in StartTest runs the splash and returns the intent it starts.
        Intent next = StartTest.launchSplash();
        assertEquals(Activity_VerticalHomeOrder2D.class.getName(), next.getComponent().getClassName());
        // The stored driver was refreshed from the server's reply.
        assertEquals(carLicense, JSONObject.parseObject(prefs().getString("SP_user", "")).getString("user_carlicense"));
    }
}
