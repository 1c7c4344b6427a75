/*
 * Fetches key authorization from a configured service and stores the outcome in a shared key-value
 * file, which the static getters read. authenticate() starts an AsyncTask whose pre-execute step
 * rebuilds the query string from device, app and screen details. Its background step sends the
 * query to the authentication URL and times the call. Its post-execute step either schedules
 * another attempt after 5 seconds when no usable body came back, or parses the JSON and persists
 * validity, truck permission, user id and cache expiry. The task phases share this instance's
 * query buffer, counters and flags.
 */
package com.tencent.navix.core.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.tencent.gaya.foundation.api.comps.service.net.NetResponse;
import com.tencent.gaya.foundation.api.comps.tools.SDKFileFinder;
import com.tencent.gaya.foundation.api.comps.tools.files.FileSharePrefer;
import com.tencent.navix.api.NavigatorZygote;
import com.tencent.navix.core.NavigatorContext;
import com.tencent.navix.core.common.jce.navcore.LogEvent;
import com.tencent.navix.core.common.jce.navcore.RequestBody;
import com.tencent.navix.core.common.network.NetworkClient;
import com.tencent.navix.core.common.network.processor.RequestProcessor2;
import com.tencent.navix.core.common.reporter.EventReporter;
import com.tencent.navix.core.util.NavLogger;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/** 鉴权. */
public class AuthKeyManager {
    private static final String LOG_TAG = "[navisdk_auth]";
    private static final String KEY_IS_VALID = "IsKeyValid";
    private static final String KEY_IS_TRUCK_ENABLE = "IsTruckEnable";
    private static final String KEY_USER_ID = "UserId";
    private static final String KEY_CACHE_EXPIRE = "CacheExpire";
    private static final String KEY_EDIT_TIME = "EditTime";

    /**
     * Both static fields are captured once when the class loads, from NavigatorZygote and
     * NavigatorContext.
     */
    private static Context appContext = NavigatorZygote.applicationContext;
    private static FileSharePrefer sharePrefer =
            NavigatorContext.share().getBizContext().getComponent(SDKFileFinder.class).getFileSharePrefer("kv_nav_auth");

    /**
     * Rebuilt for each attempt in onPreExecute; 300 is only the starting capacity.
     */
    private StringBuffer queryBuffer = new StringBuffer(300);
    /**
     * Request timing and counters feed the auth report event. statusCode starts at 200 and then
     * keeps the last received status.
     */
    private long requestStartTime = 0L;
    private long requestCost = 0L;
    private int attemptCount = 1;
    private int statusCode = 200;
    private int failCount = 0;
    private int errorCode = 0;

    /**
     * Outcome of the latest parse, written to storage as "true" or "false" at the end of
     * parseAuthJson; both default to false.
     */
    private boolean keyValid;
    private boolean truckEnabled;

    /**
     * Any stored value other than the exact string "false" counts as valid. A missing value
     * therefore also counts as valid.
     */
    public static boolean isKeyValid() {
        return !"false".equals(sharePrefer.getShareValue(KEY_IS_VALID));
    }

    /**
     * Same rule as isKeyValid: only a stored "false" disables truck use.
     */
    public static boolean isTruckEnabled() {
        return !"false".equals(sharePrefer.getShareValue(KEY_IS_TRUCK_ENABLE));
    }

    /**
     * Appends URL-encoded parameters to queryBuffer. Each group has its own try block, so a
     * failure in one group only drops that group's parameters and the rest are still built.
     */
    private void buildQuery() {
        String deviceId = NavigatorContext.share().getConfig().getDeviceId();
        String developerKey = NavigatorContext.share().getConfig().getDeveloperKey();

        // 基本参数
        try {
            // A null developer key makes encode throw; the exception is caught, so the key
            // parameter is left out.
            String encKey = URLEncoder.encode(developerKey, "UTF-8");
            queryBuffer.append("key=").append(encKey);
        } catch (Exception e) {
            NavLogger.error(LOG_TAG, e, LogEvent.User);
        }
        queryBuffer.append("&output=json");
        queryBuffer.append("&pf=android_navi_sdk");
        queryBuffer.append("&ver=");
        try {
            queryBuffer.append(URLEncoder.encode(
                    NavigatorZygote.with(appContext).context().getVersion(), "UTF-8")
            );
        } catch (Exception e) {
            NavLogger.error(LOG_TAG, e, LogEvent.User);
        }

        // 系统、包名与网络类型
        try {
            String macStr = "";
            queryBuffer.append("&hm=").append(URLEncoder.encode(macStr, "UTF-8"));

            queryBuffer.append("&os=");
            queryBuffer.append(URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
            queryBuffer.append(Build.VERSION.SDK_INT);

            queryBuffer.append("&pid=");
            queryBuffer.append(URLEncoder.encode(appContext.getPackageName(), "UTF-8"));

            queryBuffer.append("&nt=");
            // getNetworkType returns "" when there is no active network, giving an empty nt value.
            queryBuffer.append(URLEncoder.encode(getNetworkType()));
        } catch (Exception e) {
            NavLogger.error(LOG_TAG, e, LogEvent.User);
        }

        queryBuffer.append("&suid=").append(deviceId);
        String referrer = null;
        String appVersion = null;
        try {
            PackageManager pm = appContext.getPackageManager();
            PackageInfo info = pm.getPackageInfo(appContext.getPackageName(), 0);
            // The app label becomes ref and the versionName becomes psv. Each is appended only if
            // the package lookup succeeded, and an empty versionName is treated as absent.
            referrer = info.applicationInfo.loadLabel(pm).toString();
            String nativeVer = info.versionName;
            if (!TextUtils.isEmpty(nativeVer)) {
                appVersion = nativeVer;
            }
        } catch (Exception e) {
            NavLogger.error(LOG_TAG, e, LogEvent.User);
        }

        if (null != referrer) {
            queryBuffer.append("&ref=");
            try {
                queryBuffer.append(URLEncoder.encode(referrer, "UTF-8"));
            } catch (Exception e) {
                NavLogger.error(LOG_TAG, e, LogEvent.User);
            }
        }

        if (null != appVersion) {
            queryBuffer.append("&psv=");
            try {
                queryBuffer.append(URLEncoder.encode(appVersion, "UTF-8"));
            } catch (Exception e) {
                NavLogger.error(LOG_TAG, e, LogEvent.User);
            }
        }

        // 屏幕宽高
        try {
            DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
            int density = displayMetrics.densityDpi;
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;

            queryBuffer.append("&dpi=").append(density);
            // Written as width*height, e.g. 1080*2340.
            queryBuffer.append("&scrn=").append(width).append("*").append(height);
        } catch (Exception e) {
            NavLogger.error(LOG_TAG, e, LogEvent.User);
        }
    }

    /**
     * Returns the active network's type name, or "" when there is no active network or no
     * ConnectivityManager.
     */
    private String getNetworkType() {
        String type = "";
        ConnectivityManager conMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                type = activeNetworkInfo.getTypeName();
            }
        } else {
            NavLogger.error(LOG_TAG, "conMgr null", LogEvent.User);
        }
        return type;
    }

    public static String getUserId() {
        return sharePrefer.getShareValue(KEY_USER_ID);
    }

    /**
     * Every call starts a new task, including the delayed retries scheduled from onPostExecute.
     */
    public void authenticate() {
        new AuthRequestTask().execute();
    }

    /**
     * Standard AsyncTask split: the pre- and post-execute steps run on the main thread, and
     * doInBackground runs on a worker thread.
     */
    public class AuthRequestTask extends AsyncTask<Void, Integer, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // 参数初始化
            if (0 != queryBuffer.length()) {
                queryBuffer = new StringBuffer(300);
            }
            buildQuery();
        }

        @Override
        public String doInBackground(Void... voids) {
            requestStartTime = System.currentTimeMillis();
            String resultStr = fetchAuthResponse(queryBuffer);
            requestCost = System.currentTimeMillis() - requestStartTime;
            // A null result covers no response, a non-200 status, or an empty body. The report
            // sends zeroed counters and whatever statusCode currently holds.
            if (null == resultStr) {
                failCount = 0;
                errorCode = 0;
                attemptCount = 0;

                EventReporter.buildAuthEvent(attemptCount, failCount, errorCode, statusCode,
                        requestCost, "", 0, -1).send();
            }
            return resultStr;
        }

        @Override
        public void onPostExecute(String resultStr) {
            super.onPostExecute(resultStr);
            if (resultStr == null) {
                // 定时尝试, 间隔 5秒
                Handler handler = new Handler(Looper.getMainLooper());
                // Retries every 5000 ms for as long as no usable body arrives; this code sets no
                // limit on attempts.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        authenticate();
                        NavLogger.info(LOG_TAG, "authentication retry", LogEvent.User);
                    }
                }, 5000);
            } else {
                parseAuthJson(resultStr);
            }
        }
    }

    private String fetchAuthResponse(StringBuffer queryBuffer) {
        if (null == queryBuffer) {
            return null;
        }
        // The query is appended to the configured URL after "?".
        String authenticationUrl = NavigatorContext.share().getConfig().getServiceConfig().getAuthenticationUrl();
        RequestBody requestBody = new RequestBody();
        NetResponse response = (NetResponse) NetworkClient.request(
                authenticationUrl + "?" + queryBuffer, new RequestProcessor2(requestBody) {
                    @Override
                    public void onError(Exception e) {
                        super.onError(e);
                        e.printStackTrace();
                        NavLogger.error(LOG_TAG, e.toString(), e, LogEvent.User);
                    }
                }
        ).execute().getResponse();
        if (response != null) {
            statusCode = response.getStatusCode();
            // Only status 200 with a non-empty body is returned. Anything else returns null, which
            // leads to a retry.
            if (statusCode == 200 && response.getDataBody().length() > 0) {
                return response.getDataBody().dataString();
            }
        }
        return null;
    }

    /**
     * Parses the service JSON, updates the flags and counters, persists the results and sends an
     * auth report event. An empty input returns without doing anything.
     */
    private void parseAuthJson(String in) {
        if (TextUtils.isEmpty(in)) {
            return;
        }
        // 导航内核标识
        boolean isNavKeyEnable = false;
        // 大车标识
        int truckKeyEnable = 0;
        long cacheExpire = 0;

        try {
            JSONObject jsonObject = new JSONObject(in);
            // A missing info object or error field throws JSONException, which is caught below. In
            // that case no validity is persisted, no event is sent and no retry is scheduled.
            int error = jsonObject.getJSONObject("info").getInt("error");
            if (error != 0) {
                // error 不为0
                NavLogger.error(LOG_TAG, "KeyValid_error:" + error, LogEvent.User);
                // On a non-zero error, key and truck permission are both marked false, the truck
                // status is reported as -3, and the error code is kept for the report. The user id
                // and cache expiry are left untouched.
                truckKeyEnable = -3;
                isNavKeyEnable = false;
                keyValid = false;
                truckEnabled = false;
                errorCode = error;
            } else {
                // detail node
                JSONObject detailObj = jsonObject.getJSONObject("detail");
                String userid = detailObj.getString("user_id");

                // 保存用户信息
                sharePrefer.saveShareValue(KEY_USER_ID, userid);

                // 解析cfg
                JSONObject cfgObj = detailObj.getJSONObject("cfg");
                JSONObject navObj = cfgObj.getJSONObject("nav_sdk");
                // The key is valid only when nav_sdk.enable is exactly 1; for example, 2 gives
                // false.
                isNavKeyEnable = navObj.getInt("enable") == 1;
                keyValid = isNavKeyEnable;
                // 大车解析
                try {
                    JSONObject truckObj = cfgObj.getJSONObject("truck_sdk");
                    final int i = truckObj.getInt("enable");
                    // Only the lowest bit counts: enable 3 gives 3 & 1 = 1, so true, while 2 gives
                    // false.
                    final boolean b = (i & 1) == 1;
                    truckEnabled = b;
                    truckKeyEnable = b ? 1 : 0;
                } catch (Exception e) {
                    // A missing truck_sdk or enable field reports -2. truckEnabled keeps its
                    // earlier value and is persisted as such.
                    truckKeyEnable = -2;
                }

                // 获取鉴权过期时间
                cacheExpire = navObj.getInt("local_cache_expire");
                sharePrefer.saveShareValue(KEY_CACHE_EXPIRE, "" + cacheExpire);
                sharePrefer.saveShareValue(KEY_EDIT_TIME, "" + System.currentTimeMillis());
                attemptCount = 1;
                failCount = 0;
                errorCode = 0;
                NavLogger.info(LOG_TAG, "KeyValid_cacheExpire:" + cacheExpire + ",mIsKeyValid:" + keyValid, LogEvent.User);
            }
        } catch (JSONException e) {
            NavLogger.error(LOG_TAG, e, LogEvent.User);
            return;
        }

        NavLogger.debug(LOG_TAG, "KeyValid_statusCode:" + statusCode, LogEvent.User);
        EventReporter.buildAuthEvent(
                attemptCount, failCount, errorCode, statusCode, requestCost, "", isNavKeyEnable ? 1 : 0, truckKeyEnable
        ).send();
        // Stored as the strings "true" or "false", which the static getters compare against
        // "false".
        sharePrefer.saveShareValue(KEY_IS_VALID, "" + keyValid);
        sharePrefer.saveShareValue(KEY_IS_TRUCK_ENABLE, "" + truckEnabled);
    }
}
