/*
 * Robolectric tests of voice messages: recording a hold-to-talk message on Home and uploading it,
 * listing and replaying talk messages, and the order in which the location service plays talk,
 * radio and notice ringtones. The app runs against the StubBackend server and a real XMPP server
 * whose host, port and room the app's prefs hold after login. Results are observed through three
 * records: the bytes every recorder stop wrote, every media player the app creates, and the chat
 * pushes that XmppDriver connections receive. Recording length and playback progress follow the
 * paused main looper's virtual clock, moved with advance or idleFor, while network answers are
 * awaited in real time with StubBackend.waitFor. setUp grants permissions, points the app at the
 * stub and makes every media source last 1500 ms; tearDown destroys started services in reverse
 * order, disconnects XMPP connections and resets MediaPlayer's static state.
 */
package com.melvelin;

import android.Manifest;
import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melvelin.activity.Activity_VerticalHomeOrder2D;
import com.melvelin.activity.Activity_VerticalTalkIE;
import com.melvelin.callcar.R;
import com.melvelin.utils.Util_AES;
import com.system.amap.AmapGpsAndroid8Service;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.melvelin.StartTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Hold-to-talk voice message from Home (AudioRecordManager, api/sendTalkIeMessage.do), its too-short and
 * cancelled cases; the talk-message list and replay; talk and radio playback in the location service
 * (PUSH_TITLE_TALKIE, PUSH_TITLE_CHAT).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TalkTest.ShadowFileMediaRecorder.class)
public class TalkTest {
    /**
     * The account id the logged-in app uses in the order room; the tests wait for it to appear
     * there and send it a direct chat.
     */
    static final String ME = "1000000000000000001";
    /**
     * Used both as the XMPP account that receives the app's pushes and as user_id in another
     * phone's talk upload.
     */
    static final String DISPATCHER = "1000000000000000005";

    /**
     * Filled by the create listener in setUp and scanned while waitFor polls; the copy-on-write
     * list lets scans run while players are added.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Closed in tearDown in the order added.
     */
    private final List<AutoCloseable> closeables = new ArrayList<>();
    /**
     * Destroyed in tearDown in reverse order of start.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /** The phone's recorder: like the device's, it writes the AMR file it was given while it records. */
    @Implements(MediaRecorder.class)
    public static class ShadowFileMediaRecorder extends ShadowMediaRecorder {
        /**
         * Static because each MediaRecorder gets its own shadow; one entry per stop() in call
         * order, cleared in setUp, so index 2 is a test's third recording.
         */
        static final List<byte[]> written = new CopyOnWriteArrayList<>();
        /**
         * Robolectric's SystemClock follows the main looper's virtual time, so the recording
         * length is what advance() moved between start and stop.
         */
        private long started;

        @Implementation
        @Override
        protected void start() {
            // The superclass keeps the recorder's state checks and transitions.
            super.start();
            started = SystemClock.elapsedRealtime();
        }

        @Implementation
        @Override
        protected void stop() {
            // The file is built only on stop, so a recording the app never stops leaves nothing
            // behind.
            super.stop();
            ByteArrayOutputStream amr = new ByteArrayOutputStream();
            amr.writeBytes("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
            // One 32-byte frame per 20 ms elapsed: 3000 ms gives 150 frames, 6 + 150 × 32 = 4806
            // bytes.
            for (long t = started; t < SystemClock.elapsedRealtime(); t += 20) { // 12.2 kbit/s frames of 20 ms
                byte[] frame = new byte[32];
                frame[0] = 0x3C;
                // The low byte of the time makes frames differ, so a byte comparison against the
                // upload proves it is this recording.
                frame[1] = (byte) t;
                amr.writeBytes(frame);
            }
            // Writes to the path the app gave the recorder, where the app looks for the recording
            // afterwards.
            try (OutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(amr.toByteArray());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Kept for comparison with what the server later serves.
            written.add(amr.toByteArray());
        }
    }

    @Before
    public void setUp() throws Exception {
        // Consent given up front, so no privacy dialog interrupts login or Home.
        prefs().edit().putString("SP_check_privacy", "YES").commit();
        StubBackend.pointAppAtStub();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        // The talk caption is an overlay window, which needs this permission to appear.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowFileMediaRecorder.written.clear();
        // Every media source reports 1500 ms, matching the WAVs uploaded below, so a 1600 ms
        // advance is enough to finish one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // Records each player the app creates, including ones the service creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() throws Exception {
        // Reverse order so later services are destroyed before those they may depend on.
        for (int i = services.size() - 1; i >= 0; i--) services.get(i).destroy();
        for (AutoCloseable c : closeables) c.close();
        ShadowMediaPlayer.resetStaticState();
    }

    @Test
    public void holdToTalkSendsTheRecordingToTheOtherDriversUnlessTooShortOrCancelled() throws Exception {
        // Logs in and returns the intent for the screen after login.
        Intent next = LoginTest.loginAndFollow("TX1001", "13800000001", "pass1001");
        // Joins the order room before anything is sent, so the push for the upload reaches it.
        XmppDriver dispatcher = new XmppDriver(DISPATCHER);
        Activity home = Robolectric.buildActivity(Activity_VerticalHomeOrder2D.class, next).setup().get();
        View talk = home.findViewById(R.id.iv_chat);
        assertEquals(View.VISIBLE, talk.getVisibility());
        File files = RuntimeEnvironment.getApplication().getFilesDir();

        // too short: under a second
        touch(talk, MotionEvent.ACTION_DOWN, 0);
        assertTrue(recordTip().isShowing());
        // Only 500 ms of recording, so releasing shows the too-short text instead of sending.
        advance(500);
        touch(talk, MotionEvent.ACTION_UP, 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.voice_short),
                ((TextView) recordTip().getContentView().findViewById(R.id.rc_audio_state_text)).getText().toString());
        // The tip is removed by delayed work, which runs within this 1100 ms.
        advance(1100);
        assertFalse(recordTip().isShowing());

        // cancelled: the finger moved more than 40 px above the button
        touch(talk, MotionEvent.ACTION_DOWN, 0);
        advance(2000);
        // -200 moves the finger 200 px above the button, so the tip switches to the cancel text.
        touch(talk, MotionEvent.ACTION_MOVE, -200);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.voice_cancel),
                ((TextView) recordTip().getContentView().findViewById(R.id.rc_audio_state_text)).getText().toString());
        // Releasing while still above discards the recording.
        touch(talk, MotionEvent.ACTION_UP, -200);
        assertFalse(recordTip().isShowing());
        // No voice_ file remains from either the short or the cancelled attempt.
        assertEquals(0, voiceFiles(files).length);

        // held for 3 s: uploaded, then deleted; the bot hands it to the drivers online
        touch(talk, MotionEvent.ACTION_DOWN, 0);
        advance(3000);
        touch(talk, MotionEvent.ACTION_UP, 0);
        // Waits for both the push and the local file's deletion after upload.
        StubBackend.waitFor(() -> !dispatcher.chats.isEmpty() && voiceFiles(files).length == 0);
        // Short, cancelled and sent attempts each stopped the recorder once.
        assertEquals(3, ShadowFileMediaRecorder.written.size());
        assertEquals(1, dispatcher.chats.size());
        JSONObject pushed = dispatcher.chats.get(0);
        assertEquals("PUSH_TITLE_TALKIE", pushed.getString("title"));
        JSONObject content = pushed.getJSONObject("content");
        assertEquals("冀J10001", content.getString("user_carlicense"));
        assertTrue(content.getString("voicefile").endsWith(".amr"));
        // The file served at the voice URL is byte for byte the third recording.
        assertTrue(Arrays.equals(ShadowFileMediaRecorder.written.get(2),
                get(prefs().getString("APK_CONF_VOICE_URL", "") + content.getString("voicefile"))));
    }

    @Test
    public void talkListOpensFromTheHomeMenuAndReplaysAMessage() throws Exception {
        Activity home = Robolectric.buildActivity(Activity_VerticalHomeOrder2D.class,
                LoginTest.loginAndFollow("TX1001", "13800000001", "pass1001")).setup().get();
        // The menu item opens an AlertDialog list whose first entry leads to the talk list.
        shadowOf(home).clickMenuItem(R.id.action_talkie);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("点此查看对讲列表", menu.getListView().getAdapter().getItem(0).toString());
        // The null view is enough here because the dialog acts on the clicked position.
        menu.getListView().performItemClick(null, 0, 0);
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals(Activity_VerticalTalkIE.class.getName(), list.getComponent().getClassName());

        Activity talks = Robolectric.buildActivity(Activity_VerticalTalkIE.class, list).setup().get();
        ListView rows = talks.findViewById(R.id.listview);
        // Rows are loaded from the stub asynchronously; at least two are expected.
        StubBackend.waitFor(() -> rows.getAdapter().getCount() >= 2);
        JSONObject newest = (JSONObject) rows.getAdapter().getItem(0);
        View row = rows.getAdapter().getView(0, null, rows);
        // The row's top line is car licence and real name joined by four spaces.
        assertEquals(newest.getString("user_carlicense") + "    " + newest.getString("user_realname"),
                ((TextView) row.findViewById(R.id.tv_right_top)).getText().toString());
        // The first row is numbered with the total count, e.g. "No:5" when five rows are loaded.
        assertEquals("No:" + rows.getAdapter().getCount(), ((TextView) row.findViewById(R.id.tv_left)).getText().toString());

        // Tapping the message shows a toast and creates a player on the voice URL, the most
        // recently created one.
        row.findViewById(R.id.ll_content).performClick();
        assertEquals("播放录音", ShadowToast.getTextOfLatestToast());
        String url = prefs().getString("APK_CONF_VOICE_URL", "") + newest.getString("voicefile");
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(url), player.getDataSource());
        // Idling lets the queued prepare and start complete.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isReallyPlaying());
        // More than a bare 44-byte WAV header like the one wav() writes, so the served file holds
        // audio data.
        assertTrue(get(url).length > 44);
    }

    @Test
    public void talkFromTheDispatcherAndTheRadioPlayInTurnWithACaption() throws Exception {
        // Setting up Home starts several services; the loop skips to the location service's
        // intent.
        Robolectric.buildActivity(Activity_VerticalHomeOrder2D.class, LoginTest.loginAndFollow("TX1001", "13800000001", "pass1001")).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!"com.system.amap.AmapGpsAndroid8Service".equals(started.getAction())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Built from that intent and kept in services so tearDown destroys it.
        services.add(Robolectric.buildService(AmapGpsAndroid8Service.class, started).create().startCommand(0, 1));
        // A second driver whose incoming chats show what the app received.
        XmppDriver watcher = new XmppDriver("1000000000000000002");
        feedFix();
        // The app's account appears in the order room once the service is running with a fix.
        StubBackend.waitFor(() -> watcher.orderOccupants().contains(ME));

        // the dispatcher's phone uploads a talk message; the bot hands it to the app
        String token = loginOverHttp("调度管理01", "13800000005", "pass1005");
        uploadTalk(token, DISPATCHER, wav(1500));
        // The push the watcher receives gives the voicefile path the app must play.
        StubBackend.waitFor(() -> watcher.chat("PUSH_TITLE_TALKIE") != null);
        String voiceUrl = prefs().getString("APK_CONF_VOICE_URL", "");
        DataSource talk = DataSource.toDataSource(voiceUrl + watcher.chat("PUSH_TITLE_TALKIE").getJSONObject("content").getString("voicefile"));
        StubBackend.waitFor(() -> playing(talk) != null);
        assertTrue(playing(talk).isReallyPlaying());
        // The caption overlay names the sender while the talk plays.
        StubBackend.waitFor(() -> "* 调度台(调度员)".equals(chatCaption().getText().toString()));

        // the radio arrives while the talk plays: queued, played when the talk ends
        DataSource radio = DataSource.toDataSource(voiceUrl + "/FILE_VOICE/2000000000000000001.wav");
        // The stub pushes a radio message with this voicefile.
        controlChat("/FILE_VOICE/2000000000000000001.wav");
        long settled = System.currentTimeMillis() + 1500;
        // Waits 1.5 s of real time without advancing the virtual clock, so the talk is still
        // playing and the radio must not have started.
        StubBackend.waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(null, playing(radio));
        // 1600 ms passes the talk's 1500 ms, so it completes and the queued radio starts with 100
        // ms of virtual time elapsed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertFalse(playing(talk).isReallyPlaying());
        assertTrue(playing(radio).isReallyPlaying());

        // a notice's ringtone that ends while the radio plays: a new talk still waits for the radio
        DataSource ring = DataSource.toDataSource(voiceUrl + "/FILE_VOICE/ring.wav");
        // Ringtone 500 ms, everything else 1500 ms, set before the ring player is created.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ring.equals(source) ? 500 : 1500, 0));
        // A direct chat to the app's own JID, carrying a notice with a ringtone.
        watcher.conn.getChatManager().createChat(ME + "@" + watcher.conn.getServiceName(), null)
                .sendMessage("{\"title\":\"PUSH_TITLE_TOAST\",\"content\":\"通知\",\"ringtone\":\"/FILE_VOICE/ring.wav\"}");
        StubBackend.waitFor(() -> playing(ring) != null);
        // 600 ms ends the 500 ms ring; the radio is then at 700 of 1500 ms and still playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(playing(ring).isReallyPlaying());
        uploadTalk(token, DISPATCHER, wav(1500));
        // Both talk pushes have reached the watcher, so the app has received the second talk too.
        StubBackend.waitFor(() -> watcher.chats.stream().filter(c -> "PUSH_TITLE_TALKIE".equals(c.getString("title"))).count() == 2);
        long settledAgain = System.currentTimeMillis() + 1500;
        StubBackend.waitFor(() -> System.currentTimeMillis() > settledAgain);
        assertTrue(playing(radio).isReallyPlaying());
        // Only the radio plays; the new talk waits for it instead of starting alongside.
        assertEquals(1, players.stream().filter(ShadowMediaPlayer::isReallyPlaying).count());
    }

    // ------------------------------------------------------------------ helpers

    /** The app's media player on that source, if one was made. */
    private ShadowMediaPlayer playing(DataSource source) {
        // First match in creation order; null when the app never made a player on that source.
        for (ShadowMediaPlayer p : players) if (source.equals(p.getDataSource())) return p;
        return null;
    }

    private static PopupWindow recordTip() {
        // The record tip is the last popup shown for the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void advance(long ms) {
        // Moves the virtual clock and runs every task that falls due, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A touch on the view, dy pixels above (negative) its top-left corner. */
    private static void touch(View v, int action, int dy) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        // One pixel in from the top-left corner keeps dy 0 inside the view; down and event times
        // are equal since each call stands alone.
        MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + 1, at[1] + 1 + dy, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        // Runs work the touch posted, such as showing or updating the tip.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File[] voiceFiles(File dir) {
        File[] f = dir.listFiles((d, name) -> name.startsWith("voice_"));
        // listFiles returns null when the directory cannot be listed; an empty array keeps length
        // checks simple.
        return f == null ? new File[0] : f;
    }

    private static TextView chatCaption() {
        android.view.WindowManager wm = (android.view.WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Button extends TextView, so buttons in overlay windows are skipped to reach the
            // caption text.
            if (v instanceof TextView && !(v instanceof android.widget.Button)) return (TextView) v;
        }
        throw new AssertionError("no caption window");
    }

    static void feedFix() {
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // The provider must be enabled before a simulated fix is delivered to listeners.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.3020);
        fix.setLongitude(116.8400);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Stamped with the current elapsed time so the fix is not treated as old.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Fails the test on any status other than 200 before reading the body.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static JSONObject post(String path, String contentType, byte[] body) throws Exception {
        // path is relative to the stub's base URL; the reply must parse as JSON.
        HttpURLConnection c = (HttpURLConnection) new URL(StubBackend.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Another phone's login (common/userLoginEncrypt.do); returns its token_jwt. */
    private static String loginOverHttp(String licence, String phone, String password) throws Exception {
        JSONObject data = new JSONObject();
        data.put("user_taxilicense", licence);
        data.put("user_tel_car", phone);
        // The password is encoded with Util_AES, and the whole JSON goes in one url-encoded data
        // field.
        data.put("user_password", Util_AES.encode(password));
        JSONObject reply = post("common/userLoginEncrypt.do", "application/x-www-form-urlencoded",
                ("data=" + URLEncoder.encode(data.toJSONString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, reply.getIntValue("code"));
        // The token sits at object.jsonUser.token_jwt in the reply.
        return reply.getJSONObject("object").getJSONObject("jsonUser").getString("token_jwt");
    }

    /** Another phone's talk upload, as the hold-to-talk voice message sends it (multipart token_jwt, file, data, type). */
    private static void uploadTalk(String token, String uid, byte[] file) throws Exception {
        // A per-call boundary from nanoTime, so two uploads never share one.
        String b = "----talk" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        JSONObject data = new JSONObject();
        data.put("user_id", uid);
        // Timestamp in seconds.
        data.put("timestamp", System.currentTimeMillis() / 1000);
        // Each text part opens with --boundary and a form-data header, then a blank line, the
        // value and CRLF.
        for (String[] f : new String[][]{{"token_jwt", token}, {"data", data.toJSONString()}, {"type", "plain"}}) {
            body.writeBytes(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        body.writeBytes(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"talk.wav\"\r\n"
                + "Content-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(file);
        // The closing boundary ends with "--", marking the last part.
        body.writeBytes(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        JSONObject reply = post("api/sendTalkIeMessage.do", "multipart/form-data; boundary=" + b, body.toByteArray());
        assertEquals(200, reply.getIntValue("code"));
    }

    private static void controlChat(String voicefile) throws Exception {
        // Posts to the stub's control endpoint, not the app's API.
        post("control/chat", "application/x-www-form-urlencoded",
                ("voicefile=" + URLEncoder.encode(voicefile, "UTF-8")).getBytes(StandardCharsets.UTF_8));
    }

    /** A WAV of ms milliseconds of a 440 Hz tone, 8 kHz mono. */
    static byte[] wav(int ms) {
        // 8 samples per millisecond at 8 kHz: 1500 ms gives 12000 samples, 24000 data bytes, 24044
        // bytes in all.
        int n = 8 * ms;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * n).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        // PCM format 1, one channel, 8000 Hz, 16000 bytes per second (8000 × 2), 2-byte blocks, 16
        // bits per sample.
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * n);
        // Amplitude 8000 stays well inside the 16-bit range.
        for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / 8000) * 8000));
        return b.array();
    }

    /** Another driver on XMPP (account id/id) in the order room, where the bot counts it online; keeps its chats. */
    final class XmppDriver {
        final XMPPConnection conn;
        final List<JSONObject> chats = new CopyOnWriteArrayList<>();
        final MultiUserChat orders;

        XmppDriver(String id) throws Exception {
            // Host and port come from prefs the app's login stored; an empty host or port 0 means
            // login did not write them.
            ConnectionConfiguration cfg = new ConnectionConfiguration(prefs().getString("XMPP_HOST_MAIN", ""),
                    Integer.parseInt(prefs().getString("XMPP_PORT_MAIN", "0")));
            cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            conn = new XMPPConnection(cfg);
            conn.connect();
            // Account name and password are both the id, with resource "test".
            conn.login(id, id, "test");
            // Registered for tearDown so every connection is disconnected after the test.
            closeables.add(conn::disconnect);
            conn.addPacketListener(p -> {
                Message m = (Message) p;
                // Only chat-type messages with a body are kept, parsed as JSON; room and other
                // message types are ignored.
                if (m.getType() == Message.Type.chat && m.getBody() != null) chats.add(JSONObject.parseObject(m.getBody()));
            }, new PacketTypeFilter(Message.class));
            DiscussionHistory none = new DiscussionHistory();
            // Zero history stanzas, so earlier room messages are not replayed on join.
            none.setMaxStanzas(0);
            orders = new MultiUserChat(conn, prefs().getString("XMPP_ROOM_MAIN", ""));
            // Joins under the id as nickname and waits up to 10 s.
            orders.join(id, null, none, 10000);
        }

        JSONObject chat(String title) {
            // Returns the earliest received chat with that title, or null.
            for (JSONObject c : chats) if (title.equals(c.getString("title"))) return c;
            return null;
        }

        List<String> orderOccupants() {
            // Reads the room's current occupants through PttTest's helper.
            return PttTest.occupants(orders);
        }
    }
}
