/*
 * Robolectric tests that drive the app's start: the launcher splash handing on to login, the
 * privacy consent dialog, the two protocol pages, the application's own start-up, and its crash
 * handler. All tests share state through the app's "config" preferences, read via prefs(), which
 * other test classes also import. launchSplash polls with StubBackend.waitFor while advancing the
 * main looper a little at a time. Tests that must skip the consent dialog commit SP_check_privacy
 * = "YES" before building an activity, and the others leave it unset so the dialog appears.
 */
package com.melvelin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.melvelin.activity.Activity_HorizontalLogin;
import com.melvelin.activity.Activity_HorizontalSplash;
import com.melvelin.activity.Activity_VerticalProtocolPrivacy;
import com.melvelin.activity.Activity_VerticalProtocolUse;
import com.melvelin.application.MyApplication;
import com.melvelin.callcar.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Application start, first start from the launcher, privacy dialog, protocol pages, crash handler. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The preferences file the app keeps its SP_ keys in; editing it before building an activity
     * changes what that activity sees on create.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** Runs the launcher activity until it hands on to the next screen, and returns that screen's intent. */
    static Intent launchSplash() {
        // setup() runs create, start and resume, so the splash has already begun its start-up work
        // when polling begins.
        Activity splash = Robolectric.buildActivity(Activity_HorizontalSplash.class).setup().get();
        // the clock runs slower than the 8 s timeout, so the login answer (real HTTP) arrives first
        StubBackend.waitFor(() -> {
            // Each poll moves virtual time only 50 ms, while waitFor sleeps 20 ms of real time
            // between polls, so an 8 s timeout needs 160 polls and at least 3.2 s of real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The splash finishing marks that it has started the next screen.
            return splash.isFinishing();
        });
        // The intent the splash queued with startActivity; it is not launched, so the caller
        // builds that activity itself.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstStartGoesToLoginWhichAsksForPrivacyConsent() {
        // With no saved login, the splash hands on to the login screen and records that consent is
        // still pending.
        Intent next = launchSplash();
        assertEquals(Activity_HorizontalLogin.class.getName(), next.getComponent().getClassName());
        assertEquals("NO", prefs().getString("SP_check_privacy", ""));

        // Passing the splash's intent gives login the same extras it would get on a device.
        Activity login = Robolectric.buildActivity(Activity_HorizontalLogin.class, next).setup().get();
        // Because consent is "NO", login shows the privacy dialog on create.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The privacy link in the dialog starts the privacy page.
        dialog.findViewById(R.id.tv_protocol_privacy).performClick();
        assertEquals(Activity_VerticalProtocolPrivacy.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Confirming closes the dialog, stores "YES" and keeps login open.
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("YES", prefs().getString("SP_check_privacy", ""));
        assertFalse(login.isFinishing());
    }

    @Test
    public void refusingPrivacyClosesTheApp() {
        // Nothing is written to prefs first, so consent is absent and login shows the dialog.
        Activity login = Robolectric.buildActivity(Activity_HorizontalLogin.class).setup().get();
        // Cancelling finishes login, which closes the app on first start.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertTrue(login.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void protocolPagesOpenFromLoginAndGoBack() {
        // commit() writes synchronously, so the login created next reads "YES" and shows no
        // consent dialog.
        prefs().edit().putString("SP_check_privacy", "YES").commit();
        Activity login = Robolectric.buildActivity(Activity_HorizontalLogin.class).setup().get();
        login.findViewById(R.id.tv_show_protocol_use).performClick();
        Intent use = shadowOf(login).getNextStartedActivity();
        assertEquals(Activity_VerticalProtocolUse.class.getName(), use.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(Activity_VerticalProtocolUse.class, use).setup().get();
        // The protocol page stores its simple class name as the last running activity when it is
        // set up.
        assertEquals("Activity_VerticalProtocolUse", prefs().getString("SP_last_running_activity", ""));
        page.findViewById(R.id.ll_back).performClick();
        assertTrue(page.isFinishing());

        login.findViewById(R.id.tv_show_protocol_privacy).performClick();
        // The privacy page is built from the intent login queued for it.
        Activity privacy = Robolectric.buildActivity(Activity_VerticalProtocolPrivacy.class, shadowOf(login).getNextStartedActivity()).setup().get();
        privacy.findViewById(R.id.ll_back).performClick();
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void applicationStartInitialisesMapAndNavigationOnceConsentIsGiven() {
        // Robolectric has already created and started the application before the test body runs.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MyApplication.getApplication());
        assertTrue(ImageLoader.getInstance().isInited());
        // That first start ran without consent, so the map was not initialised and the flag is
        // absent.
        assertFalse(prefs().contains("SP_is_application_init_tencent_map"));

        prefs().edit().putString("SP_check_privacy", "YES").commit();
        // A second onCreate now reads "YES" and performs the map initialisation that waits for
        // consent.
        app.onCreate(); // the next process start
        assertTrue(TencentMapInitializer.getAgreePrivacy());
        assertEquals("YES", prefs().getString("SP_is_application_init_tencent_map", ""));
    }

    @Test
    public void crashHandlerWritesTheCrashAndHandsItOn() {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Installed before the application starts again, so the app's handler finds this one as
        // the previous handler and can pass crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        RuntimeEnvironment.getApplication().onCreate(); // the next process start installs the application's handler
        RuntimeException crash = new RuntimeException("boom in test");
        // Calls the application's handler directly; nothing is thrown on a thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        // The handler must pass the same exception object on after handling it.
        assertSame(crash, handedOn.get());
        // Exactly one log file under filesDir/crash, holding the exception's message.
        File[] logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash").listFiles();
        assertNotNull(logs);
        assertEquals(1, logs.length);
        assertTrue(new String(readAll(logs[0])).contains("boom in test"));
    }

    /**
     * Wraps IOException in AssertionError so callers fail the test without declaring checked
     * exceptions.
     */
    private static byte[] readAll(File f) {
        try {
            return java.nio.file.Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
