/*
 * Drives the drawer and settings screens of a logged-in driver against StubBackend with
 * Robolectric, playing the other apps itself. It writes camera pictures, returns gallery images
 * and performs android-crop's cropping, using real PNGs written through the app's FileProvider
 * paths. Certificate uploads are checked end to end: the stored file is downloaded and compared
 * byte for byte, and the reviewer control sets and restores each driver's certificate state.
 * Location-service restarts are checked by seeding Robolectric's running-service list, then
 * reading one stop and one start. setUp and tearDown both clear FileProvider's static root cache.
 */
package com.melvelin;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvelin.activity.Activity_VerticalCertificate;
import com.melvelin.activity.Activity_VerticalCertificateForce;
import com.melvelin.activity.Activity_VerticalConfig;
import com.melvelin.activity.Activity_VerticalFeedbak;
import com.melvelin.activity.Activity_VerticalPermission;
import com.melvelin.adapter.Adapter_AllCertificate;
import com.melvelin.callcar.R;
import com.melvelin.utils.ztakevideo.Activity_PickPhoto;
import com.melvelin.utils.ztakevideo.Activity_TakePhoto;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.system.amap.AmapGpsAndroid8Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.melvelin.AccountTest.drawer;
import static com.melvelin.AccountTest.follow;
import static com.melvelin.AccountTest.home;
import static com.melvelin.AccountTest.nextCustomToast;
import static com.melvelin.AccountTest.nextDialog;
import static com.melvelin.AccountTest.pick;
import static com.melvelin.AccountTest.press;
import static com.melvelin.AccountTest.text;
import static com.melvelin.StartTest.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Certificates (camera, album, crop, upload), settings and listening distance, feedback, permissions. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    /**
     * The location service's action; Robolectric's recorded start and stop intents are compared
     * with it.
     */
    private static final String LOCATION_SERVICE = "com.system.amap.AmapGpsAndroid8Service";

    @Before
    public void setUp() throws Exception {
        // The privacy flag and the StubBackend settings are stored before any screen is built.
        prefs().edit().putString("SP_check_privacy", "YES").commit();
        StubBackend.pointAppAtStub();
        forgetFileProviderRoots();
    }

    /**
     * FileProvider keeps the roots it resolved (the app's files directory...) in a static cache, while each
     * Robolectric test has a data directory of its own: start and leave every test with an empty cache.
     */
    @After
    public void forgetFileProviderRoots() throws Exception {
        // sCache is private, so reflection opens it; get(null) reads the static field.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        // The clear holds the map's own monitor, so it does not interleave with other code that
        // synchronizes on the same cache.
        synchronized (cache.get(null)) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
    }

    /** The file behind one of the app's FileProvider uris (res/xml/file_paths.xml: files-path "files", cache-path "cache"). */
    private static File fileOf(Uri uri) {
        assertEquals("com.melvelin.callcar.fileprovider", uri.getAuthority());
        String root = uri.getPathSegments().get(0);
        File dir = "files".equals(root) ? app().getFilesDir() : "cache".equals(root) ? app().getCacheDir() : null;
        return new File(dir, uri.getPath().substring(root.length() + 2));
    }

    // ------------------------------------------------------------------ helpers

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stand-in's reviewer decides on a driver's certificates (pass: approved; else refused and discarded). */
    private static void review(String userId, boolean pass) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST with the form body below. The 200 check
        // fails the test if the reviewer call is refused.
        HttpURLConnection c = (HttpURLConnection) new URL(StubBackend.baseUrl() + "control/reviewCertificates").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("user_id=" + userId + "&pass=" + (pass ? "1" : "0")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        // Reading and closing the response ends the exchange.
        c.getInputStream().close();
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Returns the whole body, which is compared byte for byte with the uploaded file.
            return in.readAllBytes();
        }
    }

    /** Lets Robolectric's activity manager report the location service as running. */
    private static void locationServiceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), AmapGpsAndroid8Service.class);
        // The running list holds only the location service, so code that asks ActivityManager
        // finds it running.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        // Earlier starts are cleared and the empty loop drains earlier stops, so the next check
        // sees only those that follow.
        shadowOf(app()).clearStartedServices();
        while (shadowOf(app()).getNextStoppedService() != null) {
            // drop earlier stops
        }
    }

    /** Checks that the location service was stopped and started again since the last check. */
    private static void assertLocationServiceRestarted() {
        // Each call takes one intent off its queue; a missing stop or start gives null, and
        // getAction then fails the test.
        Intent stopped = shadowOf(app()).getNextStoppedService();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(LOCATION_SERVICE, stopped.getAction());
        assertEquals(LOCATION_SERVICE, started.getAction());
        // The start must name the app's package as well as the action.
        assertEquals(app().getPackageName(), started.getPackage());
    }

    /** A camera picture or gallery image: a real PNG written by the test (the other app). */
    private static byte[] picture(int width, int height, Color color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        // A white rectangle of half the size sits in the middle, e.g. 800 x 600 at (400, 300) on a
        // 1600 x 1200 picture, so a crop of the centre is not one plain colour.
        g.fillRect(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Plays android-crop's CropImageActivity: crops the middle square of the source into the output, at most 720 px. */
    private static void crop(Activity photo) throws Exception {
        ShadowActivity.IntentForResult crop = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        Uri source = crop.intent.getData();
        Uri output = Crop.getOutput(crop.intent);
        BufferedImage in = ImageIO.read(fileOf(source));
        // For the 1600 x 1200 camera picture side is 1200 and the square starts at x = 200, y = 0;
        // for the 1024 x 768 gallery image side is 768 and x = 128. out is side unless the
        // intent's max_x extra is smaller, e.g. 720.
        int side = Math.min(in.getWidth(), in.getHeight());
        int out = Math.min(side, crop.intent.getIntExtra("max_x", side));
        BufferedImage square = new BufferedImage(out, out, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = square.createGraphics();
        g.drawImage(in.getSubimage((in.getWidth() - side) / 2, (in.getHeight() - side) / 2, side, side), 0, 0, out, out, null);
        g.dispose();
        // Written to the uri the app asked for; the app then gets RESULT_OK with that uri as
        // EXTRA_OUTPUT.
        ImageIO.write(square, "png", fileOf(output));
        shadowOf(photo).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    /** Taps the slot titled {@code title} of a certificate screen. */
    private static void tapSlot(Activity cert, String title) {
        ListView list = cert.findViewById(R.id.listview);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            // Each row is an array of cells; cell 0 is drawn in ll_content1 and any other in
            // ll_content2.
            JSONArray cells = (JSONArray) list.getAdapter().getItem(row);
            for (int cell = 0; cell < cells.size(); cell++) {
                if (title.equals(cells.getJSONObject(cell).getString("title"))) {
                    // A fresh row view from getView is clicked, so the click listeners the adapter
                    // sets on it are what react.
                    list.getAdapter().getView(row, null, list).findViewById(cell == 0 ? R.id.ll_content1 : R.id.ll_content2).performClick();
                    return;
                }
            }
        }
        // Reached only when no cell in any row has the title.
        throw new AssertionError("no slot " + title);
    }

    /** Slot → 直接拍照 → Activity_TakePhoto → camera (the test writes the picture) → crop → path handed back. */
    private static void takePhoto(Activity cert, String title) throws Exception {
        tapSlot(cert, title);
        // Choice 0 of the chooser dialog opens the camera path; TakePhoto is started with request
        // code 3022.
        pick(nextDialog(null), 0);
        ShadowActivity.IntentForResult take = shadowOf(cert).getNextStartedActivityForResult();
        assertEquals(Activity_TakePhoto.class.getName(), take.intent.getComponent().getClassName());
        assertEquals(3022, take.requestCode);
        Activity photo = Robolectric.buildActivity(Activity_TakePhoto.class, take.intent).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri target = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture goes to the FileProvider file the camera intent names. The camera result
        // carries no data, since the file is the output.
        Files.write(fileOf(target).toPath(), picture(1600, 1200, Color.BLUE));
        shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        crop(photo);
        handBack(cert, take, photo);
    }

    /** Slot → 相册选择 → Activity_PickPhoto → gallery (the test returns an image's uri) → crop → path handed back. */
    private static void pickPhoto(Activity cert, String title, Color color) throws Exception {
        tapSlot(cert, title);
        // Choice 1 opens the album path, request code 3023.
        pick(nextDialog(null), 1);
        ShadowActivity.IntentForResult take = shadowOf(cert).getNextStartedActivityForResult();
        assertEquals(Activity_PickPhoto.class.getName(), take.intent.getComponent().getClassName());
        assertEquals(3023, take.requestCode);
        Activity photo = Robolectric.buildActivity(Activity_PickPhoto.class, take.intent).setup().get();
        ShadowActivity.IntentForResult gallery = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The image sits in a temp file outside the app's directories and is returned as a file
        // uri.
        File image = File.createTempFile("gallery", ".png");
        Files.write(image.toPath(), picture(1024, 768, color));
        shadowOf(photo).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        crop(photo);
        handBack(cert, take, photo);
    }

    private static void handBack(Activity cert, ShadowActivity.IntentForResult take, Activity photo) {
        assertTrue(photo.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        // The photo screen hands back a path in DATA_RETURN_FILEPATH, and the file there must be
        // non-empty.
        String path = shadowOf(photo).getResultIntent().getStringExtra("DATA_RETURN_FILEPATH");
        assertTrue(new File(path).length() > 0);
        // Delivered with the original take intent, so the certificate screen sees the request code
        // it asked with.
        shadowOf(cert).receiveResult(take.intent, Activity.RESULT_OK, shadowOf(photo).getResultIntent());
    }

    /** Robolectric records started activities for the whole app: forget those started so far. */
    private static void forgetStartedActivities(Activity any) {
        // Polls the plain starts first; only when none is left does the or poll the for-result
        // queue, and the loop ends when both are empty.
        while (shadowOf(any).getNextStartedActivity() != null || shadowOf(any).getNextStartedActivityForResult() != null) {
            // drop
        }
    }

    /** The slot of {@code type} in a certificate screen's list. */
    private static JSONObject slot(Activity cert, String type) {
        ListView list = cert.findViewById(R.id.listview);
        // getList gives the adapter's own cells, so the filepath and url read here are those the
        // screen has stored.
        JSONArray rows = ((Adapter_AllCertificate) list.getAdapter()).getList();
        for (int row = 0; row < rows.size(); row++) {
            for (Object cell : rows.getJSONArray(row)) {
                if (type.equals(((JSONObject) cell).getString("type"))) {
                    return (JSONObject) cell;
                }
            }
        }
        // Reached only when no cell has the type.
        throw new AssertionError("no slot " + type);
    }

    /** Fills the three slots the seed config asks for (camera for one, album for two), uploads, and checks the next read. */
    private static void uploadAll(Activity cert, String userId) throws Exception {
        // Camera permission comes first; without it the camera path shows a toast instead, as a
        // later test checks.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        takePhoto(cert, "服务监督卡");
        pickPhoto(cert, "人车合照", Color.RED);
        pickPhoto(cert, "从业资格证", Color.GREEN);
        String picked = slot(cert, "pic_cl").getString("filepath");
        // The picked image is copied under the app's files directory rather than kept at its temp
        // path.
        assertTrue(picked.startsWith(app().getFilesDir().getAbsolutePath()));

        cert.findViewById(R.id.ll_search).performClick();
        // ll_search submits all three slots; the status changes once StubBackend has the files.
        assertEquals("上传成功 等待审核", nextCustomToast());
        StubBackend.waitFor(() -> "等待审核".equals(text(cert, R.id.et_status_check)));
        String url = slot(cert, "pic_cl").getString("url");
        // Upload urls start FILE/CERT/ followed by the user id and _cl_, and the file at that url
        // must equal the local one byte for byte.
        assertTrue(url, url.startsWith("FILE/CERT/" + userId + "_cl_"));
        assertArrayEquals(Files.readAllBytes(new File(picked).toPath()), download(StubBackend.baseUrl() + url));
    }

    // ------------------------------------------------------------------ jobs

    /** Drawer → certificates (after the reviewer refused the old ones): camera, album, crop, upload, next read. */
    @Test
    public void certificatesUploadFromTheDrawer() throws Exception {
        Activity home = home("调度管理01", "13800000005", "pass1005");
        String id = AccountTest.storedUser().getString("id");
        // The reviewer refuses first, so the screen starts with empty slots and the 未上传 status;
        // the finally approves again for the other tests.
        review(id, false);
        try {
            drawer(home, R.id.navItem7);
            Activity cert = follow(home, Activity_VerticalCertificate.class);
            StubBackend.waitFor(() -> "未上传".equals(text(cert, R.id.et_status_check)));
            uploadAll(cert, id);
        } finally {
            review(id, true);
        }
    }

    /** The certificate gate of login (TX1003): forced upload, location service restarted on open and back. */
    @Test
    public void forcedCertificateUploadAtTheLoginGate() throws Exception {
        // TX1003 has no certificates in StubBackend's data, so login leads to the forced upload
        // screen.
        Intent gate = LoginTest.loginAndFollow("TX1003", "13800000003", "pass1003");
        assertEquals(Activity_VerticalCertificateForce.class.getName(), gate.getComponent().getClassName());
        String id = AccountTest.storedUser().getString("id");
        try {
            // Seeded before the screen is built, so the stop and start its creation causes are
            // recorded.
            locationServiceRunning();
            Activity cert = Robolectric.buildActivity(Activity_VerticalCertificateForce.class, gate).setup().get();
            assertLocationServiceRestarted();
            StubBackend.waitFor(() -> "未上传".equals(text(cert, R.id.et_status_check)));
            uploadAll(cert, id);

            // Going back restarts the service once more and finishes the gate.
            cert.findViewById(R.id.ll_back).performClick();
            assertLocationServiceRestarted();
            assertTrue(cert.isFinishing());
        } finally {
            review(id, false); // the seed state: certificates missing
        }
    }

    /** Drawer → settings: each switch shows and stores its setting; the popup switch restarts the location service. */
    @Test
    public void settingsSwitchesStoreTheirSettings() {
        Activity home = home("TX1001", "13800000001", "pass1001");
        drawer(home, R.id.navItem5);
        Activity config = follow(home, Activity_VerticalConfig.class);
        CompoundButton tone = config.findViewById(R.id.switch_is_playtone);
        CompoundButton ptt = config.findViewById(R.id.switch_is_ptt);
        CompoundButton pttpop = config.findViewById(R.id.switch_is_pttpop);
        CompoundButton navi = config.findViewById(R.id.switch_is_navi);
        CompoundButton popup = config.findViewById(R.id.switch_is_popup);
        // Starting states: tone and group talk on, the group-talk popup and navigation off.
        assertTrue(tone.isChecked());
        assertTrue(ptt.isChecked());
        assertFalse(pttpop.isChecked());
        assertFalse(navi.isChecked());

        // Each click flips its switch and stores 0 or 1 under its key.
        tone.performClick();
        assertEquals("0", prefs().getString("SP_setting_is_play_tone", ""));
        navi.performClick();
        assertEquals("1", prefs().getString("SP_setting_is_navi", ""));
        pttpop.performClick();
        assertEquals("1", prefs().getString("SP_setting_is_pttpop", ""));
        ptt.performClick(); // group talk off also turns its popup off
        assertEquals("0", prefs().getString("SP_setting_is_ptt", ""));
        assertFalse(pttpop.isChecked());
        assertEquals("0", prefs().getString("SP_setting_is_pttpop", ""));

        // The popup switch's restart only shows once the service is seeded as running.
        locationServiceRunning();
        popup.performClick();
        assertEquals("0", prefs().getString("SP_setting_is_popup", ""));
        assertLocationServiceRestarted();

        // A new config screen reads the stored values back.
        Activity again = Robolectric.buildActivity(Activity_VerticalConfig.class).setup().get();
        assertFalse(((CompoundButton) again.findViewById(R.id.switch_is_playtone)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.switch_is_navi)).isChecked());
    }

    /** Settings → listening distance → 5 km: stored, shown, location service restarted. */
    @Test
    public void listeningDistanceIsStoredAndRestartsTheLocationService() {
        Activity home = home("TX1001", "13800000001", "pass1001");
        drawer(home, R.id.navItem5);
        Activity config = follow(home, Activity_VerticalConfig.class);
        // 全部 is shown before any distance is chosen.
        assertEquals("全部", text(config, R.id.ll_listen_distance_tv_righttext));
        locationServiceRunning();
        config.findViewById(R.id.ll_listen_distance).performClick();
        // Choice 4 of the distance dialog is 5 km, stored as 5000 metres.
        pick(nextDialog(null), 4);
        // Runs what the choice posted before the preference is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("5000", prefs().getString("SP_setting_listen_distance", ""));
        assertEquals("5公里", text(config, R.id.ll_listen_distance_tv_righttext));
        assertLocationServiceRestarted();
    }

    /** Settings → feedback: accepted with thanks, and kept on the phone. */
    @Test
    public void feedbackIsAcceptedLocally() {
        Activity home = home("TX1001", "13800000001", "pass1001");
        drawer(home, R.id.navItem5);
        Activity config = follow(home, Activity_VerticalConfig.class);
        config.findViewById(R.id.ll_feedback).performClick();
        Activity feedback = follow(config, Activity_VerticalFeedbak.class);
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("抢单按钮希望再大一些，方便操作。");
        feedback.findViewById(R.id.ll_submit).performClick();
        assertEquals("您的反馈意见我们已经收到，感谢您，祝您生活愉快！", ShadowToast.getTextOfLatestToast());
        // The screen stays open after the thanks toast.
        assertFalse(feedback.isFinishing());
    }

    /** Home's permission badge → permission screen: granted rows locked on, a missing one asks the system. */
    @Test
    public void permissionScreenShowsGrantsAndAsksForMissingOnes() {
        Activity home = home("TX1001", "13800000001", "pass1001");
        // The badge shows on Home before the permission screen is opened.
        assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.iv_check).getVisibility());
        drawer(home, R.id.navItem8);
        // navItem8 starts the permission screen, which is not built here.
        assertEquals(Activity_VerticalPermission.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Cleared so that the location service start checked below comes from the permission
        // screen.
        shadowOf(app()).clearStartedServices();
        home.findViewById(R.id.iv_check).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        ActivityController<Activity_VerticalPermission> screen = Robolectric.buildActivity(Activity_VerticalPermission.class, open).setup();
        Activity permission = screen.get();
        CompoundButton location = permission.findViewById(R.id.switch_sjdwqx);
        CompoundButton camera = permission.findViewById(R.id.switch_sxtqx);
        assertTrue(location.isChecked());
        // A granted permission's switch is checked and can no longer be clicked.
        assertFalse(location.isClickable());
        assertFalse(camera.isChecked());
        assertEquals(LOCATION_SERVICE, shadowOf(app()).getNextStartedService().getAction());

        camera.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();
        // 10006 is the camera request, and only CAMERA is asked for.
        assertEquals(10006, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // 0 is PERMISSION_GRANTED; the pause and resume make the screen read the grants again for
        // its switches.
        permission.onRequestPermissionsResult(10006, request.requestedPermissions, new int[]{0});
        screen.pause().resume();
        assertTrue(camera.isChecked());
        assertFalse(camera.isClickable());
    }
    // ------------------------------------------------------------------ rules and error paths

    /** The certificate screen's checks on an approved driver: no camera permission → toast and no camera; submit → already approved. */
    @Test
    public void approvedCertificatesNeitherOpenTheCameraWithoutPermissionNorUploadAgain() {
        Activity home = home("TX1001", "13800000001", "pass1001");
        drawer(home, R.id.navItem7);
        Activity cert = follow(home, Activity_VerticalCertificate.class);
        // TX1001's certificates are approved in StubBackend, with an expiry date shown and stored
        // files.
        StubBackend.waitFor(() -> "认证通过".equals(text(cert, R.id.et_status_check)));
        assertEquals("2027-06-30", text(cert, R.id.et_time_jdk));
        assertTrue(slot(cert, "pic_jdk").getString("url").startsWith("FILE/CERT/"));

        // Drops earlier starts, so the null check below only sees what the tap started.
        forgetStartedActivities(cert);
        tapSlot(cert, "服务监督卡");
        pick(nextDialog(null), 0);
        // Camera permission is not granted in this test, so choice 0 gives a toast and starts
        // nothing.
        assertEquals("无相机权限，请前往App检查权限页面中打开对应权限", LoginTest.latestCustomToast());
        assertNull(shadowOf(cert).getNextStartedActivityForResult());

        cert.findViewById(R.id.ll_search).performClick();
        // Submitting an approved set gives the already-approved toast.
        assertEquals("资料已经认证 无需重复操作", ShadowToast.getTextOfLatestToast());
    }

    /** The forced certificate upload's checks: camera refused → the permission dialog asks the system; a cancelled pick keeps the slot; all slots are needed. */
    @Test
    public void forcedUploadNeedsCameraPermissionAndEverySlot() throws Exception {
        Intent gate = LoginTest.loginAndFollow("TX1003", "13800000003", "pass1003");
        Activity cert = Robolectric.buildActivity(Activity_VerticalCertificateForce.class, gate).setup().get();
        StubBackend.waitFor(() -> "未上传".equals(text(cert, R.id.et_status_check)));

        tapSlot(cert, "服务监督卡");
        Dialog choice = nextDialog(null);
        // Without camera permission choice 0 brings a second dialog, whose confirm asks the system
        // with code 10006.
        pick(choice, 0);
        Dialog ask = nextDialog(choice);
        ask.findViewById(R.id.tv_confirm).performClick();
        assertEquals(10006, shadowOf(cert).getLastRequestedPermission().requestCode);

        tapSlot(cert, "人车合照");
        pick(nextDialog(ask), 1);
        ShadowActivity.IntentForResult take = shadowOf(cert).getNextStartedActivityForResult();
        Activity photo = Robolectric.buildActivity(Activity_PickPhoto.class, take.intent).setup().get();
        // The gallery returns RESULT_CANCELED with no data. The photo screen finishes, and its
        // result is passed back to the certificate screen.
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(photo.isFinishing());
        shadowOf(cert).receiveResult(take.intent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        // The slot keeps an empty filepath after the cancelled pick.
        assertEquals("", slot(cert, "pic_cl").getString("filepath"));

        pickPhoto(cert, "从业资格证", Color.GREEN);
        cert.findViewById(R.id.ll_search).performClick();
        // Only one slot is filled, so the submit stops with a toast and the progress bar stays
        // hidden.
        assertEquals("必需全部上传 请您补齐", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, cert.findViewById(R.id.pb).getVisibility());
    }

    /** Feedback's limits: empty, shorter than 10 or longer than 500 characters (spaces count) are refused. */
    @Test
    public void feedbackLengthLimits() {
        Activity feedback = Robolectric.buildActivity(Activity_VerticalFeedbak.class).setup().get();
        EditText field = feedback.findViewById(R.id.et_feedback);
        // The inputs have lengths 0, 9, 10 (nine spaces and a digit), 501 and 500.
        String[] inputs = {"", "123456789", "         0", repeat(501), repeat(500)};
        String[] answers = {"请输入反馈内容", "反馈内容字数在10至500之间 请您修改", "您的反馈意见我们已经收到，感谢您，祝您生活愉快！",
                "反馈内容字数在10至500之间 请您修改", "您的反馈意见我们已经收到，感谢您，祝您生活愉快！"};
        for (int i = 0; i < inputs.length; i++) {
            field.setText(inputs[i]);
            feedback.findViewById(R.id.ll_submit).performClick();
            // The input is the assertion's message, which names the failing case.
            assertEquals(inputs[i], answers[i], ShadowToast.getTextOfLatestToast());
        }
    }

    private static String repeat(int n) {
        StringBuilder sb = new StringBuilder();
        // Each appended char is one UTF-16 unit, so the length is exactly n.
        while (sb.length() < n) {
            sb.append('好');
        }
        return sb.toString();
    }

    /** Listening distance when the server turns the distance setting off: the row is hidden and listening is reset to all. */
    @Test
    public void listeningDistanceOffByConfigResetsToAll() {
        // Stored before the screen is built: the distance setting is turned off by config, with
        // listening at 3000.
        prefs().edit().putString("APK_CONF_IS_OPEN_DISTANCE", "0").putString("SP_setting_listen_distance", "3000").commit();
        Activity config = Robolectric.buildActivity(Activity_VerticalConfig.class).setup().get();
        assertEquals(View.GONE, config.findViewById(R.id.ll_listen_distance).getVisibility());
        // 10000000 is what the screen stores for listening to all.
        assertEquals("10000000", prefs().getString("SP_setting_listen_distance", ""));
    }

    /** A permanently refused permission offers the app's settings page; the overlay row asks before leaving. */
    @Test
    public void refusedPermissionsLeadToTheSystemSettings() {
        ActivityController<Activity_VerticalPermission> screen = Robolectric.buildActivity(Activity_VerticalPermission.class).setup();
        Activity permission = screen.get();
        CompoundButton camera = permission.findViewById(R.id.switch_sxtqx);
        camera.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED; the screen then offers the settings dialog.
        permission.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        Dialog refused = nextDialog(null);
        assertEquals("摄像头拍照权限被您禁止了，如需开启请前往手机设置页面中打开", AccountTest.content(refused));
        press(refused, DialogAction.POSITIVE);
        Intent settings = shadowOf(permission).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent opens the app's own details page through its package uri.
        assertEquals("package:com.melvelin.callcar", settings.getDataString());

        forgetStartedActivities(permission);
        CompoundButton overlay = permission.findViewById(R.id.switch_xfcqx);
        assertFalse(overlay.isChecked());
        overlay.performClick();
        Dialog ask = nextDialog(refused);
        // Declining leaves the switch off and starts nothing.
        press(ask, DialogAction.NEGATIVE);
        assertFalse(overlay.isChecked());
        assertNull(shadowOf(permission).getNextStartedActivity());
        overlay.performClick();
        // Accepting opens the system's overlay permission page.
        press(nextDialog(ask), DialogAction.POSITIVE);
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(permission).getNextStartedActivity().getAction());
    }
}
