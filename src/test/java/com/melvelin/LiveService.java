package com.melvelin;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvelin.activity.Activity_VerticalHomeOrder2D;
import com.melvelin.callcar.R;
import com.melvelin.utils.Util_AES;
import com.system.amap.AmapGpsAndroid8Service;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.melvelin.StartTest.prefs;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home with its location service, against the stand-ins: a seed driver logs in, Home opens with the intent the
 * login hands on, the service starts from the intent Home sent, and position fixes reach it through Android's
 * LocationManager (Robolectric's ShadowLocationManager).
 */
final class LiveService {
    static final long ME = 1000000000000000001L;
    static final String SERVICE = "com.system.amap.AmapGpsAndroid8Service";

    ActivityController<Activity_VerticalHomeOrder2D> home;
    ServiceController<AmapGpsAndroid8Service> service;

    /** Seed driver 1 logs in, Home opens as the login screen starts it and shows the server's order list. */
    static LiveService loginToHome() throws Exception {
        prefs().edit().putString("SP_check_privacy", "YES").commit();
        StubBackend.pointAppAtStub();
        Intent homeIntent = LoginTest.loginAndFollow("TX1001", "13800000001", "pass1001");
        LiveService s = new LiveService();
        s.home = Robolectric.buildActivity(Activity_VerticalHomeOrder2D.class, homeIntent).setup();
        // Home's list (api/getAdapterMapHome.do) has come in
        StubBackend.waitFor(() -> s.row(0).containsKey("id"));
        return s;
    }

    Activity_VerticalHomeOrder2D activity() {
        return home.get();
    }

    /** Starts the service from the intent Home sent (Robolectric records startService), with location permission. */
    LiveService startService() {
        Intent started = shadowOf(home.get()).getNextStartedService();
        if (started == null || !SERVICE.equals(started.getAction())) {
            throw new AssertionError("Home did not start the location service: " + started);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        service = Robolectric.buildService(AmapGpsAndroid8Service.class, started).create().startCommand(0, 1);
        return this;
    }

    /**
     * Destroys the service (XMPP logout) and waits until its connection is gone. A login that a fix has started
     * is let finish first: a logout during it would leave that connection logged in for the tests after.
     */
    void stop() {
        if (service != null) {
            if (AmapGpsAndroid8Service.connectionMain != null) {
                online();
            }
            service.destroy();
            service = null;
        }
        StubBackend.waitFor(() -> AmapGpsAndroid8Service.connectionMain == null);
    }

    /** Tells Robolectric's ActivityManager that the location service runs (it tracks no running services itself). */
    static void reportServiceRunning(boolean running) {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), SERVICE);
            list.add(info);
        }
        shadowOf(am).setServices(list);
    }

    /**
     * The location service's intent among the services stopped since the last call, or null; the location
     * service also stops the push-to-talk service, whose intents are passed over.
     */
    static Intent nextStoppedLocationService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent found = null;
        Intent i;
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            if (found == null && SERVICE.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    private static long fixClockNanos;

    /**
     * A GPS fix from the location source; ageMs is how old the fix's own time is. The source runs at the 5 s
     * interval the service asks for, so each fix is stamped 5 s after the one before.
     */
    static void fix(double lat, double lng, long ageMs) {
        fixClockNanos = Math.max(SystemClock.elapsedRealtimeNanos(), fixClockNanos + 5_000_000_000L);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setElapsedRealtimeNanos(fixClockNanos);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(8);
        l.setTime(System.currentTimeMillis() - ageMs);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        StubBackend.waitFor(() -> true);
    }

    /** Waits until the service has logged in to XMPP and joined the order room. */
    void online() {
        StubBackend.waitFor(() -> joined("mucOrder"));
    }

    boolean joined(String room) {
        try {
            Field f = AmapGpsAndroid8Service.class.getDeclaredField(room);
            f.setAccessible(true);
            MultiUserChat muc = (MultiUserChat) f.get(service.get());
            return muc != null && muc.isJoined();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    ListView list() {
        return home.get().findViewById(R.id.lv_list);
    }

    /** The order shown in Home's list at row i (empty if the list is shorter). */
    JSONObject row(int i) {
        ListView lv = list();
        return lv.getAdapter() != null && lv.getAdapter().getCount() > i ? (JSONObject) lv.getAdapter().getItem(i) : new JSONObject();
    }

    int rowOf(long id) {
        ListView lv = list();
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            if (row(i).getLongValue("id") == id) {
                return i;
            }
        }
        return -1;
    }

    /** The row's view as the list's adapter binds it. */
    View rowView(int i) {
        return list().getAdapter().getView(i, null, list());
    }

    /** Actions of every broadcast the app has sent so far. */
    static List<String> broadcasts() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            out.add(i.getAction());
        }
        return Collections.unmodifiableList(out);
    }

    static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }

    /** A new order from the dispatch side (the bot pushes it to the order room). */
    static JSONObject newOrder(String place, String lat, String lng, String tel) throws Exception {
        return StubBackend.newOrder("passenger_location", place, "passenger_latitude", lat, "passenger_longitude", lng,
                "passenger_tel", tel, "pnp_secret_no", "-1", "destination_latitude", "-1", "destination_longitude", "-1");
    }

    /** Another seed driver, logged in over the API: {id, token_jwt}. */
    static JSONObject otherDriver(String licence, String phone, String password) throws Exception {
        JSONObject data = new JSONObject();
        data.put("user_taxilicense", licence);
        data.put("user_tel_car", phone);
        data.put("user_password", Util_AES.encode(password));
        data.put("token_device", "test-device");
        data.put("user_app_direction", "1");
        data.put("user_app_version", "test");
        JSONObject reply = JSONObject.parseObject(StubBackend.post(StubBackend.baseUrl() + "common/userLoginEncrypt.do", "data", data.toJSONString()));
        return reply.getJSONObject("object").getJSONObject("jsonUser");
    }

    /** A plain API call as the given driver (form token_jwt, data, type=plain); returns the envelope. */
    static JSONObject api(JSONObject user, String path, JSONObject data) throws Exception {
        data.put("user_id", user.getString("id"));
        data.put("timestamp", System.currentTimeMillis() / 1000);
        return JSONObject.parseObject(StubBackend.post(StubBackend.baseUrl() + path, "token_jwt", user.getString("token_jwt"),
                "data", data.toJSONString(), "type", "plain"));
    }

    /** Where the dispatch server last has the driver with this plate, as "lat,lng" ("" when nowhere). */
    static String serverPosition(String plate) throws Exception {
        JSONObject me = JSONObject.parseObject(prefs().getString("SP_user", ""));
        JSONObject query = new JSONObject();
        query.put("searchKey", plate);
        JSONArray found = JSONArray.parseArray(api(me, "api/getUserPostion.do", query).getString("object"));
        return found.isEmpty() ? "" : found.getJSONObject(0).getString("location_latitude") + "," + found.getJSONObject(0).getString("location_longitude");
    }
}
