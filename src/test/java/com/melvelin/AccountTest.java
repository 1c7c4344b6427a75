package com.melvelin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.navigation.NavigationView;
import com.melvelin.activity.Activity_HorizontalLogin;
import com.melvelin.activity.Activity_VerticalHomeOrder2D;
import com.melvelin.activity.Activity_VerticalOrderDetail;
import com.melvelin.activity.Activity_VerticalUserBill;
import com.melvelin.activity.Activity_VerticalUserInfo;
import com.melvelin.activity.Activity_VerticalUserInfoForce;
import com.melvelin.callcar.R;
import com.melvelin.callcar.wxapi.Activity_Wxpay;
import com.melvelin.callcar.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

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

/** Profile, promotion reward, WeChat pay (stays unpaid), bills, change password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        prefs().edit().putString("SP_check_privacy", "YES").commit();
        StubBackend.pointAppAtStub();
    }

    // ------------------------------------------------------------------ helpers (shared with DrawerScreensTest)

    /** Logs a seed driver in and opens the home screen the login hands on to. */
    static Activity home(String licence, String phone, String password) {
        Intent next = LoginTest.loginAndFollow(licence, phone, password);
        assertEquals(Activity_VerticalHomeOrder2D.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Activity_VerticalHomeOrder2D.class, next).setup().get();
    }

    /** Taps an entry of the home screen's drawer. */
    static void drawer(Activity home, int itemId) {
        ((NavigationView) home.findViewById(R.id.navigation)).getMenu().performIdentifierAction(itemId, 0);
    }

    /** Builds the screen that {@code from} started last, checking that it is {@code type}. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Waits for a dialog other than {@code before} to show and returns it. */
    static Dialog nextDialog(Dialog before) {
        StubBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Picks an item of a list dialog (androidx AlertDialog.setItems). */
    static void pick(Dialog dialog, int position) {
        ListView list = ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Presses a button of a confirm dialog (DialogHelper.Confirm). */
    static void press(Dialog dialog, DialogAction which) {
        ((MaterialDialog) dialog).getActionButton(which).performClick();
    }

    static String content(Dialog dialog) {
        return ((MaterialDialog) dialog).getContentView().getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the next custom toast (ToastView) and returns its text. */
    static String nextCustomToast() {
        ShadowToast.reset();
        return customToast();
    }

    /** Waits for a custom toast (ToastView) shown since the last reset and returns its text. */
    static String customToast() {
        StubBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
        return LoginTest.latestCustomToast();
    }

    static JSONObject storedUser() {
        return JSONObject.parseObject(prefs().getString("SP_user", ""));
    }

    /** Makes the stored login copy of the driver stale, so that a screen's server read shows. */
    static void staleStoredName() {
        JSONObject user = storedUser();
        user.put("user_realname", "stale");
        prefs().edit().putString("SP_user", user.toJSONString()).commit();
    }

    // ------------------------------------------------------------------ jobs

    /** Drawer → profile: shows the server copy, saves an edit that the next read returns; then restores it. */
    @Test
    public void profileFromTheDrawerShowsTheServerCopyAndSavesAnEdit() {
        Activity home = home("TX1001", "13800000001", "pass1001");
        staleStoredName();
        drawer(home, R.id.navItem4);
        Activity info = follow(home, Activity_VerticalUserInfo.class);
        EditText name = info.findViewById(R.id.et_user_realname);
        StubBackend.waitFor(() -> "张伟".equals(name.getText().toString()));
        assertEquals("TX1001", text(info, R.id.et_user_taxilicense));
        assertEquals("pass1001", text(info, R.id.et_user_password));
        assertTrue(info.findViewById(R.id.et_user_carlicense).isEnabled()); // status_maneuver 1
        assertEquals(View.VISIBLE, info.findViewById(R.id.ll_wxpay_2).getVisibility());

        name.setText("张伟伟");
        info.findViewById(R.id.bt_submit).performClick();
        assertEquals("修改成功", nextCustomToast());
        assertEquals("张伟伟", storedUser().getString("user_realname"));

        staleStoredName();
        drawer(home, R.id.navItem4);
        Activity again = follow(home, Activity_VerticalUserInfo.class);
        EditText name2 = again.findViewById(R.id.et_user_realname);
        StubBackend.waitFor(() -> "张伟伟".equals(name2.getText().toString()));

        name2.setText("张伟");
        again.findViewById(R.id.bt_submit).performClick();
        assertEquals("修改成功", nextCustomToast());
        again.findViewById(R.id.ll_back).performClick();
        assertTrue(again.isFinishing());
    }

    /** The lapsed driver's forced profile (login gate): plate locked, edit saved on the server; then restored. */
    @Test
    public void forcedProfileOfTheLapsedDriverSavesAnEdit() {
        Intent gate = LoginTest.loginAndFollow("TX1002", "13800000002", "pass1002");
        Activity info = Robolectric.buildActivity(Activity_VerticalUserInfoForce.class, gate).setup().get();
        assertFalse(info.findViewById(R.id.et_user_carlicense).isEnabled()); // status_maneuver 0
        assertEquals("李强", text(info, R.id.et_user_realname));
        ((EditText) info.findViewById(R.id.et_user_realname)).setText("李强强");
        info.findViewById(R.id.bt_submit).performClick();
        assertEquals("修改成功", nextCustomToast());

        assertEquals("李强", storedUser().getString("user_realname")); // the forced screen keeps the login copy
        staleStoredName();
        Activity again = Robolectric.buildActivity(Activity_VerticalUserInfoForce.class, gate).setup().get();
        EditText name = again.findViewById(R.id.et_user_realname);
        StubBackend.waitFor(() -> "李强强".equals(name.getText().toString()));
        name.setText("李强");
        again.findViewById(R.id.bt_submit).performClick();
        assertEquals("修改成功", nextCustomToast());
    }

    /** Tap the promotion count → the server's offer → confirm → redeemed, count reloaded. */
    @Test
    public void promotionRewardIsRedeemedAfterConfirming() {
        Activity home = home("TX1001", "13800000001", "pass1001");
        drawer(home, R.id.navItem4);
        Activity info = follow(home, Activity_VerticalUserInfo.class);
        EditText count = info.findViewById(R.id.et_num_promote);
        assertEquals("2（点此兑换）", count.getText().toString());
        String expiry = text(info, R.id.tv_wxpay_content1);

        info.findViewById(R.id.ll_num_promote).performClick();
        Dialog offer = nextDialog(null);
        assertTrue(content(offer).startsWith("您已推广2人"));
        press(offer, DialogAction.POSITIVE);
        assertEquals("兑换成功 使用期延长2天", nextCustomToast());
        StubBackend.waitFor(() -> "0（点此兑换）".equals(count.getText().toString()));
        assertFalse(expiry.equals(text(info, R.id.tv_wxpay_content1)));
    }

    /**
     * The lapsed driver pays on this phone: chooser → pre-check confirm → Activity_Wxpay gets an unpaid
     * pay order from the stand-in and hands the PayReq to the WeChat SDK (no WeChat here), WeChat's answer
     * (cancelled) shows in WXPayEntryActivity, and the expiry gate still holds at the next login.
     */
    @Test
    public void wechatPayOnThisPhoneLeavesTheSubscriptionUnpaid() {
        Intent gate = LoginTest.loginAndFollow("TX1002", "13800000002", "pass1002");
        Activity info = Robolectric.buildActivity(Activity_VerticalUserInfoForce.class, gate).setup().get();
        assertEquals("月卡", text(info, R.id.tv_wxpay_title2));
        info.findViewById(R.id.ll_wxpay_2).performClick();
        Dialog chooser = nextDialog(null);
        pick(chooser, 0);
        Dialog check = nextDialog(chooser);
        assertTrue(content(check).startsWith("账号到期时间"));
        press(check, DialogAction.POSITIVE);
        assertTrue(info.isFinishing());

        Intent pay = shadowOf(info).getNextStartedActivity();
        assertEquals(Activity_Wxpay.class.getName(), pay.getComponent().getClassName());
        assertEquals(prefs().getString("SP_choose_base_url", "") + "wxpay/wxpayOrderPayStartType1.do", pay.getStringExtra("url"));
        assertEquals(storedUser().getString("id"), pay.getStringExtra("user_id"));
        Activity wxpay = Robolectric.buildActivity(Activity_Wxpay.class, pay).setup().get();
        StubBackend.waitFor(wxpay::isFinishing);
        assertNull(shadowOf(wxpay).getNextStartedActivity());

        Activity result = Robolectric.buildActivity(WXPayEntryActivity.class, wechatAnswer(-2)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(text(result, R.id.tv_result).startsWith("取消交易"));

        assertEquals(Activity_VerticalUserInfoForce.class.getName(),
                LoginTest.loginAndFollow("TX1002", "13800000002", "pass1002").getComponent().getClassName());
    }

    /** The intent WeChat sends back to the app's WXPayEntryActivity after a pay request (test-only). */
    private static Intent wechatAnswer(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = "wx-test";
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp";
        int sdkVersion = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WXPayEntryActivity.class);
        intent.putExtras(extras);
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        intent.putExtra("_mmessage_content", content);
        intent.putExtra("_mmessage_sdkVersion", sdkVersion);
        intent.putExtra("_mmessage_appPackage", "com.tencent.mm");
        intent.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, sdkVersion, "com.tencent.mm"));
        return intent;
    }

    /** Pay by QR on another phone: chooser → pre-check → the QR image of an unpaid order; the gate still holds. */
    @Test
    public void qrCodePayShowsTheCodeAndLeavesTheSubscriptionUnpaid() {
        Intent gate = LoginTest.loginAndFollow("TX1002", "13800000002", "pass1002");
        Activity info = Robolectric.buildActivity(Activity_VerticalUserInfoForce.class, gate).setup().get();
        info.findViewById(R.id.ll_wxpay_4).performClick();
        Dialog chooser = nextDialog(null);
        pick(chooser, 1);
        Dialog check = nextDialog(chooser);
        press(check, DialogAction.POSITIVE);
        Dialog qr = nextDialog(check);
        assertEquals("支付成功后请重启应用", ((MaterialDialog) qr).getTitleView().getText().toString());
        ImageView image = qr.findViewById(R.id.iv_wxpay_qrcode);
        StubBackend.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 1);
        assertFalse(info.isFinishing());

        assertEquals(Activity_VerticalUserInfoForce.class.getName(),
                LoginTest.loginAndFollow("TX1002", "13800000002", "pass1002").getComponent().getClassName());
    }

    /** Profile → bills → an order's bill → its detail. */
    @Test
    public void billsListTheDriversBillsAndOpenAnOrdersDetail() {
        Activity home = home("TX1001", "13800000001", "pass1001");
        drawer(home, R.id.navItem4);
        Activity info = follow(home, Activity_VerticalUserInfo.class);
        info.findViewById(R.id.ll_wxpay_5).performClick();
        Activity bills = follow(info, Activity_VerticalUserBill.class);
        ListView list = bills.findViewById(R.id.listview);
        StubBackend.waitFor(() -> list.getAdapter().getCount() >= 3);
        int orderRow = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("接单".equals(((TextView) row.findViewById(R.id.tv_bill_type)).getText().toString())) {
                orderRow = i;
            }
        }
        View row = list.getAdapter().getView(orderRow, null, list);
        assertTrue(((TextView) row.findViewById(R.id.tv_remark)).getText().toString().contains("解放路与新华路交口"));
        row.findViewById(R.id.ll_content).performClick();
        pick(nextDialog(null), 0);
        Intent detail = shadowOf(bills).getNextStartedActivity();
        assertEquals(Activity_VerticalOrderDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(2000000000000000001L, detail.getLongExtra("order_id", 0));
        Activity order = Robolectric.buildActivity(Activity_VerticalOrderDetail.class, detail).setup().get();
        StubBackend.waitFor(() -> text(order, R.id.tv_location).contains("解放路与新华路交口"));
    }

    /** Home menu → change password → back to login; the new password logs in; then it is changed back. */
    @Test
    public void changedPasswordSendsToLoginAndLogsInNext() throws Exception {
        Activity home = home("调度管理01", "13800000005", "pass1005");
        changePassword(home, "pass1005", "pass1005new");
        assertEquals("修改成功 请重新登陆", customToast());
        assertTrue(home.isFinishing());
        assertEquals(Activity_HorizontalLogin.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().contains("SP_user"));

        setUp(); // all settings were cleared: the start's settings again
        Activity again = home("调度管理01", "13800000005", "pass1005new");
        changePassword(again, "pass1005new", "pass1005");
        assertEquals("修改成功 请重新登陆", customToast());
    }

    // ------------------------------------------------------------------ rules and error paths

    /** The password change's checks: a wrong old password and an empty new one stop before any request; 取消 only says so. */
    @Test
    public void changePasswordChecksTheOldAndTheNewPasswordFirst() {
        Activity home = home("TX1001", "13800000001", "pass1001");
        changePassword(home, "pass1002", "whatever");
        assertEquals("原密码不正确", ShadowToast.getTextOfLatestToast());
        changePassword(home, "pass1001", "");
        assertEquals("请输入新密码", ShadowToast.getTextOfLatestToast());

        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(home).clickMenuItem(R.id.action_changepwd);
        ((androidx.appcompat.app.AlertDialog) nextDialog(before)).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("取消", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        assertTrue(prefs().contains("SP_user"));
    }

    /** An edit the server refuses (phone not 11 digits) is toasted and not written into the stored login copy. */
    @Test
    public void profileEditRefusedByTheServerIsNotStored() {
        Activity home = home("TX1001", "13800000001", "pass1001");
        drawer(home, R.id.navItem4);
        Activity info = follow(home, Activity_VerticalUserInfo.class);
        ((EditText) info.findViewById(R.id.et_user_tel_car)).setText("1380000");
        info.findViewById(R.id.bt_submit).performClick();
        assertEquals("手机号应为11位", nextCustomToast());
        assertEquals("13800000001", storedUser().getString("user_tel_car"));
    }

    /** The promotion reward on the forced profile: nothing to redeem → the server's refusal is toasted, the count stays. */
    @Test
    public void rewardWithNothingToRedeemToastsTheRefusal() {
        Intent gate = LoginTest.loginAndFollow("TX1002", "13800000002", "pass1002");
        Activity info = Robolectric.buildActivity(Activity_VerticalUserInfoForce.class, gate).setup().get();
        assertEquals("0（点此兑换）", text(info, R.id.et_num_promote));
        info.findViewById(R.id.ll_num_promote).performClick();
        Dialog offer = nextDialog(null);
        assertTrue(content(offer).startsWith("您已推广0人"));
        press(offer, DialogAction.POSITIVE);
        assertEquals("暂无可兑换的推广奖励", nextCustomToast());
        assertEquals("0（点此兑换）", text(info, R.id.et_num_promote));
    }

    static Dialog changePassword(Activity home, String old, String fresh) {
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(home).clickMenuItem(R.id.action_changepwd);
        Dialog dialog = nextDialog(before);
        ((EditText) dialog.findViewById(R.id.et_password_old)).setText(old);
        ((EditText) dialog.findViewById(R.id.et_password_new)).setText(fresh);
        ShadowToast.reset(); // the server's answer may be toasted in the idle below
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return dialog;
    }
}
