/*
 * Covers three flows that end in dialogs or downloads: the institution notice with its list, the
 * APK update with its FileProvider install intent, and the voice cache zip. control posts
 * multipart forms to the stub's control endpoint, changing what the server announces (config keys)
 * or serves (apk). The @After method blanks these again, so later tests see no update or cache.
 * Dialog flows are followed through ShadowDialog. waitForConfirm polls for a MaterialDialog with a
 * given title, and confirmAndDownload clicks it and waits for the progress dialog to close.
 * skipNoticeThisWeek stores a fresh confirmation time, so the institution notice does not come
 * before the dialog under test.
 */
package com.melvelin;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.melvelin.activity.Activity_HorizontalLogin;
import com.melvelin.activity.Activity_HorizontalSplash;
import com.melvelin.activity.Activity_VerticalConfig;
import com.melvelin.activity.Activity_VerticalHomeOrder2D;
import com.melvelin.activity.Activity_VerticalInstitution;
import com.melvelin.callcar.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Random;

import static com.melvelin.StartTest.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The institution-filing notice and list; the APK update; the voice cache download. */
@RunWith(RobolectricTestRunner.class)
public class NoticeUpdateCacheTest {

    /**
     * The content URI the app's FileProvider gives update.apk in filesDir; every install intent
     * must carry exactly this.
     */
    private static final String INSTALL_URI = "content://com.melvelin.callcar.fileprovider/files/update.apk";

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static cache; each Robolectric test has a files dir of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Without clearing, a later test would resolve URIs against the files dir cached by an
        // earlier test.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        prefs().edit().putString("SP_check_privacy", "YES").commit();
        // Every test starts from the accepted privacy flag and the stub's address.
        StubBackend.pointAppAtStub();
    }

    @After
    public void restoreStandIn() throws Exception {
        // Empty values blank the config keys. Posting apk with no file part undoes the package a
        // test uploaded.
        control("config", null, "APK_UPDATE_VERCODE", "", "APK_UPDATE_INFO", "", "TRUE_CACHE_IS_OPEN", "",
                "TRUE_CACHE_SET_TIME", "", "TRUE_CACHE_ZIP_URL", "");
        control("apk", null);
    }

    /** A form post (multipart) to the backend stand-in's /control/<what>, with an optional package file. */
    static void control(String what, byte[] file, String... fields) throws Exception {
        // nanoTime makes a boundary that is unlikely to occur inside the random package bytes.
        String boundary = "----acct1" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // fields are name/value pairs, and the i + 1 < length test drops a trailing name with no
        // value. For example, ("A","1","B") writes only part A.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The file part is always named file, with filename callcar.apk, whatever the endpoint.
        if (file != null) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"callcar.apk\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(file);
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing boundary ends with -- as multipart requires.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(StubBackend.baseUrl() + "control/" + what).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toByteArray());
        }
        // Any status other than 200 fails the test at once. The body stream is closed so the
        // connection is released.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /**
     * Raw bytes the stub serves at path, used as the expected content in comparisons.
     */
    static byte[] download(String path) throws Exception {
        try (InputStream in = new URL(StubBackend.baseUrl() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    private static byte[] newPackage() {
        // 96 KiB of seeded random bytes. The fixed seed gives identical bytes on each call, so
        // what the app saved can be compared with what was uploaded.
        byte[] apk = new byte[96 * 1024];
        new Random(220).nextBytes(apk);
        return apk;
    }

    private static Dialog showingDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // ShadowDialog keeps the latest dialog even after it is dismissed, so only a showing one
        // is returned; otherwise null.
        return d != null && d.isShowing() ? d : null;
    }

    private static MaterialDialog waitForConfirm(String title) {
        // The title must match exactly, so a showing dialog with another title, such as the
        // institution notice, is not taken.
        StubBackend.waitFor(() -> showingDialog() instanceof MaterialDialog
                && title.equals(((MaterialDialog) showingDialog()).getTitleView().getText().toString()));
        return (MaterialDialog) showingDialog();
    }

    private static void skipNoticeThisWeek() {
        prefs().edit().putString("SP_check_institution_time", String.valueOf(System.currentTimeMillis() / 1000)).commit();
    }

    /** Presses the confirm's positive button and follows the progress dialog until the download ends. */
    private static ProgressDialog confirmAndDownload(MaterialDialog confirm) {
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // Clicking the positive action shows the download's ProgressDialog at once, so it is
        // already the latest dialog.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The progress dialog closes when the download ends, whether it succeeded or failed;
        // callers then check progress or the retry dialog.
        StubBackend.waitFor(() -> !progress.isShowing());
        return progress;
    }

    private static void assertInstallIntent(Intent install, byte[] apk) throws Exception {
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(INSTALL_URI, install.getData().toString());
        // The read grant is tested as a bit in the flags, so other flags may be set too.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The saved file must equal the uploaded bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "update.apk").toPath()));
        // The installer reaches that file through the app's FileProvider.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(install.getData(), null, null, null, null)) {
            // The provider's query returns one row, and its DISPLAY_NAME and SIZE must match
            // update.apk.
            assertTrue(c.moveToFirst());
            assertEquals("update.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /**
     * Logs in seed driver 1 and builds Home from the intent the login handed on.
     */
    private static Activity home() {
        Intent next = LoginTest.loginAndFollow("TX1001", "13800000001", "pass1001");
        return Robolectric.buildActivity(Activity_VerticalHomeOrder2D.class, next).setup().get();
    }

    @Test
    public void institutionNoticeLinksToTheListAndConfirmGoesOnToHome() {
        // The notice time is not pre-set here, so the institution notice appears after the login.
        Activity login = LoginTest.login("TX1001", "13800000001", "pass1001", true);
        StubBackend.waitFor(() -> showingDialog() != null);
        Dialog notice = showingDialog();
        // The link starts the list from the login screen while the notice stays open.
        notice.findViewById(R.id.tv_institution).performClick();
        Intent listIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(Activity_VerticalInstitution.class.getName(), listIntent.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(Activity_VerticalInstitution.class, listIntent).setup().get();
        ListView rows = list.findViewById(R.id.listview);
        // The list loads from the server asynchronously; three rows are expected.
        StubBackend.waitFor(() -> rows.getAdapter().getCount() == 3);
        // A null convertView makes the adapter bind a fresh view for the first row.
        android.view.View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("服务规范", ((TextView) first.findViewById(R.id.adapter_institution_title)).getText().toString());
        assertEquals("接单后请在5分钟内联系乘客，不得拒载、绕路。",
                ((TextView) first.findViewById(R.id.adapter_institution_content)).getText().toString());
        list.findViewById(R.id.ll_back).performClick();
        assertTrue(list.isFinishing());

        // In seconds, the unit SP_check_institution_time is stored in.
        long before = System.currentTimeMillis() / 1000;
        // Confirm closes the notice, records the time, and lets the login go on to Home.
        notice.findViewById(R.id.tv_confirm).performClick();
        assertFalse(notice.isShowing());
        assertTrue(Long.parseLong(prefs().getString("SP_check_institution_time", "0")) >= before);
        StubBackend.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(Activity_VerticalHomeOrder2D.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancellingTheNoticeClearsTheLoginAndClosesLoginOrSplash() throws Exception {
        Activity login = LoginTest.login("TX1001", "13800000001", "pass1001", true);
        StubBackend.waitFor(() -> showingDialog() != null);
        // Cancel finishes the login without handing on, and removes both the stored driver and the
        // confirmation time.
        showingDialog().findViewById(R.id.tv_cancel).performClick();
        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs().contains("SP_user"));
        assertFalse(prefs().contains("SP_check_institution_time"));

        // Splash: a stored driver whose last confirmation is more than a week old is asked again.
        setUp();
        LoginTest.loginAndFollow("TX1001", "13800000001", "pass1001");
        // 8 × 86400 = 691200 s before now, more than a week, so the splash asks again.
        long eightDaysAgo = System.currentTimeMillis() / 1000 - 8 * 86400;
        prefs().edit().putString("SP_check_institution_time", String.valueOf(eightDaysAgo)).commit();
        Activity splash = Robolectric.buildActivity(Activity_HorizontalSplash.class).setup().get();
        StubBackend.waitFor(() -> {
            // The splash works through delayed main-looper posts. Each poll advances Robolectric's
            // looper clock by 50 ms so those posts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return showingDialog() != null && showingDialog().findViewById(R.id.tv_institution) != null;
        });
        // Cancelling from the splash finishes it with no next screen and clears the stored driver.
        showingDialog().findViewById(R.id.tv_cancel).performClick();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(prefs().contains("SP_user"));
    }

    @Test
    public void splashAsksAgainAfterAWeekAndGoesHomeWhenConfirmed() {
        LoginTest.loginAndFollow("TX1001", "13800000001", "pass1001");
        long eightDaysAgo = System.currentTimeMillis() / 1000 - 8 * 86400;
        prefs().edit().putString("SP_check_institution_time", String.valueOf(eightDaysAgo)).commit();
        Activity splash = Robolectric.buildActivity(Activity_HorizontalSplash.class).setup().get();
        StubBackend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return showingDialog() != null && showingDialog().findViewById(R.id.tv_institution) != null;
        });
        showingDialog().findViewById(R.id.tv_confirm).performClick();
        // Confirm stores the current time, which is later than the eight-day-old value.
        assertTrue(Long.parseLong(prefs().getString("SP_check_institution_time", "0")) > eightDaysAgo);
        // The splash finishes on a later looper post, so the clock keeps advancing while polling.
        StubBackend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return splash.isFinishing();
        });
        assertEquals(Activity_VerticalHomeOrder2D.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateAnnouncedAtLoginIsDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = newPackage();
        // The stub now serves this package and announces its version and info text. The notice is
        // skipped, so the first dialog is the update.
        control("apk", apk);
        control("config", null, "APK_UPDATE_VERCODE", "220", "APK_UPDATE_INFO", "发现新版本 v220");
        skipNoticeThisWeek();

        Activity login = LoginTest.login("TX1001", "13800000001", "pass1001", true);
        MaterialDialog update = waitForConfirm("APK更新");
        assertEquals("发现新版本 v220", update.getContentView().getText().toString());
        ProgressDialog progress = confirmAndDownload(update);
        // Progress 100 means the whole package arrived.
        assertEquals(100, progress.getProgress());

        assertInstallIntent(shadowOf(login).getNextStartedActivity(), apk);
        // Handing the package to the installer leaves the login screen open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void failedDownloadOffersARetryThatSucceedsOnceThePackageIsThere() throws Exception {
        // An update is announced but no package is uploaded, so the first download fails.
        control("config", null, "APK_UPDATE_VERCODE", "220", "APK_UPDATE_INFO", "发现新版本 v220");
        skipNoticeThisWeek();

        Activity login = LoginTest.login("TX1001", "13800000001", "pass1001", true);
        confirmAndDownload(waitForConfirm("APK更新"));
        // The retry dialog's title comes from the app's apk_update_errtitle string.
        MaterialDialog retry = waitForConfirm(login.getString(R.string.apk_update_errtitle));
        assertNull(shadowOf(login).getNextStartedActivity());

        byte[] apk = newPackage();
        // The package is uploaded before the retry, so the second download succeeds.
        control("apk", apk);
        retry.getActionButton(DialogAction.POSITIVE).performClick();
        // No progress wait here; the install intent itself shows that the retry's download
        // finished.
        StubBackend.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertInstallIntent(shadowOf(login).getNextStartedActivity(), apk);
    }

    @Test
    public void anUpdateFoundBySplashStopsItsLoginTimeout() throws Exception {
        LoginTest.loginAndFollow("TX1001", "13800000001", "pass1001");
        control("config", null, "APK_UPDATE_VERCODE", "220", "APK_UPDATE_INFO", "发现新版本 v220");
        Activity splash = Robolectric.buildActivity(Activity_HorizontalSplash.class).setup().get();
        StubBackend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return showingDialog() instanceof MaterialDialog;
        });
        assertEquals("APK更新", ((MaterialDialog) showingDialog()).getTitleView().getText().toString());
        // Ten seconds of looper time pass with the update dialog showing. The splash neither
        // finishes nor starts a screen, so its timeout did not fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void manualCheckInSettingsDownloadsWithoutAVersionCheck() throws Exception {
        byte[] apk = newPackage();
        control("apk", apk);
        Activity home = home();
        ((NavigationView) home.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.navItem5, 0);
        Intent configIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(Activity_VerticalConfig.class.getName(), configIntent.getComponent().getClassName());
        Activity config = Robolectric.buildActivity(Activity_VerticalConfig.class, configIntent).setup().get();

        // No APK_UPDATE_VERCODE is set in this test, yet the check offers the download.
        config.findViewById(R.id.ll_banbenhao).performClick();
        ProgressDialog progress = confirmAndDownload(waitForConfirm("检查更新"));
        assertEquals(100, progress.getProgress());
        assertInstallIntent(shadowOf(config).getNextStartedActivity(), apk);
    }

    @Test
    public void newVoiceCacheIsDownloadedAndUnpackedAfterLogin() throws Exception {
        // With the cache switched on, the login asks for a data update before handing on.
        control("config", null, "TRUE_CACHE_IS_OPEN", "1");
        skipNoticeThisWeek();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // A .wav file and a non-.wav file are placed beforehand. After unpacking, the .wav is gone
        // and the other file remains.
        File stale = new File(files, "stale.wav");
        File other = new File(files, "keep.txt");
        Files.write(stale.toPath(), new byte[]{1, 2, 3});
        Files.write(other.toPath(), new byte[]{4});

        Activity login = LoginTest.login("TX1001", "13800000001", "pass1001", true);
        MaterialDialog ask = waitForConfirm("数据更新");
        assertEquals("请您进行数据更新操作", ask.getContentView().getText().toString());
        confirmAndDownload(ask);
        StubBackend.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(Activity_VerticalHomeOrder2D.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The stored cache date equals the server's TRUE_CACHE_SET_TIME. The "-" default makes a
        // missing server key fail against any stored value.
        assertEquals(prefs().getString("TRUE_CACHE_SET_TIME", "-"), prefs().getString("SP_cache_download_date", ""));
        // The phone stored by the login survives the cache step.
        assertEquals("13800000001", prefs().getString("SP_user_tel_car", ""));

        // The package's voices land flat in filesDir.
        byte[] voice = download("FILE/FILE_VOICE/2000000000000000001.wav");
        File cached = new File(files, "2000000000000000001.wav");
        // Unpacking may finish after Home starts, so poll until the file matches. An IOException
        // while it is still being written counts as not yet.
        StubBackend.waitFor(() -> {
            try {
                return cached.isFile() && java.util.Arrays.equals(voice, Files.readAllBytes(cached.toPath()));
            } catch (java.io.IOException e) {
                return false;
            }
        });
        assertFalse(stale.exists());
        assertTrue(other.exists());
        // The voices are extracted flat, so no FILE_VOICE folder is left in filesDir.
        assertFalse(new File(files, "FILE_VOICE").exists());

        // The same version is not asked for again.
        Intent next = LoginTest.loginAndFollow("TX1001", "13800000001", "pass1001");
        // loginAndFollow only confirms the notice. A data-update dialog here would leave the login
        // unable to hand on, so reaching Home shows it was not asked again.
        assertEquals(Activity_VerticalHomeOrder2D.class.getName(), next.getComponent().getClassName());

        // A newer package that arrives cut short fails to unpack: it is not counted as downloaded.
        byte[] zip = download("FILE/FILE_VOICE/FILE_VOICE.zip");
        // Half of the real zip's bytes, zip.length / 2, are uploaded as the package. The zip URL
        // below points at that path, so the newer cache download gets a cut-off zip.
        control("apk", java.util.Arrays.copyOf(zip, zip.length / 2));
        // The value newer differs from the stored date, so the next login asks for the data update
        // again.
        control("config", null, "TRUE_CACHE_SET_TIME", "newer", "TRUE_CACHE_ZIP_URL", StubBackend.baseUrl() + "FILE/APK/callcar.apk");
        String downloaded = prefs().getString("SP_cache_download_date", "");
        Activity again = LoginTest.login("TX1001", "13800000001", "pass1001", true);
        confirmAndDownload(waitForConfirm("数据更新"));
        StubBackend.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        // A failed unpack leaves SP_cache_download_date at its previous value.
        assertEquals(downloaded, prefs().getString("SP_cache_download_date", ""));
    }

    @Test
    public void splashSendsADriverWithAnOutdatedCacheBackToLogin() throws Exception {
        // The cache is switched on only after this login, so the stored driver never downloaded
        // it. The splash then sends the driver back to login and clears SP_user.
        LoginTest.loginAndFollow("TX1001", "13800000001", "pass1001");
        control("config", null, "TRUE_CACHE_IS_OPEN", "1");
        Intent next = StartTest.launchSplash();
        assertEquals(Activity_HorizontalLogin.class.getName(), next.getComponent().getClassName());
        assertFalse(prefs().contains("SP_user"));
    }
}
