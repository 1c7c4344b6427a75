/*
 * Runs the app's push-to-talk end to end under Robolectric: it logs a driver in, starts Home, then
 * the location service, then the push-to-talk service that service launches. It plays the other
 * driver either as a UDP socket talking through the relay or as a Smack XMPP account talking
 * through the bot. Audio enters through a per-recorder Microphone that produces a real-time tone.
 * It leaves through an AudioTrack listener that records the peak and sample rate of each
 * non-silent chunk. The tests drive the floating button with touch events and idle the main
 * looper. They then poll with StubBackend.waitFor until background network threads have delivered,
 * and check headers, sequence numbers, timestamps and the decoded Opus level.
 */
package com.melvelin;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.melvelin.activity.Activity_VerticalHomeOrder2D;
import com.melvelin.base.ZConstants;
import com.melvelin.utils.Util_PcmRaise;
import com.system.amap.AmapGpsAndroid8Service;
import com.system.jni.pcm.PcmRaiseBridge;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.melvelin.StartTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push-to-talk with other drivers, from the login through Home, the location service and the
 * push-to-talk service that APK_PTT_TYPE names: over UDP through the relay stand-in (a plain UDP socket of
 * the test on the host side stands in for the other phone) and over XMPP through the bot's push-to-talk
 * room (a Smack connection of the test as another seed driver), at 16 and 48 kHz, with Opus through the
 * native codec (OPUSC) and Concentus (OPUSJ) and the volume raise.
 */
@RunWith(RobolectricTestRunner.class)
public class PttTest {
    /**
     * The app's own driver id. UdpPhone matches it at the start of each packet's device header,
     * and the XMPP listener matches it inside message bodies.
     */
    static final String ME = "1000000000000000001";
    static final String OTHER = "1000000000000000002";
    /**
     * The other driver's device header: its id followed by dash-separated fields. The second field
     * is what the caption must show while this driver talks.
     */
    static final String OTHER_HEADER = OTHER + "-冀J10002-李强-TX1002";
    /**
     * Peak of the test tone. The listening checks expect more than half of it (4000), and the
     * raised outgoing audio must exceed one and a half times it (12000).
     */
    static final int MIC_AMPLITUDE = 8000;

    /**
     * Controllers for every started service, in start order, so tearDown can destroy them newest
     * first.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Sockets and XMPP disconnects that UdpPhone and XmppDriver register, all closed after the
     * services are destroyed.
     */
    private final List<AutoCloseable> closeables = new ArrayList<>();
    /**
     * A concurrent map, because the app opens and reads recorders on its own threads. Each
     * AudioRecord keeps one Microphone, so its sample counter runs on across reads.
     */
    private final java.util.Map<AudioRecord, Microphone> microphones = new java.util.concurrent.ConcurrentHashMap<>();
    /** Peak of each non-silent chunk the app wrote to an AudioTrack, with the track's rate. */
    private final List<int[]> heard = new CopyOnWriteArrayList<>();
    /**
     * Runs on the app's playback threads, which is why heard is a copy-on-write list that the test
     * thread can scan while the app writes.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker =
            (track, data, format) -> {
                // Treats the data as little-endian 16-bit PCM, so a 1920-byte write is scanned as
                // 960 samples. Pure silence gives peak 0 and is not recorded.
                int peak = peak(data, data.length / 2);
                if (peak > 0) heard.add(new int[]{format.getSampleRate(), peak});
            };

    @Before
    public void setUp() throws Exception {
        // Marks the privacy prompt as accepted so the login flow is not stopped by it.
        prefs().edit().putString("SP_check_privacy", "YES").commit();
        StubBackend.pointAppAtStub();
        // The recorder, location and notification permissions are granted up front, so the
        // services start without a runtime prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        // The push-to-talk button and caption are overlay windows, so overlay drawing must be
        // allowed before the service adds them.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() throws Exception {
        // Destroys the services newest first, so the push-to-talk service stops before the
        // location service that started it.
        for (int i = services.size() - 1; i >= 0; i--) services.get(i).destroy();
        for (AutoCloseable c : closeables) c.close();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // Drops the source provider so a later test's recorders do not reach this test's
        // Microphone map.
        ShadowAudioRecord.clearSource();
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void udp48kConcentusHearsAnotherDriverThroughTheRelayAndIsHeard() throws Exception {
        talkOverUdp("48000", "OPUSJ");
    }

    @Test
    public void udp16kNativeOpusHearsAnotherDriverThroughTheRelayAndIsHeard() throws Exception {
        talkOverUdp("16000", "OPUSC");
    }

    @Test
    public void xmpp16kNativeOpusHearsAnotherDriverInThePttRoomAndIsHeard() throws Exception {
        talkOverXmpp("16000", "OPUSC");
    }

    @Test
    public void xmpp48kConcentusHearsAnotherDriverInThePttRoomAndIsHeard() throws Exception {
        talkOverXmpp("48000", "OPUSJ");
    }

    /**
     * Shared UDP scenario. The app first hears another driver and is refused the floor, then talks
     * once the floor is free and is heard by the other phone.
     */
    private void talkOverUdp(String rate, String codec) throws Exception {
        int hz = Integer.parseInt(rate);
        // With xmpp false, no location fix is fed, so only the UDP path is in use.
        Service ptt = startPtt("TX1001", "13800000001", "pass1001", "UDP", rate, codec, false);
        assertEquals(ZConstants.SERVICE_NAME_PTT_UDP, ptt.getClass().getName());
        // Creating the phone also registers it with the relay, so the relay can hand the app's
        // packets to it.
        UdpPhone phone = new UdpPhone(hz);

        // the other driver talks: the relay hands its packets on to the app, which plays them
        phone.talk(OTHER_HEADER, 20);
        // Five recorded chunks at the configured rate show that the incoming Opus was decoded and
        // played at that rate, not at another one.
        StubBackend.waitFor(() -> heardAt(hz) >= 5);
        assertTrue(maxHeard(hz) > MIC_AMPLITUDE / 2);
        // The caption shows the second dash-separated field of the talking driver's header.
        StubBackend.waitFor(() -> "冀J10002".equals(caption().getText().toString()));
        // while the other driver holds the floor the app may not talk
        press();
        // While packets keep arriving, a press only produces the busy toast and sends no audio.
        StubBackend.waitFor(() -> "有成员正在发言，请稍后".equals(ShadowToast.getTextOfLatestToast()));
        release();
        assertTrue(phone.fromApp.isEmpty());

        // the floor is free 200 ms after the other driver's last packet: the app's own talk reaches the phone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The main looper is idled on virtual time past the 200 ms floor timeout. The real sleep
        // is needed too, because the button's debounce counts wall-clock time.
        Thread.sleep(600); // past the 500 ms debounce of the button
        press();
        // Eight packets are enough to compare consecutive headers and to decode a few frames.
        StubBackend.waitFor(() -> phone.fromApp.size() >= 8);
        release();
        byte[] first = phone.fromApp.get(0);
        // The first two header bytes must match the fixed values that UdpPhone.talk writes for the
        // other driver.
        assertEquals((byte) 0x80, first[0]);
        assertEquals((byte) 0x61, first[1]);
        // The 60-byte device header starts after the 12-byte RTP header.
        String header = new String(first, 12, 60, StandardCharsets.UTF_8);
        assertTrue(header, header.startsWith(ME + "-冀J10001-张伟-TX1001"));
        byte[] second = phone.fromApp.get(1);
        // Sequence numbers are 16-bit big-endian in bytes 2 and 3 and must go up by exactly 1 per
        // packet.
        assertEquals(1, ((second[2] & 0xFF) << 8 | (second[3] & 0xFF)) - ((first[2] & 0xFF) << 8 | (first[3] & 0xFF)));
        // One 60 ms frame per packet, so the timestamp steps by 960 at 16 kHz and 2880 at 48 kHz.
        assertEquals(hz * 60 / 1000, rtpTimestamp(second) - rtpTimestamp(first));
        // Opus at the configured rate, raised by APK_PTT_VOLUME=2 above the microphone's level
        assertTrue(decodedPeak(hz, phone.fromApp, 72) > MIC_AMPLITUDE * 3 / 2);
    }

    /**
     * Shared XMPP scenario. The other driver talks through the bot into the push-to-talk room,
     * then reads the app's own audio messages there.
     */
    private void talkOverXmpp(String rate, String codec) throws Exception {
        int hz = Integer.parseInt(rate);
        Service ptt = startPtt("TX1001", "13800000001", "pass1001", "XMPP", rate, codec, true);
        assertEquals(ZConstants.SERVICE_NAME_PTT_XMPP, ptt.getClass().getName());
        XmppDriver other = new XmppDriver(OTHER);
        other.joinPttRoom();
        // The app is in the room once its own id shows up among the occupant nicks. Talking
        // earlier could post audio before the app has joined.
        StubBackend.waitFor(() -> other.pttOccupants().contains(ME));

        // the other driver talks to the bot, which posts into the push-to-talk room the app sits in
        Thread talker = background(() -> other.talk(OTHER_HEADER, hz, 20));
        StubBackend.waitFor(() -> heardAt(hz) >= 5);
        assertTrue(maxHeard(hz) > MIC_AMPLITUDE / 2);
        StubBackend.waitFor(() -> "冀J10002".equals(caption().getText().toString()));

        // the floor is free 200 ms after the other driver's last frame
        talker.join();
        // After the talker thread ends, the test waits one more real second for messages still
        // queued at the bot and the app to play out.
        long drained = System.currentTimeMillis() + 1000;
        StubBackend.waitFor(() -> System.currentTimeMillis() > drained);
        // As in the UDP case, the floor timeout runs on the main looper's virtual clock, while the
        // debounce needs real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(600);
        press();
        StubBackend.waitFor(() -> other.fromApp.size() >= 8);
        release();
        List<byte[]> audio = new ArrayList<>();
        // Every message the listener kept must be an audio message carrying the app's full device
        // header.
        for (JSONObject m : other.fromApp) {
            assertEquals("PUSH_TITLE_PTT_AUDIO", m.getString("title"));
            assertEquals(ME + "-冀J10001-张伟-TX1001", m.getString("content"));
            audio.add(Base64.getDecoder().decode(m.getString("audio")));
        }
        // The app numbers its own frames from 0 in the rtp field.
        assertEquals(0, other.fromApp.get(0).getIntValue("rtp"));
        // Over XMPP the audio field holds only the Opus payload, so nothing is skipped before
        // decoding.
        assertTrue(decodedPeak(hz, audio, 0) > MIC_AMPLITUDE * 3 / 2);
    }

    // ------------------------------------------------------------------ rules and error paths

    /** api/getUserPttStatus.do: a driver with status_ptt 0 is muted and sends nothing. */
    @Test
    public void mutedDriverIsRefusedAndSendsNothing() throws Exception {
        // This driver's account is muted on the stub server, so a press must be refused.
        startPtt("TX1004", "13800000004", "pass1004", "UDP", "16000", "OPUSC", false);
        // The phone matches the muted driver's own id, so it would catch any packet that driver
        // sent.
        UdpPhone phone = new UdpPhone(16000, "1000000000000000004");
        press();
        StubBackend.waitFor(() -> "已被禁言".equals(ShadowToast.getTextOfLatestToast()));
        release();
        // Waits one real second, giving a wrongly sent packet time to reach the phone before the
        // emptiness check.
        long end = System.currentTimeMillis() + 1000;
        StubBackend.waitFor(() -> System.currentTimeMillis() > end);
        assertTrue(phone.fromApp.isEmpty());
    }

    /**
     * status_admin 1: the dispatcher's press sends PUSH_TITLE_PTT_ADMIN (the bot hands it to the other drivers)
     * and talks although another driver holds the floor.
     */
    @Test
    public void dispatcherTalksOverTheFloorAndTellsTheOthers() throws Exception {
        String admin = "1000000000000000005";
        // A dispatcher account. The xmpp flag lets the app send its priority notice through the
        // bot.
        startPtt("调度管理01", "13800000005", "pass1005", "UDP", "16000", "OPUSC", true);
        // Logs in as the regular driver's id so that it receives the bot's chat messages about the
        // priority notice.
        XmppDriver driver = new XmppDriver(ME);
        driver.joinOrderRoom();
        UdpPhone phone = new UdpPhone(16000, admin);
        // Ten frames from another driver hold the floor. Three heard chunks prove the floor is
        // taken before the press.
        phone.talk(OTHER_HEADER, 10);
        StubBackend.waitFor(() -> heardAt(16000) >= 3);

        press();
        // Both conditions are needed: audio goes out despite the held floor, and the bot forwards
        // the priority notice as a chat.
        StubBackend.waitFor(() -> phone.fromApp.size() >= 5 && !driver.chats.isEmpty());
        release();
        JSONObject notice = driver.chats.get(0);
        assertEquals("PUSH_TITLE_PTT_ADMIN", notice.getString("title"));
        // The notice's content starts with the dispatcher's own id.
        assertTrue(notice.getString("content").startsWith(admin + "-"));
        // The dispatcher's device header carries the same characters as its licence.
        assertTrue(new String(phone.fromApp.get(0), 12, 60, StandardCharsets.UTF_8).contains("管理"));
    }

    /** PUSH_TITLE_PTT_ADMIN from another driver stops the app's own talk at once. */
    @Test
    public void anotherDispatchersPriorityStopsTheAppsTalk() throws Exception {
        startPtt("TX1001", "13800000001", "pass1001", "UDP", "16000", "OPUSC", true);
        UdpPhone phone = new UdpPhone(16000);
        XmppDriver dispatcher = new XmppDriver("1000000000000000005");
        dispatcher.joinOrderRoom();
        // The priority message only reaches drivers the bot counts as online, so the test waits
        // until the app's nick is in the order room.
        StubBackend.waitFor(() -> occupants(dispatcher.orders).contains(ME)); // the bot counts the app online
        press();
        StubBackend.waitFor(() -> phone.fromApp.size() >= 5);

        // Passing true makes fastjson keep insertion order, so the fields are serialized as the
        // app's own messages lay them out.
        JSONObject admin = new JSONObject(true);
        admin.put("title", "PUSH_TITLE_PTT_ADMIN");
        admin.put("content", "1000000000000000005-调度台-调度员-调度管理01");
        admin.put("type", "plain");
        dispatcher.toBot(admin);
        // Waits 1.5 real seconds for the notice to travel through the bot and stop the talk. The
        // count is then taken, and should not grow in the following second.
        long quiet = System.currentTimeMillis() + 1500;
        StubBackend.waitFor(() -> System.currentTimeMillis() > quiet);
        int sent = phone.fromApp.size();
        long later = System.currentTimeMillis() + 1000;
        StubBackend.waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(sent, phone.fromApp.size()); // still pressed, but no longer talking
        release();
    }

    /** Util_PcmRaise (OPUSJ) and the native PcmRaiseBridge (OPUSC): loud samples saturate, never wrap. */
    @Test
    public void volumeRaiseSaturatesLoudSamplesInBothCodecs() {
        // Fills 65536 little-endian 16-bit samples covering every value from -32768 to 32767 in
        // order, so sample s sits at index s + 32768.
        byte[] java = new byte[65536 * 2];
        for (int s = -32768; s <= 32767; s++) {
            java[(s + 32768) * 2] = (byte) s;
            java[(s + 32768) * 2 + 1] = (byte) (s >> 8);
        }
        byte[] nat = java.clone();
        // A gain of 2.5 pushes every sample above 13107 in magnitude out of range. For example,
        // 20000 would become 50000 and must clamp to 32767 instead of wrapping negative.
        Util_PcmRaise.raisePcmByte(java, 2.5f);
        PcmRaiseBridge.raisePcmByte(nat, 2.5f);
        int last = -32768;
        for (int i = 0; i < 65536; i++) {
            int j = (short) ((java[2 * i] & 0xFF) | (java[2 * i + 1] << 8));
            int n = (short) ((nat[2 * i] & 0xFF) | (nat[2 * i + 1] << 8));
            // Because the input rises monotonically, the output may not drop by more than 1, and
            // its sign must match the input's: positive exactly where the input is above 0.
            assertTrue("sample " + (i - 32768) + " -> " + j, j >= last - 1 && (j > 0) == (i > 32768));
            // The Java and native raises may differ only by rounding, at most 1.
            assertTrue(Math.abs(j - n) <= 1);
            last = j;
        }
        // The largest input must end clamped at the 16-bit maximum.
        assertEquals(32767, last);
    }

    // ------------------------------------------------------------------ the app, as it starts the services

    /**
     * Logs the driver in, opens Home with the intent the login started, then the location service that Home
     * starts and the push-to-talk service that the location service starts; APK_PTT_* as the server's
     * configuration would set them. With xmpp, feeds a location fix so that the location service logs in.
     */
    private Service startPtt(String licence, String phone, String password, String type, String rate, String codec,
                             boolean xmpp) throws Exception {
        // The intent the login ends with tells which Home activity to open.
        Intent home = LoginTest.loginAndFollow(licence, phone, password);
        // APK_PTT_VOLUME 2 is the raise the outgoing-level checks rely on. SP_setting_is_pttpop
        // set to 1 is the setting under which the tests expect the floating button.
        prefs().edit().putString("APK_PTT_TYPE", type).putString("APK_PTT_RATE", rate)
                .putString("APK_PTT_OPUS_DECRYPT", codec).putString("APK_PTT_VOLUME", "2")
                .putString("SP_setting_is_pttpop", "1").commit();
        // Every AudioRecord the app creates reads from its own Microphone, keyed by the record.
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, Microphone::new));
        // The vertical Home activity starts the location service itself, so that start request is
        // taken from the queue. With any other Home, the location service is started directly by
        // its action.
        if (Activity_VerticalHomeOrder2D.class.getName().equals(home.getComponent().getClassName())) {
            Robolectric.buildActivity(Activity_VerticalHomeOrder2D.class, home).setup();
            startService(startedService("com.system.amap.AmapGpsAndroid8Service"));
        } else {
            // The implicit intent needs the package set before the package manager can resolve it
            // to a service.
            startService(new Intent("com.system.amap.AmapGpsAndroid8Service").setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        }
        // The location service starts the push-to-talk service under either the UDP or the XMPP
        // action, depending on APK_PTT_TYPE.
        Service ptt = startService(startedService(ZConstants.SERVICE_NAME_PTT_UDP, ZConstants.SERVICE_NAME_PTT_XMPP));
        if (xmpp) {
            // The location service logs in to XMPP only after a location fix, so the test waits
            // until its static connection is authenticated.
            TalkTest.feedFix();
            StubBackend.waitFor(() -> AmapGpsAndroid8Service.connectionMain != null
                    && AmapGpsAndroid8Service.connectionMain.isAuthenticated());
        }
        return ptt;
    }

    /**
     * Drains the queue of started service intents until one has a matching action. Intents skipped
     * on the way are consumed, so a later call does not see them again.
     */
    private static Intent startedService(String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            for (String a : actions) {
                if (a.equals(i.getAction())) return i;
            }
        }
        throw new AssertionError("no service started with action " + String.join("/", actions));
    }

    private Service startService(Intent intent) throws Exception {
        // Resolves the intent to its service class through the package manager, so the test does
        // not need to name the class.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name;
        ServiceController<? extends Service> c =
                Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
        // Recorded so tearDown can destroy it.
        services.add(c);
        return c.get();
    }

    /** The floating push-to-talk button and the speaker caption, in the windows the service added. */
    private static List<View> floatingViews() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE);
        // The shadow window manager lists the views added as windows, in the order the app added
        // them.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The push-to-talk window: the button above the drag bar "拖动此处". */
    private static int pttWindow() {
        List<View> views = floatingViews();
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            // Only a two-child group whose first child is a Button and whose second shows the
            // drag-bar text counts as the push-to-talk window. The first match wins.
            if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() == 2 && ((ViewGroup) v).getChildAt(0) instanceof Button
                    && "拖动此处".equals(((TextView) ((ViewGroup) v).getChildAt(1)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no push-to-talk button");
    }

    private static Button pttButton() {
        View window = floatingViews().get(pttWindow());
        // A hidden window would mean the service did not show the button, so the press would test
        // nothing.
        assertEquals(View.VISIBLE, window.getVisibility());
        return (Button) ((ViewGroup) window).getChildAt(0);
    }

    /** The speaker caption, the window the push-to-talk service adds just before its button. */
    private static TextView caption() {
        // Depends on the caption being added as a window directly before the button's window.
        return (TextView) floatingViews().get(pttWindow() - 1);
    }

    private static void press() {
        touch(MotionEvent.ACTION_DOWN);
    }

    private static void release() {
        touch(MotionEvent.ACTION_UP);
    }

    private static void touch(int action) {
        long t = SystemClock.uptimeMillis();
        // The touch lands at (10, 10) inside the button, with the same down time and event time.
        MotionEvent e = MotionEvent.obtain(t, t, action, 10, 10, 0);
        pttButton().dispatchTouchEvent(e);
        e.recycle();
        // Runs the handler work the touch posted, so state changes and toasts are visible right
        // after the call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    interface Step {
        void run() throws Exception;
    }

    /**
     * Daemon, so a stuck talker cannot keep the test JVM running. An exception is rethrown only on
     * that thread.
     */
    static Thread background(Step step) {
        Thread t = new Thread(() -> {
            try {
                step.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Counts recorded chunks played at the given rate, ignoring playback at any other rate.
     */
    private int heardAt(int hz) {
        int n = 0;
        for (int[] h : heard) if (h[0] == hz) n++;
        return n;
    }

    private int maxHeard(int hz) {
        int max = 0;
        for (int[] h : heard) if (h[0] == hz) max = Math.max(max, h[1]);
        return max;
    }

    // ------------------------------------------------------------------ audio

    /**
     * The phone's microphone: a 440 Hz tone, delivered in real time; like the device's, a read gives no data
     * once the recorder is stopped.
     */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Used to check the recording state before each read returns data.
         */
        private final AudioRecord record;
        private final int hz;
        /**
         * Running sample index, kept across reads so the 440 Hz tone has no phase jumps between
         * buffers.
         */
        private long n;

        Microphone(AudioRecord record) {
            this.record = record;
            this.hz = record.getSampleRate();
        }

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            try {
                // Sleeps for the buffer's play time first: 1920 bytes at 16 kHz is 960 samples, so
                // 60 ms. Reads are therefore paced like a real microphone.
                Thread.sleep(sizeInBytes / 2 * 1000L / hz);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Restores the interrupt flag and returns no data, so a recorder thread being
                // stopped can exit.
                return 0;
            }
            // Checked after the sleep, so a stop that arrives during the wait yields 0 bytes
            // instead of a late buffer.
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) return 0;
            for (int i = 0; i < sizeInBytes / 2; i++, n++) {
                short v = (short) (Math.sin(2 * Math.PI * 440 * n / hz) * MIC_AMPLITUDE);
                // Little-endian 16-bit, the same byte order peak and the volume raise read.
                audioData[offsetInBytes + 2 * i] = (byte) v;
                audioData[offsetInBytes + 2 * i + 1] = (byte) (v >> 8);
            }
            return sizeInBytes;
        }
    }

    /**
     * Produces the same tone as Microphone, starting at sample index from. Passing seq times the
     * frame size keeps frames continuous.
     */
    static short[] tone(int samples, int hz, long from) {
        short[] s = new short[samples];
        for (int i = 0; i < samples; i++) s[i] = (short) (Math.sin(2 * Math.PI * 440 * (from + i) / hz) * MIC_AMPLITUDE);
        return s;
    }

    static int peak(byte[] pcm, int samples) {
        int max = 0;
        // Rebuilds each signed 16-bit sample from two little-endian bytes. The low byte is masked,
        // and the high byte keeps its sign.
        for (int i = 0; i < samples; i++) max = Math.max(max, Math.abs((short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8))));
        return max;
    }

    /** Decodes the Opus payloads (after skip bytes of header) as the other phone would, and returns the peak. */
    static int decodedPeak(int hz, List<byte[]> packets, int skip) throws Exception {
        // The decoder rate must match the rate the app was configured with. 48000 and 16000 are
        // both Opus rates.
        OpusDecoder dec = new OpusDecoder(hz, 1);
        // One 60 ms frame: 960 samples at 16 kHz and 2880 at 48 kHz.
        short[] pcm = new short[hz * 60 / 1000];
        int max = 0;
        for (byte[] p : packets) {
            int n = dec.decode(p, skip, p.length - skip, pcm, 0, pcm.length, false);
            // Each packet must decode to exactly one full 60 ms frame.
            assertEquals(pcm.length, n);
            for (short v : pcm) max = Math.max(max, Math.abs(v));
        }
        return max;
    }

    static long rtpTimestamp(byte[] p) {
        // Bytes 4 to 7 read as an unsigned big-endian 32-bit value, kept in a long so a high top
        // bit does not turn negative.
        return (p[4] & 0xFFL) << 24 | (p[5] & 0xFFL) << 16 | (p[6] & 0xFFL) << 8 | (p[7] & 0xFFL);
    }

    // ------------------------------------------------------------------ the other driver

    /** Another driver's phone on UDP: registers with the relay, talks, and keeps what the relay hands on. */
    final class UdpPhone {
        final DatagramSocket socket;
        final InetSocketAddress relay;
        final int hz;
        /**
         * Packets the relay handed on that carry appId at the start of their device header. A
         * copy-on-write list, so the receiver thread can add while the test reads.
         */
        final List<byte[]> fromApp = new CopyOnWriteArrayList<>();

        final String appId;

        UdpPhone(int hz) throws Exception {
            this(hz, ME);
        }

        UdpPhone(int hz, String appId) throws Exception {
            this.hz = hz;
            this.appId = appId;
            // Relay address and port come from the settings the stub backend gave the app, so the
            // phone and the app use the same relay.
            relay = new InetSocketAddress(InetAddress.getByName(prefs().getString("APK_PTT_URL", "")),
                    Integer.parseInt(prefs().getString("APK_PTT_PORT", "0")));
            InetAddress local;
            // Connecting a UDP socket sends nothing. It only picks the local address that routes
            // to the relay, which the receiving socket then binds to.
            try (DatagramSocket probe = new DatagramSocket()) {
                probe.connect(relay);
                local = probe.getLocalAddress();
            }
            socket = new DatagramSocket(new InetSocketAddress(local, 0));
            // The 200 ms timeout lets the receive loop check regularly whether the socket was
            // closed.
            socket.setSoTimeout(200);
            closeables.add(socket);
            // A first packet of just the other driver's device header registers this phone with
            // the relay.
            send(header(OTHER_HEADER));
            Thread t = new Thread(() -> {
                byte[] buf = new byte[4096];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        socket.receive(p);
                        // Copied out because buf is reused for the next receive.
                        byte[] b = java.util.Arrays.copyOf(buf, p.getLength());
                        // Needs at least the 12-byte RTP header plus the 60-byte device header.
                        // Only the first appId-length bytes of the device header are compared.
                        if (b.length >= 72 && new String(b, 12, appId.length(), StandardCharsets.UTF_8).equals(appId)) fromApp.add(b);
                    } catch (SocketTimeoutException e) {
                        // keep listening
                    } catch (Exception e) {
                        // Any other error, such as the socket closed in tearDown, ends the thread.
                        return;
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }

        void send(byte[] b) throws Exception {
            socket.send(new DatagramPacket(b, b.length, relay));
        }

        /** Sends frames of Opus in real time: RTP header, the 60-byte device header, the payload. */
        void talk(String device, int frames) throws Exception {
            OpusEncoder enc = new OpusEncoder(hz, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            // Samples in one 60 ms frame, 960 at 16 kHz.
            int samples = hz * 60 / 1000;
            byte[] out = new byte[1500];
            for (int seq = 0; seq < frames; seq++) {
                int len = enc.encode(tone(samples, hz, (long) seq * samples), 0, samples, out, 0, out.length);
                // Layout: 12-byte RTP header, 60-byte device header, then the Opus payload. Bytes
                // 8 to 11 stay zero.
                byte[] p = new byte[72 + len];
                p[0] = (byte) 0x80;
                p[1] = 0x61;
                p[2] = (byte) (seq >> 8);
                p[3] = (byte) seq;
                // The timestamp advances one frame per packet. Frame 3 at 48 kHz is 8640.
                long ts = (long) seq * samples;
                p[4] = (byte) (ts >> 24);
                p[5] = (byte) (ts >> 16);
                p[6] = (byte) (ts >> 8);
                p[7] = (byte) ts;
                System.arraycopy(header(device), 0, p, 12, 60);
                System.arraycopy(out, 0, p, 72, len);
                send(p);
                // Spaces packets 60 ms apart, the play time of one frame, so the app receives them
                // at a real-time rate.
                Thread.sleep(60);
            }
        }
    }

    static List<String> occupants(MultiUserChat room) {
        List<String> nicks = new ArrayList<>();
        for (java.util.Iterator<String> it = room.getOccupants(); it.hasNext(); ) {
            String o = it.next();
            // Occupants are room JIDs ending in /nick, so the part after the slash is the nick.
            // With no slash, indexOf gives -1 and the whole string is kept.
            nicks.add(o.substring(o.indexOf('/') + 1));
        }
        return nicks;
    }

    static byte[] header(String device) {
        byte[] h = new byte[60];
        // Unused bytes are padded with '*'. Device strings longer than 60 UTF-8 bytes are cut at
        // 60, which can split a multi-byte character.
        java.util.Arrays.fill(h, (byte) '*');
        byte[] b = device.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, h, 0, Math.min(60, b.length));
        return h;
    }

    /** Another driver on XMPP (account id/id): talks to the bot and listens in the push-to-talk room. */
    final class XmppDriver {
        final XMPPConnection conn;
        final String id;
        final List<JSONObject> fromApp = new CopyOnWriteArrayList<>();
        MultiUserChat ptt;
        MultiUserChat orders;

        XmppDriver(String id) throws Exception {
            this.id = id;
            ConnectionConfiguration cfg = new ConnectionConfiguration(prefs().getString("XMPP_HOST_MAIN", ""),
                    Integer.parseInt(prefs().getString("XMPP_PORT_MAIN", "0")));
            // The connection runs with TLS turned off.
            cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            conn = new XMPPConnection(cfg);
            conn.connect();
            // The account name and password are both the driver id. The resource is "test".
            conn.login(id, id, "test");
            closeables.add(conn::disconnect);
        }

        void joinPttRoom() throws Exception {
            DiscussionHistory none = new DiscussionHistory();
            // Zero history stanzas, so messages posted before joining are not replayed into
            // fromApp.
            none.setMaxStanzas(0);
            ptt = new MultiUserChat(conn, prefs().getString("APK_PTT_ROOM", ""));
            ptt.join(id, null, none, 10000);
            ptt.addMessageListener(p -> {
                String body = ((Message) p).getBody();
                // Keeps only bodies containing a quote followed by the app's id and a dash, which
                // is how a JSON string value holding the app's device header begins.
                if (body != null && body.contains("\"" + ME + "-")) fromApp.add(JSONObject.parseObject(body));
            });
        }

        final List<JSONObject> chats = new CopyOnWriteArrayList<>();

        /** In the order room the bot counts the driver as online; keeps the chats the bot sends. */
        void joinOrderRoom() throws Exception {
            DiscussionHistory none = new DiscussionHistory();
            none.setMaxStanzas(0);
            orders = new MultiUserChat(conn, prefs().getString("XMPP_ROOM_MAIN", ""));
            orders.join(id, null, none, 10000);
            // The listener is on the whole connection and keeps only chat-type messages, the bot's
            // direct messages, not the room's group chat.
            conn.addPacketListener(p -> {
                Message m = (Message) p;
                if (m.getType() == Message.Type.chat && m.getBody() != null) chats.add(JSONObject.parseObject(m.getBody()));
            }, new org.jivesoftware.smack.filter.PacketTypeFilter(Message.class));
        }

        List<String> pttOccupants() {
            return occupants(ptt);
        }

        void toBot(JSONObject body) {
            // Addressed to the bot's account at the XMPP domain from the app's settings, as a
            // one-to-one chat.
            Message m = new Message(prefs().getString("XMPP_USERNAME_MAIN", "") + "@" + prefs().getString("XMPP_DOMAIN_MAIN", ""),
                    Message.Type.chat);
            m.setBody(body.toJSONString());
            conn.sendPacket(m);
        }

        /** Sends frames of Opus in real time as PUSH_TITLE_PTT_AUDIO messages to the bot. */
        void talk(String device, int hz, int frames) throws Exception {
            OpusEncoder enc = new OpusEncoder(hz, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            int samples = hz * 60 / 1000;
            byte[] out = new byte[1500];
            for (int seq = 0; seq < frames; seq++) {
                int len = enc.encode(tone(samples, hz, (long) seq * samples), 0, samples, out, 0, out.length);
                JSONObject b = new JSONObject(true);
                b.put("title", "PUSH_TITLE_PTT_AUDIO");
                b.put("content", device);
                b.put("type", "plain");
                // The rtp field carries the frame number from 0, as the app's own messages are
                // checked to do.
                b.put("rtp", seq);
                // Only the encoded bytes are sent: len bytes copied out of the 1500-byte buffer.
                b.put("audio", Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(out, len)));
                toBot(b);
                // Spaces messages one frame apart, so the bot relays them at a real-time rate.
                Thread.sleep(60);
            }
        }
    }
}
