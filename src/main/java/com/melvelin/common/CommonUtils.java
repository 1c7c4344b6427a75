/*
 * Persists app settings and carries out the driver's order actions through static methods. Shared
 * state lives in the preference store behind Utils_SharedPreferences and in a few static fields of
 * AmapGpsAndroid8Service. At startup setDefaultLocalParam fills in missing keys, then
 * setLocalParam overwrites them from the server's user, area, config and notification objects. The
 * grab, menu and distance methods later read those keys, such as SP_user, SP_choose_base_url,
 * APK_CONF_SECKILL_TYPE, the XMPP_* pair and the MULTI_FUNCTION_* arrays, so those writes must run
 * first. Each grab method accepts a location stamp at most 30 seconds old and sends one JSON
 * payload by HTTP post or as an XMPP chat message; otherwise it restarts the location service.
 */
package com.melvelin.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.system.amap.AmapGpsAndroid8Service;
import com.melvelin.activity.Activity_VerticalOrderDetail;
import com.melvelin.activity.Activity_VerticalOrderDistance;
import com.melvelin.application.MyApplication;
import com.melvelin.callcar.R;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.utils.DialogHelper;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.SoundPoolUtils;
import com.melvelin.utils.Util_AES;
import com.melvelin.utils.Util_Device;
import com.melvelin.utils.Util_Distribution;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.ToastView;

/**
 * Holds no instance state: every method is static and TAG is the only field. Nearly every method
 * writes or reads through MyApplication.getApplication(), so callers must run after the
 * application object exists.
 */
public class CommonUtils {

    /**
     * Log tag passed to MyLogger.log when a grab method starts or restarts the location service.
     */
    private static final String TAG = "CommonUtils";

    // 设置本地参数默认值
    public static void setDefaultLocalParam() {
        // Seeds a default only for keys the store lacks, so a value saved earlier by the user or
        // by setLocalParam survives. Running this twice changes nothing for these guarded keys.
        // Flags are kept as the strings "1" and "0". For example, actionSeckillCommon parses
        // SP_setting_is_join_success and plays its sound only when the result equals 1.
        if (! Utils_SharedPreferences.getPreferences().contains("SP_setting_is_popup")) {
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_setting_is_popup", "1");
        }

        if (! Utils_SharedPreferences.getPreferences().contains("SP_setting_is_play_tone")) {
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_setting_is_play_tone", "1");
        }

        if (! Utils_SharedPreferences.getPreferences().contains("SP_setting_is_join_success")) {
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_setting_is_join_success", "1");
        }

        if (! Utils_SharedPreferences.getPreferences().contains("SP_setting_is_order_success")) {
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_setting_is_order_success", "1");
        }

        if (! Utils_SharedPreferences.getPreferences().contains("SP_setting_is_chat")) {
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_setting_is_chat", "1");
        }

        if (! Utils_SharedPreferences.getPreferences().contains("SP_setting_is_ptt")) {
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_setting_is_ptt", "1");
        }

        if (! Utils_SharedPreferences.getPreferences().contains("SP_setting_is_pttpop")) {
            // Unlike the five flags above, SP_setting_is_pttpop, SP_setting_is_navi and
            // SP_setting_is_webrtc start as "0".
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_setting_is_pttpop", "0");
        }

        if (! Utils_SharedPreferences.getPreferences().contains("SP_setting_is_navi")) {
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_setting_is_navi", "0");
        }

        if (! Utils_SharedPreferences.getPreferences().contains("SP_setting_is_webrtc")) {
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_setting_is_webrtc", "0");
        }

        if (! Utils_SharedPreferences.getPreferences().contains("SP_setting_listen_distance")) {
            // 10000000 is the sentinel that isInListenDistance treats as no limit: with this value
            // it returns true for any distance without comparing. setLocalParam writes the same
            // number back when the server sends APK_CONF_IS_OPEN_DISTANCE as "0". Changing the
            // number here therefore means changing it in those two places as well.
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_setting_listen_distance", "10000000");
        }

        if (! Utils_SharedPreferences.getPreferences().contains("SP_user_tel_car")) {
            // Seeded as empty strings, so after the first run a contains check on either key is
            // true even before any login data has been saved.
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_user_tel_car", "");
        }

        if (! Utils_SharedPreferences.getPreferences().contains("SP_user_password")) {
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_user_password", "");
        }

        if (! Utils_SharedPreferences.getPreferences().contains("APK_CONF_IS_SHOW_CARCOUNT")) {
            // These two seeds only hold until setLocalParam runs. That method writes both keys on
            // every call that receives a non-null config.
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_SHOW_CARCOUNT", "0");
        }

        if (! Utils_SharedPreferences.getPreferences().contains("APK_CONF_IS_CERTIFICATE")) {
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_CERTIFICATE", "0");
        }

        // These five running-state flags have no contains guard and are reset to "0" on every
        // call, so anything a previous process left behind is cleared.
        Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_is_running_front", "0");
        Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_is_running_app", "0");
        Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_is_running_alarm", "0");
        Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_is_running_navi", "0");
        Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_is_running_trip", "0");
    }

    // 设置本地变量
    public static void setLocalParam(JSONObject user, JSONObject area, JSONObject config, JSONObject notification) {
        // Each argument may be null, with a different effect for each. A null user or area leaves
        // its stored value untouched. A null notification blanks the stored content. A null config
        // skips the whole config section, so every config key keeps its previous value.
        if (user != null) {
            // 用户信息
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_user", user.toJSONString());
        }

        if (area != null) {
            // 地区
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_choose_base_url", area.getString("area_url"));
        }

        // 告示信息
        if (notification != null) {
            // The old content is read before it is overwritten; in the other order the new text
            // would always be compared with itself. When the text changes, for example stored "A"
            // and incoming "B", SP_time_show_notification is cleared; when "A" arrives again the
            // key stays. A null incoming content never equals the old string, so it also clears
            // the key.
            String content = Utils_SharedPreferences.getPreferences().getString("SP_notification_content", "");
            String currentContent = notification.getString("content");
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_notification_content", notification.getString("content"));
            if (! content.equals(currentContent)) {
                Utils_SharedPreferences.clearOneKey(MyApplication.getApplication().getApplicationContext(), "SP_time_show_notification");
            }
        } else {
            // With no notification object the content becomes "", but SP_time_show_notification is
            // left as it is.
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_notification_content", "");
        }

        // 参数配置
        if (null != config) {
            // Every config entry below follows one rule: copy the server value when the key is
            // present, otherwise write a fixed fallback. A key the server stops sending is reset
            // to its fallback rather than keeping a stale value. The blocks are independent,
            // except where one also touches another key, as the distance and cache blocks do.
            if (config.containsKey("APK_CONF_CALL_TEL")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_CALL_TEL", config.getString("APK_CONF_CALL_TEL"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_CALL_TEL", "");
            }

            if (config.containsKey("APK_CONF_COUNT_SECOND")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_COUNT_SECOND", config.getString("APK_CONF_COUNT_SECOND"));
            } else {
                // With no APK_CONF_COUNT_SECOND from the server the count falls back to "4".
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_COUNT_SECOND", "4");
            }

            if (config.containsKey("APK_CONF_VOICE_URL")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_VOICE_URL", config.getString("APK_CONF_VOICE_URL"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_VOICE_URL", "");
            }

            if (config.containsKey("APK_CONF_IS_CHAT")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_CHAT", config.getString("APK_CONF_IS_CHAT"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_CHAT", "0");
            }

            if (config.containsKey("APK_CONF_IS_PTT")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_PTT", config.getString("APK_CONF_IS_PTT"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_PTT", "0");
            }

            // APK_CONF_IS_ENCRYPT is stored here, but the grab methods decide on encryption from
            // SP_setting_is_encrypt, a different key that this method never writes.
            if (config.containsKey("APK_CONF_IS_ENCRYPT")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_ENCRYPT", config.getString("APK_CONF_IS_ENCRYPT"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_ENCRYPT", "0");
            }

            if (config.containsKey("APK_CONF_IS_GPS")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_GPS", config.getString("APK_CONF_IS_GPS"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_GPS", "0");
            }

            // The certificate flags do not share one fallback. The overall flag and the YYZ, JSZ,
            // XSZ and SFZ entries fall back to "0", while JDK, CL and ZGZ fall back to "1".
            if (config.containsKey("APK_CONF_IS_CERTIFICATE")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_CERTIFICATE", config.getString("APK_CONF_IS_CERTIFICATE"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_CERTIFICATE", "0");
            }

            if (config.containsKey("APK_CONF_IS_CERTIFICATE_JDK")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_CERTIFICATE_JDK", config.getString("APK_CONF_IS_CERTIFICATE_JDK"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_CERTIFICATE_JDK", "1");
            }

            if (config.containsKey("APK_CONF_IS_CERTIFICATE_CL")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_CERTIFICATE_CL", config.getString("APK_CONF_IS_CERTIFICATE_CL"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_CERTIFICATE_CL", "1");
            }

            if (config.containsKey("APK_CONF_IS_CERTIFICATE_ZGZ")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_CERTIFICATE_ZGZ", config.getString("APK_CONF_IS_CERTIFICATE_ZGZ"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_CERTIFICATE_ZGZ", "1");
            }

            if (config.containsKey("APK_CONF_IS_CERTIFICATE_YYZ")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_CERTIFICATE_YYZ", config.getString("APK_CONF_IS_CERTIFICATE_YYZ"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_CERTIFICATE_YYZ", "0");
            }

            if (config.containsKey("APK_CONF_IS_CERTIFICATE_JSZ")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_CERTIFICATE_JSZ", config.getString("APK_CONF_IS_CERTIFICATE_JSZ"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_CERTIFICATE_JSZ", "0");
            }

            if (config.containsKey("APK_CONF_IS_CERTIFICATE_XSZ")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_CERTIFICATE_XSZ", config.getString("APK_CONF_IS_CERTIFICATE_XSZ"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_CERTIFICATE_XSZ", "0");
            }

            if (config.containsKey("APK_CONF_IS_CERTIFICATE_SFZ")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_CERTIFICATE_SFZ", config.getString("APK_CONF_IS_CERTIFICATE_SFZ"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_CERTIFICATE_SFZ", "0");
            }

            // Overwrites the "0" that setDefaultLocalParam seeded, and resets it to "0" whenever
            // the server omits the key.
            if (config.containsKey("APK_CONF_IS_SHOW_CARCOUNT")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_SHOW_CARCOUNT", config.getString("APK_CONF_IS_SHOW_CARCOUNT"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_SHOW_CARCOUNT", "0");
            }

            if (config.containsKey("APK_CONF_IS_SHOW_INSTITUTION")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_SHOW_INSTITUTION", config.getString("APK_CONF_IS_SHOW_INSTITUTION"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_SHOW_INSTITUTION", "0");
            }

            if (config.containsKey("APK_CONF_IS_OPEN_DISTANCE")) {
                // A server value of "0" also forces SP_setting_listen_distance to the 10000000
                // no-limit sentinel, overriding any distance the user had chosen. Any other value,
                // or an absent key (fallback "1"), leaves the user's distance alone.
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_OPEN_DISTANCE", config.getString("APK_CONF_IS_OPEN_DISTANCE"));

                if ("0".equals(config.getString("APK_CONF_IS_OPEN_DISTANCE"))) {
                    Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_setting_listen_distance", "10000000");
                }
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_OPEN_DISTANCE", "1");
            }

            if (config.containsKey("APK_CONF_IS_OPEN_REWARD")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_OPEN_REWARD", config.getString("APK_CONF_IS_OPEN_REWARD"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_OPEN_REWARD", "0");
            }

            if (config.containsKey("APK_CONF_IS_OPEN_SEARCH_CAR")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_OPEN_SEARCH_CAR", config.getString("APK_CONF_IS_OPEN_SEARCH_CAR"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_OPEN_SEARCH_CAR", "0");
            }

            // The grab methods parse this value: 1 selects the HTTP post and anything else the
            // XMPP message. The fallback "2" therefore routes grabs through XMPP when the server
            // sends nothing, and that branch only sends on Android 8 and up with the MAIN
            // connection type.
            if (config.containsKey("APK_CONF_SECKILL_TYPE")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_SECKILL_TYPE", config.getString("APK_CONF_SECKILL_TYPE"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_SECKILL_TYPE", "2");
            }

            if (config.containsKey("APK_CONF_TEL_PLAY_LEVEL")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_TEL_PLAY_LEVEL", config.getString("APK_CONF_TEL_PLAY_LEVEL"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_TEL_PLAY_LEVEL", "3");
            }

            if (config.containsKey("APK_CONF_TEL_PLAY_RAISE")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_TEL_PLAY_RAISE", config.getString("APK_CONF_TEL_PLAY_RAISE"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_TEL_PLAY_RAISE", "1");
            }

            if (config.containsKey("APK_CONF_UPLOAD_POSITION")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_UPLOAD_POSITION", config.getString("APK_CONF_UPLOAD_POSITION"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_UPLOAD_POSITION", "1");
            }

            // Fallback accuracy is "1000", stored as a string like every other value this method
            // writes.
            if (config.containsKey("APK_CONF_UPLOAD_POSITION_ACCURACY")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_UPLOAD_POSITION_ACCURACY", config.getString("APK_CONF_UPLOAD_POSITION_ACCURACY"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_UPLOAD_POSITION_ACCURACY", "1000");
            }

            // The update entries fall back to empty strings, except APK_UPDATE_IS_OPEN_MANUAL,
            // which falls back to "0".
            if (config.containsKey("APK_UPDATE_DOWNLOAD")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_UPDATE_DOWNLOAD", config.getString("APK_UPDATE_DOWNLOAD"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_UPDATE_DOWNLOAD", "");
            }

            if (config.containsKey("APK_UPDATE_INFO")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_UPDATE_INFO", config.getString("APK_UPDATE_INFO"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_UPDATE_INFO", "");
            }

            if (config.containsKey("APK_UPDATE_IS_OPEN_MANUAL")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_UPDATE_IS_OPEN_MANUAL", config.getString("APK_UPDATE_IS_OPEN_MANUAL"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_UPDATE_IS_OPEN_MANUAL", "0");
            }

            if (config.containsKey("APK_UPDATE_VERCODE")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_UPDATE_VERCODE", config.getString("APK_UPDATE_VERCODE"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_UPDATE_VERCODE", "");
            }

            if (config.containsKey("APK_UPDATE_VERNAME")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_UPDATE_VERNAME", config.getString("APK_UPDATE_VERNAME"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_UPDATE_VERNAME", "");
            }

            // Both map centre coordinates fall back to "0".
            if (config.containsKey("MAP_CENTER_LATITUDE")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "MAP_CENTER_LATITUDE", config.getString("MAP_CENTER_LATITUDE"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "MAP_CENTER_LATITUDE", "0");
            }

            if (config.containsKey("MAP_CENTER_LONGITUDE")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "MAP_CENTER_LONGITUDE", config.getString("MAP_CENTER_LONGITUDE"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "MAP_CENTER_LONGITUDE", "0");
            }

            // Integer.parseInt accepts only a whole number. A value such as "1.0" or "" throws
            // NumberFormatException, which escapes this method and leaves every later config key
            // unwritten. When the value parses to 0, or the key is absent (fallback "0"),
            // SP_cache_download_date is removed from the "config" preferences with a synchronous
            // commit.
            if (config.containsKey("TRUE_CACHE_IS_OPEN")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "TRUE_CACHE_IS_OPEN", config.getString("TRUE_CACHE_IS_OPEN"));
                if (Integer.parseInt(config.getString("TRUE_CACHE_IS_OPEN")) == 0) {
                    SharedPreferences sp = MyApplication.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
                    sp.edit().remove("SP_cache_download_date").commit();
                }
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "TRUE_CACHE_IS_OPEN", "0");
                SharedPreferences sp = MyApplication.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
                sp.edit().remove("SP_cache_download_date").commit();
            }

            if (config.containsKey("TRUE_CACHE_ZIP_URL")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "TRUE_CACHE_ZIP_URL", config.getString("TRUE_CACHE_ZIP_URL"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "TRUE_CACHE_ZIP_URL", "");
            }

            if (config.containsKey("TRUE_CACHE_SET_TIME")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "TRUE_CACHE_SET_TIME", config.getString("TRUE_CACHE_SET_TIME"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "TRUE_CACHE_SET_TIME", "");
            }

            // Follows the same pattern as the cache flag: a parsed 0 or an absent key removes
            // SP_point_download_date, SP_data_point and SP_data_point_relation. All three removals
            // go through one editor and a single commit, so they are applied together.
            if (config.containsKey("TRUE_DISTANCE_IS_OPEN")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "TRUE_DISTANCE_IS_OPEN", config.getString("TRUE_DISTANCE_IS_OPEN"));
                if (Integer.parseInt(config.getString("TRUE_DISTANCE_IS_OPEN")) == 0) {
                    SharedPreferences sp = MyApplication.getApplication().getSharedPreferences("config",Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();

                    editor.remove("SP_point_download_date");
                    editor.remove("SP_data_point");
                    editor.remove("SP_data_point_relation");
                    editor.commit();
                }
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "TRUE_DISTANCE_IS_OPEN", "0");
                SharedPreferences sp = MyApplication.getApplication().getSharedPreferences("config",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();

                editor.remove("SP_point_download_date");
                editor.remove("SP_data_point");
                editor.remove("SP_data_point_relation");
                editor.commit();
            }

            if (config.containsKey("TRUE_DISTANCE_CORRECT")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "TRUE_DISTANCE_CORRECT", config.getString("TRUE_DISTANCE_CORRECT"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "TRUE_DISTANCE_CORRECT", "");
            }

            if (config.containsKey("TRUE_DISTANCE_FENCE")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "TRUE_DISTANCE_FENCE", config.getString("TRUE_DISTANCE_FENCE"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "TRUE_DISTANCE_FENCE", "");
            }

            if (config.containsKey("TRUE_DISTANCE_SET_TIME")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "TRUE_DISTANCE_SET_TIME", config.getString("TRUE_DISTANCE_SET_TIME"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "TRUE_DISTANCE_SET_TIME", "");
            }

            // TRUE_DISTANCE_STRAIGHT falls back to "0", while the other TRUE_DISTANCE entries fall
            // back to "".
            if (config.containsKey("TRUE_DISTANCE_STRAIGHT")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "TRUE_DISTANCE_STRAIGHT", config.getString("TRUE_DISTANCE_STRAIGHT"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "TRUE_DISTANCE_STRAIGHT", "0");
            }

            // These ten WXPAY and XMPP entries are copied without a containsKey check. For an
            // absent key fastjson's getString yields null, and that null is what reaches putItem.
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "WXPAY_IS_CHECK", config.getString("WXPAY_IS_CHECK"));
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "WXPAY_IS_OPEN", config.getString("WXPAY_IS_OPEN"));
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "WXPAY_TYPE_1_TITLE", config.getString("WXPAY_TYPE_1_TITLE"));
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "WXPAY_TYPE_1_CONTENT", config.getString("WXPAY_TYPE_1_CONTENT"));
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "WXPAY_TYPE_2_TITLE", config.getString("WXPAY_TYPE_2_TITLE"));
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "WXPAY_TYPE_2_CONTENT", config.getString("WXPAY_TYPE_2_CONTENT"));


            // The XMPP grab branch builds its chat address as XMPP_USERNAME_MAIN + "@" +
            // XMPP_DOMAIN_MAIN from these stored values, so both are needed for that branch to
            // form its address.
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "XMPP_HOST_MAIN", config.getString("XMPP_HOST_MAIN"));
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "XMPP_PORT_MAIN", config.getString("XMPP_PORT_MAIN"));
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "XMPP_DOMAIN_MAIN", config.getString("XMPP_DOMAIN_MAIN"));
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "XMPP_USERNAME_MAIN", config.getString("XMPP_USERNAME_MAIN"));

            if (config.containsKey("XMPP_ROOM_MAIN")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "XMPP_ROOM_MAIN", config.getString("XMPP_ROOM_MAIN"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "XMPP_ROOM_MAIN", "");
            }


            // These four entries are removed rather than given a fallback when the server omits
            // them. showAlert_OrderItemDespire checks contains("MULTI_FUNCTION_TITLE"), so
            // removing the title makes it show the fixed three-item menu.
            if (config.containsKey("APK_CONF_IS_SHARE_PASSENGER")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CONF_IS_SHARE_PASSENGER", config.getString("APK_CONF_IS_SHARE_PASSENGER"));
            } else {
                Utils_SharedPreferences.clearOneKey(MyApplication.getApplication().getApplicationContext(), "APK_CONF_IS_SHARE_PASSENGER");
            }

            // TITLE, REMARK and ACTION are parsed later as parallel JSON arrays, where entry i of
            // each belongs to the same menu item. REMARK and ACTION therefore need at least as
            // many entries as TITLE.
            if (config.containsKey("MULTI_FUNCTION_TITLE")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "MULTI_FUNCTION_TITLE", config.getString("MULTI_FUNCTION_TITLE"));
            } else {
                Utils_SharedPreferences.clearOneKey(MyApplication.getApplication().getApplicationContext(), "MULTI_FUNCTION_TITLE");
            }

            if (config.containsKey("MULTI_FUNCTION_REMARK")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "MULTI_FUNCTION_REMARK", config.getString("MULTI_FUNCTION_REMARK"));
            } else {
                Utils_SharedPreferences.clearOneKey(MyApplication.getApplication().getApplicationContext(), "MULTI_FUNCTION_REMARK");
            }

            if (config.containsKey("MULTI_FUNCTION_ACTION")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "MULTI_FUNCTION_ACTION", config.getString("MULTI_FUNCTION_ACTION"));
            } else {
                Utils_SharedPreferences.clearOneKey(MyApplication.getApplication().getApplicationContext(), "MULTI_FUNCTION_ACTION");
            }

            // The PTT transport falls back to "UDP" and the rate to "48000". Room and URL fall
            // back to "", port to "0" and volume to "1".
            if (config.containsKey("APK_PTT_TYPE")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_TYPE", config.getString("APK_PTT_TYPE"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_TYPE", "UDP");
            }

            if (config.containsKey("APK_PTT_RATE")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_RATE", config.getString("APK_PTT_RATE"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_RATE", "48000");
            }



            if (config.containsKey("APK_PTT_ROOM")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_ROOM", config.getString("APK_PTT_ROOM"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_ROOM", "");
            }

            if (config.containsKey("APK_PTT_URL")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_URL", config.getString("APK_PTT_URL"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_URL", "");
            }

            if (config.containsKey("APK_PTT_PORT")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_PORT", config.getString("APK_PTT_PORT"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_PORT", "0");
            }

            if (config.containsKey("APK_PTT_VOLUME")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_VOLUME", config.getString("APK_PTT_VOLUME"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_VOLUME", "1");
            }

            // The Opus settings fall back to "OPUSC" for APK_PTT_OPUS_DECRYPT, "1" for receive and
            // "0" for send.
            if (config.containsKey("APK_PTT_OPUS_DECRYPT")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_OPUS_DECRYPT", config.getString("APK_PTT_OPUS_DECRYPT"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_OPUS_DECRYPT", "OPUSC");
            }

            if (config.containsKey("APK_PTT_OPUS_RECEIVE")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_OPUS_RECEIVE", config.getString("APK_PTT_OPUS_RECEIVE"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_OPUS_RECEIVE", "1");
            }

            if (config.containsKey("APK_PTT_OPUS_SEND")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_OPUS_SEND", config.getString("APK_PTT_OPUS_SEND"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_OPUS_SEND", "0");
            }

            if (config.containsKey("APK_PTT_VOLUME")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_VOLUME", config.getString("APK_PTT_VOLUME"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_PTT_VOLUME", "1");
            }

            // APK_CHAT_INDEPENDENT falls back to "0"; it is the last key written here.
            if (config.containsKey("APK_CHAT_INDEPENDENT")) {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CHAT_INDEPENDENT", config.getString("APK_CHAT_INDEPENDENT"));
            } else {
                Utils_SharedPreferences.putItem(MyApplication.getApplication(), "APK_CHAT_INDEPENDENT", "0");
            }
        }
    }

    // 抢单
    public static void actionSeckillCommon(Context activity, String order_id, String passenger_longitude, String passenger_latitude) {
        // Grabs an order and shows feedback in the given context. The location stamp is in
        // milliseconds and must be nonzero and at most 30000 ms old. Example: stamp 1,000,000 and
        // now 1,025,000 gives 25,000, so the grab proceeds; at 1,031,000 the gap is 31,000 and the
        // method takes the restart branch. A non-numeric stored stamp makes Long.valueOf throw
        // before any check.
        long time_location = Long.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_time_location_timestamp", "0"));
        String XMPP_DOMAIN_MAIN = Utils_SharedPreferences.getPreferences().getString("XMPP_DOMAIN_MAIN", "");
        String XMPP_USERNAME_MAIN = Utils_SharedPreferences.getPreferences().getString("XMPP_USERNAME_MAIN", "");

        if (time_location != 0 && System.currentTimeMillis() - time_location <= 30000) {
            // SP_user holds the JSON that setLocalParam saved. The payload needs its id, so a user
            // must have been stored before any grab.
            JSONObject user = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
            final String APK_CONF_CALL_TEL = Utils_SharedPreferences.getPreferences().getString("APK_CONF_CALL_TEL", "");

            JSONObject json = new JSONObject();
            json.put("order_id", order_id);
            // getLongValue turns a missing id into 0 rather than throwing.
            json.put("user_id", user.getLongValue("id"));
            // user_location goes out empty; the position travels only as the separate latitude and
            // longitude strings.
            json.put("user_location", "");
            // Coordinates are sent as the strings stored under SP_user_latitude and
            // SP_user_longitude, or "0" when none has been saved.
            json.put("user_latitude", Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0"));
            json.put("user_longitude", Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0"));
            // user_time_cha is whole seconds since SP_voice_end_time, using integer division, plus
            // one. Example: 4,500 ms elapsed gives 4,500 / 1000 = 4, plus 1 = 5. If
            // SP_voice_end_time was never stored, its "0" default makes this the full epoch time
            // in seconds plus one.
            json.put("user_time_cha", String.valueOf((System.currentTimeMillis() - Long.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_voice_end_time", "0"))) / 1000 + 1));
            // The location stamp is sent in whole seconds. For example, a stored 1,025,999 ms goes
            // out as 1025.
            json.put("user_time_location", Long.valueOf(Long.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_time_location_timestamp", "0")) / 1000));
            // All three grab methods send distance_listen_order as "-1".
            json.put("distance_listen_order", "-1");
            // When SP_order_distanceStr holds anything but "-1", SP_order_distanceVal is sent as
            // is. Otherwise saveDistanceStr is given the driver's stored position and the
            // passenger's, and distance_val is read from SP_order_current_distance right after.
            // That read relies on the call having stored its result there. Passenger coordinates
            // must parse as doubles; a null or non-numeric string throws.
            if (!"-1".equals(Utils_SharedPreferences.getPreferences().getString("SP_order_distanceStr", "-1"))) {
                json.put("distance_seckill_order", Utils_SharedPreferences.getPreferences().getString("SP_order_distanceVal", "0"));
            } else {
                Util_Distribution.saveDistanceStr(Double.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0")),
                        Double.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0")),
                        Double.valueOf(passenger_longitude), Double.valueOf(passenger_latitude));
                // The value sent is the string form of distance_val from that stored JSON.
                json.put("distance_seckill_order", JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_order_current_distance", "")).getString("distance_val"));
            }


            // With no APK_CONF_SECKILL_TYPE stored, the "" default makes parseInt throw, so
            // setLocalParam must have run with a config. A value of 1 sends an HTTP post. Any
            // other value takes the XMPP branch, which sends only on Android 8 and up while
            // AmapGpsAndroid8Service.XMPP_CONNECT_TYPE is "MAIN". When neither holds, nothing is
            // sent and no message is shown.
            if (Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_SECKILL_TYPE", "")) == 1) {
                HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/seckillOrder.do", json, new IRequestCallBack(){
                    public void onSuccess(String message, String content) {
                        // Any non-empty server message is shown. The join sound, SoundPoolUtils
                        // sound 2, plays only when the message starts with the "successfully
                        // joined" prefix and SP_setting_is_join_success parses to 1.
                        if (! "".equals(message)) {
                            ToastView.showShort(activity, message);
                        }

                        if (message.startsWith("成功参与") && Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_join_success", "1")) == 1) {
                            new Thread(new Runnable(){
                                @Override
                                public void run() {
                                    // Playback is started from a new thread so the success
                                    // callback does not wait on it.
                                    SoundPoolUtils.playSoundPool(activity, 2);
                                }
                            }).start();
                        }
                    }

                    // A failure only shows its message; there is no retry.
                    public void onFailure(String message) {
                        if (! "".equals(message)) {
                            ToastView.showShort(activity, message);
                        }
                    }
                });
            } else if (Util_Device.isAndroid8UP() && "MAIN".equals(AmapGpsAndroid8Service.XMPP_CONNECT_TYPE)) {
                try {
                    // The XMPP envelope carries a title naming the action, a header token from
                    // Util_AES, the payload and a type tag that tells the receiver how to read the
                    // payload.
                    JSONObject jsonMessage = new JSONObject();
                    jsonMessage.put("title", "PUSH_CLIENT_SECKILL");
                    jsonMessage.put("encryptionToken", Util_AES.getHeaderEncryptionToken());

                    // Only the exact string "YES" enables encryption, so "yes" or "1" send plain
                    // JSON. The encrypted payload is the string Util_AES.encode makes from the
                    // JSON text.
                    if ("YES".equals(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_encrypt", "NO"))) {
                        jsonMessage.put("content", Util_AES.encode(json.toJSONString()));
                        jsonMessage.put("type", "encrypt");
                    } else {
                        // The plain branch embeds the JSONObject itself, so toJSONString
                        // serialises it as a nested object rather than a quoted string.
                        jsonMessage.put("content", json);
                        jsonMessage.put("type", "plain");
                    }

                    // A new chat to username@domain is created for each grab, and the envelope is
                    // sent as one string. Any exception, including a null connectionMain, is only
                    // printed, so the user gets no feedback from this branch.
                    AmapGpsAndroid8Service.connectionMain.getChatManager().createChat(XMPP_USERNAME_MAIN + "@" +XMPP_DOMAIN_MAIN, null).sendMessage(jsonMessage.toJSONString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Reached when the stamp is zero or older than 30 seconds. The long toast says no
            // position has been obtained for over 30 seconds, so the grab cannot go ahead and
            // location is being restarted. Below Android 8 only the toast appears.
            Toast.makeText(activity, "超过30秒没有获取到你的位置信息，无法抢单，定位服务重启", Toast.LENGTH_LONG).show();

            if (Util_Device.isAndroid8UP()) {
                // Checks by class name whether the location service is running, then chooses
                // between a plain start and a stop followed by a start.
                if (! AmapGpsAndroid8Service.isServiceRunning(activity, "com.system.amap.AmapGpsAndroid8Service")) {
                    MyLogger.log(TAG, "开启定位服务");

                    // The service is addressed by action, and setPackage limits the match to this
                    // app. Since Android 5.0 startService requires an explicit intent, and a set
                    // package meets that rule.
                    Intent intent = new Intent();
                    intent.setAction("com.system.amap.AmapGpsAndroid8Service");
                    intent.setPackage(activity.getPackageName());
                    // From Android 8 on, startService from an app in the background throws
                    // IllegalStateException, so this start needs the app to be allowed to start
                    // services at that moment, for example with a screen in the foreground.
                    activity.startService(intent);
                } else {
                    MyLogger.log(TAG, "杀死定位服务后重启");

                    // Stopping before starting makes the running service go through a full stop
                    // and a new start, rather than only receiving one more start command.
                    Intent intent = new Intent();
                    intent.setAction("com.system.amap.AmapGpsAndroid8Service");
                    intent.setPackage(activity.getPackageName());
                    activity.stopService(intent);


                    Intent intent2 = new Intent();
                    intent2.setAction("com.system.amap.AmapGpsAndroid8Service");
                    intent2.setPackage(activity.getPackageName());
                    activity.startService(intent2);
                }
            }
        }
    }

    // 抢单，结果交给传入的回调
    public static void actionSeckillAlarm(Context context, String order_id, String passenger_longitude, String passenger_latitude, final IRequestCallBack normalCallBack) {
        // Uses the same checks and payload as actionSeckillCommon, but passes the HTTP result
        // straight to normalCallBack with no toast or sound added here. On the XMPP branch and the
        // stale-location branch normalCallBack is never called, so a caller waiting on it gets no
        // answer in those cases.
        long time_location = Long.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_time_location_timestamp", "0"));
        String XMPP_DOMAIN_MAIN = Utils_SharedPreferences.getPreferences().getString("XMPP_DOMAIN_MAIN", "");
        String XMPP_USERNAME_MAIN = Utils_SharedPreferences.getPreferences().getString("XMPP_USERNAME_MAIN", "");

        // Uses the same 30000 ms window as actionSeckillCommon.
        if (time_location != 0 && System.currentTimeMillis() - time_location <= 30000) {
            JSONObject user = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
            final String APK_CONF_CALL_TEL = Utils_SharedPreferences.getPreferences().getString("APK_CONF_CALL_TEL", "");

            JSONObject json = new JSONObject();
            json.put("order_id", order_id);
            json.put("user_id", user.getLongValue("id"));
            json.put("user_location", "");
            json.put("user_latitude", Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0"));
            json.put("user_longitude", Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0"));
            // Follows the same user_time_cha rule: milliseconds since SP_voice_end_time divided by
            // 1000, plus one.
            json.put("user_time_cha", String.valueOf((System.currentTimeMillis() - Long.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_voice_end_time", "0"))) / 1000 + 1));
            json.put("user_time_location", Long.valueOf(Long.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_time_location_timestamp", "0")) / 1000));
            json.put("distance_listen_order", "-1");
            if (!"-1".equals(Utils_SharedPreferences.getPreferences().getString("SP_order_distanceStr", "-1"))) {
                json.put("distance_seckill_order", Utils_SharedPreferences.getPreferences().getString("SP_order_distanceVal", "0"));
            } else {
                Util_Distribution.saveDistanceStr(Double.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0")),
                        Double.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0")),
                        Double.valueOf(passenger_longitude), Double.valueOf(passenger_latitude));
                json.put("distance_seckill_order", JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_order_current_distance", "")).getString("distance_val"));
            }


            // Uses the same type switch; the URL is the stored base URL plus api/seckillOrder.do.
            if (Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_SECKILL_TYPE", "")) == 1) {
                // The callback receives the HTTP result unchanged, so showing messages or playing
                // sounds is left to the caller.
                HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/seckillOrder.do", json, normalCallBack);
            } else if (Util_Device.isAndroid8UP() && "MAIN".equals(AmapGpsAndroid8Service.XMPP_CONNECT_TYPE)) {
                try {
                    JSONObject jsonMessage = new JSONObject();
                    jsonMessage.put("title", "PUSH_CLIENT_SECKILL");
                    jsonMessage.put("encryptionToken", Util_AES.getHeaderEncryptionToken());

                    // As in actionSeckillCommon, encryption depends on SP_setting_is_encrypt being
                    // exactly "YES".
                    if ("YES".equals(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_encrypt", "NO"))) {
                        jsonMessage.put("content", Util_AES.encode(json.toJSONString()));
                        jsonMessage.put("type", "encrypt");
                    } else {
                        jsonMessage.put("content", json);
                        jsonMessage.put("type", "plain");
                    }

                    // Send errors are only printed, and normalCallBack is not told about them.
                    AmapGpsAndroid8Service.connectionMain.getChatManager().createChat(XMPP_USERNAME_MAIN + "@" +XMPP_DOMAIN_MAIN, null).sendMessage(jsonMessage.toJSONString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Restarts the location service the same way as actionSeckillCommon, using the passed
            // context for the toast and for starting or stopping the service.
            Toast.makeText(context, "超过30秒没有获取到你的位置信息，无法抢单，定位服务重启", Toast.LENGTH_LONG).show();

            if (Util_Device.isAndroid8UP()) {
                if (! AmapGpsAndroid8Service.isServiceRunning(context, "com.system.amap.AmapGpsAndroid8Service")) {
                    MyLogger.log(TAG, "开启定位服务");

                    Intent intent = new Intent();
                    intent.setAction("com.system.amap.AmapGpsAndroid8Service");
                    intent.setPackage(context.getPackageName());
                    context.startService(intent);
                }else{
                    MyLogger.log(TAG, "杀死定位服务后重启");

                    Intent stopIntent = new Intent();
                    stopIntent.setAction("com.system.amap.AmapGpsAndroid8Service");
                    stopIntent.setPackage(context.getPackageName());
                    context.stopService(stopIntent);

                    Intent startIntent = new Intent();
                    startIntent.setAction("com.system.amap.AmapGpsAndroid8Service");
                    startIntent.setPackage(context.getPackageName());
                    context.startService(startIntent);
                }
            }
        }
    }

    // 历史订单抢单
    public static void actionSeckillHistory(final Activity activity, String order_id, String passenger_longitude, String passenger_latitude) {
        // Grabs an order from the history list, always by HTTP to api/seckillOrderHistory.do
        // whatever APK_CONF_SECKILL_TYPE holds. Compared with actionSeckillCommon, the payload has
        // no user_id and user_time_cha is fixed at 5. The distance is always recomputed from the
        // passenger coordinates, ignoring SP_order_distanceStr.
        long time_location = Long.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_time_location_timestamp", "0"));
        if (time_location != 0 && System.currentTimeMillis() - time_location <= 30000) {
            JSONObject user = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
            final String APK_CONF_CALL_TEL = Utils_SharedPreferences.getPreferences().getString("APK_CONF_CALL_TEL", "");

            JSONObject json = new JSONObject();
            json.put("order_id", order_id);
            json.put("user_location", "");
            json.put("user_latitude", Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0"));
            json.put("user_longitude", Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0"));
            // Sends a fixed 5 rather than the time elapsed since SP_voice_end_time.
            json.put("user_time_cha", 5);
            json.put("user_time_location", Long.parseLong(Utils_SharedPreferences.getPreferences().getString("SP_time_location_timestamp", "0")) / 1000);
            json.put("distance_listen_order", "-1");
            // parseDouble throws on null or non-numeric coordinates. The distance_val read that
            // follows depends on this call having stored SP_order_current_distance.
            Util_Distribution.saveDistanceStr(Double.parseDouble(Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0")),
                    Double.parseDouble(Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0")),
                    Double.parseDouble(passenger_longitude),
                    Double.parseDouble(passenger_latitude));
            // Unlike the other two grab methods, this one always sends the freshly computed
            // distance_val.
            json.put("distance_seckill_order", JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_order_current_distance", "")).getString("distance_val"));

            // Uses the same base URL prefix as the other grabs, with the history endpoint.
            HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/seckillOrderHistory.do", json, new IRequestCallBack() {
                public void onSuccess(String message, String content) {
                    if (! "".equals(message)) {
                        ToastView.showShort(activity, message);
                    }

                    // Stores the success time in milliseconds on every success callback, whatever
                    // the message says.
                    Utils_SharedPreferences.putItem(activity, "SP_success_time", String.valueOf(System.currentTimeMillis()));
                }

                public void onFailure(String message) {
                    if (! "".equals(message)) {
                        ToastView.showShort(activity, message);
                    }
                }
            });
        } else {
            // Handles a stale location the same way as the other grab methods.
            Toast.makeText(activity, "超过30秒没有获取到你的位置信息，无法抢单，定位服务重启", Toast.LENGTH_LONG).show();

            if (Util_Device.isAndroid8UP()) {
                if (! AmapGpsAndroid8Service.isServiceRunning(activity, "com.system.amap.AmapGpsAndroid8Service")) {
                    MyLogger.log(TAG, "开启定位服务");

                    Intent intent = new Intent();
                    intent.setAction("com.system.amap.AmapGpsAndroid8Service");
                    intent.setPackage(activity.getPackageName());
                    activity.startService(intent);
                } else {
                    MyLogger.log(TAG, "杀死定位服务后重启");

                    Intent intent = new Intent();
                    intent.setAction("com.system.amap.AmapGpsAndroid8Service");
                    intent.setPackage(activity.getPackageName());
                    activity.stopService(intent);


                    Intent intent2 = new Intent();
                    intent2.setAction("com.system.amap.AmapGpsAndroid8Service");
                    intent2.setPackage(activity.getPackageName());
                    activity.startService(intent2);
                }
            }
        }
    }

    // 拨打电话
    public static void callPhone(Context context, String APK_CONF_CALL_TEL, String phoneNumber) {
        // Starts a direct call, not the dialer, and only when CALL_PHONE is already granted.
        // Otherwise it returns without calling, asking for the permission or telling the user. The
        // permission check uses the application context rather than the passed one.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        if (ActivityCompat.checkSelfPermission(MyApplication.getApplication(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Started with the caller's context; from an Activity no extra intent flag is needed.
        context.startActivity(intent);
    }

    // 拨打电话
    public static void callPhoneService(Context context, String APK_CONF_CALL_TEL, String phoneNumber) {
        // Works like callPhone but adds FLAG_ACTIVITY_NEW_TASK, which Android requires when
        // startActivity is called from a context that is not an Activity, such as a service or the
        // application.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (ActivityCompat.checkSelfPermission(MyApplication.getApplication(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        context.startActivity(intent);
    }

    // 播放录音
    public static void voice_play_history(final String APK_CONF_VOICE_URL, final String filePath) {
        // Plays a recording from APK_CONF_VOICE_URL + filePath, joined by plain concatenation. The
        // worker thread only sets up the player: prepareAsync returns at once, and the prepare and
        // completion callbacks arrive later. This thread has no Looper, so MediaPlayer delivers
        // those callbacks on the main Looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaPlayer player = null;
                try {
                    // Logs the full joined URL before the player is set up.
                    MyLogger.log("录音播放地址 voice_play_history：" + APK_CONF_VOICE_URL + filePath);
                    player = new MediaPlayer();
                    player.setDataSource(MyApplication.getApplication().getApplicationContext(), Uri.parse(APK_CONF_VOICE_URL + filePath));

                    // Playback starts only once asynchronous preparation has finished; calling
                    // start earlier would put the player into its error state.
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer player) {
                            player.start();
                        }
                    });

                    // On completion the player is reset and released, which frees its resources;
                    // it cannot be used again afterwards.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            if (player != null) {
                                player.reset();
                                player.release();
                            }
                        }
                    });

                    // prepareAsync hands off preparation, so this thread does not block while the
                    // source is fetched.
                    player.prepareAsync();
                } catch (Exception e) {
                    // A setup failure, such as a bad URI or data source, releases the player if
                    // one was created; nothing is shown to the user.
                    e.printStackTrace();
                    if (player != null) {
                        player.release();
                    }
                }
            }
        }).start();
    }

    // 显示提示框，我的订单提示
    public static void showAlert_OrderItemMy(final Activity activity, final JSONObject json_MyOrder) {
        // Builds the menu for one of the driver's own orders. Items 0 to 4 play the recording,
        // open the details screen, open the report menu, call the passenger and navigate, in that
        // order, matching the switch cases below.
        final String APK_CONF_VOICE_URL = Utils_SharedPreferences.getPreferences().getString("APK_CONF_VOICE_URL", "");

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("");
        builder.setIcon(R.drawable.ic_launcher);

        // The number shown and dialled is pnp_secret_no when that key exists and is not "-1",
        // otherwise passenger_tel. Example: a pnp_secret_no of "-1" falls back to passenger_tel,
        // and so does a missing one.
        final String passenger_tel;
        // 有 pnp_secret_no 且不为 -1 时显示它，否则显示乘客电话
        if (json_MyOrder.containsKey("pnp_secret_no") && ! "-1".equals(json_MyOrder.getString("pnp_secret_no"))) {
            // Chosen once when the dialog is built; the same number appears in two menu labels and
            // is the one dialled.
            passenger_tel = json_MyOrder.getString("pnp_secret_no");
        } else {
            passenger_tel = json_MyOrder.getString("passenger_tel");
        }

        String[] str_menu = new String[]{"播放录音", "查看详情", "上报订单", "联系乘客 " + passenger_tel, "实时导航 " + passenger_tel};

        builder.setItems(str_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {

                // Read again at click time, so values saved after the dialog opened are used.
                final String APK_CONF_CALL_TEL = Utils_SharedPreferences.getPreferences().getString("APK_CONF_CALL_TEL", "");
                final String APK_CONF_VOICE_URL = Utils_SharedPreferences.getPreferences().getString("APK_CONF_VOICE_URL", "");

                switch (position) {
                    case 0:
                        // voicefile is the path part appended to the voice URL prefix.
                        voice_play_history(APK_CONF_VOICE_URL, json_MyOrder.getString("voicefile"));
                        break;
                    case 1:
                        // The details screen gets the order id as a long and the driver's stored
                        // position as Doubles. Double.valueOf throws if a stored coordinate is not
                        // numeric.
                        Intent intent = new Intent(activity, Activity_VerticalOrderDetail.class);
                        intent.putExtra("order_id", json_MyOrder.getLongValue("id"));
                        intent.putExtra("who_user_latitude", Double.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0")));
                        intent.putExtra("who_user_longitude", Double.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0")));
                        // PUSH_TITLE_CURRENT_SECKILL carries the whole order JSON as text for the
                        // details screen.
                        intent.putExtra("PUSH_TITLE_CURRENT_SECKILL", json_MyOrder.toJSONString());
                        activity.startActivity(intent);
                        break;
                    case 2:
                        // Opens the report menu on top of this one, for the same order.
                        showAlert_OrderItemDespire(activity, json_MyOrder);
                        break;
                    case 3:
                        // Does nothing when the call permission has not been granted.
                        callPhone(activity, APK_CONF_CALL_TEL, passenger_tel);
                        break;
                    case 4:
                        // Navigation starts from the driver's stored coordinates, passed as
                        // strings, and the order JSON is handed to NaviUtils.navigation2Place as
                        // is.
                        String user_latitude = Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0");
                        String user_longitude = Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0");

                        NaviUtils.navigation2Place(activity, user_latitude, user_longitude, json_MyOrder);
                        break;
                }
            }
        });

        builder.setIcon(R.drawable.ic_launcher);
        builder.create().show();
    }

    // 显示提示框，历史订单提示
    public static void showAlert_OrderItemHistory(final Activity activity, final JSONObject item) {
        // Unlike the menu for the driver's own orders, these values are read once when the dialog
        // is built, so later changes do not reach its click handlers.
        final String APK_CONF_VOICE_URL = Utils_SharedPreferences.getPreferences().getString("APK_CONF_VOICE_URL", "");
        final String APK_CONF_CALL_TEL = Utils_SharedPreferences.getPreferences().getString("APK_CONF_CALL_TEL", "");

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("");
        builder.setIcon(R.drawable.ic_launcher);

        // Three outcomes. A user_id other than -1 gives the four-item menu. A user_id of -1 with a
        // nonzero adapter_position gives the two-item menu with a grab option. A user_id of -1 at
        // adapter_position 0 sets no items, so only the empty title and icon show. A missing
        // user_id reads as 0 through getLongValue and takes the first branch.
        if (item.getLongValue("user_id") != -1) {
            String[] str_menu = new String[]{"播放录音", "查看详情", "联系司机 " + item.getString("user_carlicense"), "查看系统派单参与者"};
            builder.setItems(str_menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    switch (position) {
                        case 0:
                            // Plays through voice_play_history, using the prefix read when the
                            // dialog was built.
                            voice_play_history(APK_CONF_VOICE_URL, item.getString("voicefile"));
                            break;
                        case 1:
                            Intent intent = new Intent(activity, Activity_VerticalOrderDetail.class);
                            intent.putExtra("PUSH_TITLE_CURRENT_SECKILL", item.toJSONString());
                            intent.putExtra("order_id", item.getLongValue("id"));
                            intent.putExtra("who_user_latitude", Double.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0")));
                            intent.putExtra("who_user_longitude", Double.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0")));
                            activity.startActivity(intent);
                            break;
                        case 2:
                            // Dials the number in user_tel_car, while the menu label shows
                            // user_carlicense.
                            callPhone(activity, APK_CONF_CALL_TEL, item.getString("user_tel_car"));
                            break;
                        case 3:
                            // Opens the participant screen with the whole order JSON under
                            // jsonOrder.
                            Intent intentDistance = new Intent(activity, Activity_VerticalOrderDistance.class);
                            intentDistance.putExtra("jsonOrder", item.toJSONString());
                            activity.startActivity(intentDistance);
                            break;
                    }
                }
            });
        } else if (item.getIntValue("adapter_position") != 0) {
            // Two items: play the recording, or grab the order.
            String[] str_menu = new String[]{"播放录音", "接单"};

            builder.setItems(str_menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    switch (position) {
                        case 0:
                            voice_play_history(APK_CONF_VOICE_URL, item.getString("voicefile"));
                            break;
                        case 1:
                            // Grabs through actionSeckillHistory, passing the id and passenger
                            // coordinates as the strings stored in the item.
                            actionSeckillHistory(activity, item.getString("id"), item.getString("passenger_longitude"), item.getString("passenger_latitude"));
                            break;
                    }

                }
            });
        }

        builder.setIcon(R.drawable.ic_launcher);
        builder.create().show();
    }

    // 显示提示框，我的订单提示，上报订单
    public static void showAlert_OrderItemDespire(final Activity activity, final JSONObject json_MyOrder) {
        // The extended menu is used only when MULTI_FUNCTION_TITLE exists and is non-empty. Server
        // entries follow the three fixed report items, and the handler set is picked by total
        // size: 4, 5, or 6 and more. A title array that parses empty gives size 3, which matches
        // none of them, so the dialog shows no items.
        if (Utils_SharedPreferences.getPreferences().contains("MULTI_FUNCTION_TITLE") && ! "".equals(Utils_SharedPreferences.getPreferences().getString("MULTI_FUNCTION_TITLE", ""))) {
            // REMARK and ACTION are parsed in the same step as TITLE, so all three arrays come
            // from the same stored config.
            JSONArray multi_function_title = JSONArray.parseArray(Utils_SharedPreferences.getPreferences().getString("MULTI_FUNCTION_TITLE", ""));
            JSONArray multi_function_remark = JSONArray.parseArray(Utils_SharedPreferences.getPreferences().getString("MULTI_FUNCTION_REMARK", ""));
            JSONArray multi_function_action = JSONArray.parseArray(Utils_SharedPreferences.getPreferences().getString("MULTI_FUNCTION_ACTION", ""));

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("");
            builder.setIcon(R.drawable.ic_launcher);

            // The fixed items come first, so positions 0 to 2 always mean the three built-in
            // reports and server item i sits at position i + 3.
            JSONArray str_menu = new JSONArray() {{
                add("乘客爽约");
                add("乘客骂人");
                add("电话失联");
            }};
            // Server titles are appended after the fixed entries, in array order.
            str_menu.addAll(multi_function_title);

            // 填补处置措施
            String[] str_title = new String[str_menu.size()];
            // setItems takes a CharSequence array, so the JSON list is copied element by element
            // into a String array of the same size.
            for(int i = 0; i < str_menu.size();  i++){
                str_title[i] = str_menu.getString(i);
            }

            // 按菜单项数量设置对应的点击处理
            if (str_menu.size() == 4) {
                // Four items means one server action: position 3 uses index 0 of the remark and
                // action arrays.
                builder.setItems(str_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        final JSONObject user = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
                        // The three built-in reports all post order_id to
                        // api/pullBlackPassenger.do and differ only in despire_type: position 0
                        // sends 1, position 1 sends 2 and position 2 sends 4.
                        switch (position) {
                            case 0:
                                HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/pullBlackPassenger.do", new JSONObject(){{
                                    put("order_id", json_MyOrder.getString("id"));
                                    put("despire_type", 1);
                                }}, new IRequestCallBack() {
                                    public void onSuccess(String message, String content) {
                                        if (! "".equals(message)) {
                                            new ToastView(activity, message).showShort();
                                        }
                                    }

                                    public void onFailure(String message) {
                                        if (! "".equals(message)) {
                                            ToastView.showShort(activity, message);
                                        }
                                    }
                                });
                                break;
                            case 1:
                                HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/pullBlackPassenger.do", new JSONObject(){{
                                    put("order_id", json_MyOrder.getString("id"));
                                    put("despire_type", 2);
                                }}, new IRequestCallBack() {
                                    public void onSuccess(String message, String content) {
                                        if (! "".equals(message)) {
                                            new ToastView(activity, message).showShort();
                                        }
                                    }

                                    public void onFailure(String message) {
                                        if (! "".equals(message)) {
                                            ToastView.showShort(activity, message);
                                        }
                                    }
                                });
                                break;
                            case 2:
                                HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/pullBlackPassenger.do", new JSONObject(){{
                                    put("order_id", json_MyOrder.getString("id"));
                                    put("despire_type", 4);
                                }}, new IRequestCallBack() {
                                    public void onSuccess(String message, String content) {
                                        if (! "".equals(message)) {
                                            new ToastView(activity, message).showShort();
                                        }
                                    }

                                    public void onFailure(String message) {
                                        if (! "".equals(message)) {
                                            ToastView.showShort(activity, message);
                                        }
                                    }
                                });
                                break;
                            case 3:
                                // 如果有备注，则显示对话框
                                if (! "".equals(multi_function_remark.getString(0))) {
                                    // The action posts only when the user confirms, and cancel
                                    // just dismisses. The action string is a path appended to the
                                    // base URL, and the body names the order as id, not order_id
                                    // as the built-in reports do.
                                    DialogHelper.Confirm(activity, "提示", multi_function_remark.getString(0), "确定", new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // The confirmed post uses the action path at index 0,
                                            // read from the array captured when the menu was
                                            // built.
                                            HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + multi_function_action.getString(0), new JSONObject(){{
                                                put("id", json_MyOrder.getString("id"));
                                            }}, new IRequestCallBack() {
                                                public void onSuccess(String message, String content) {
                                                    if (! "".equals(message)) {
                                                        new ToastView(activity, message).showShort();
                                                    }
                                                }

                                                public void onFailure(String message) {
                                                    if (! "".equals(message)) {
                                                        ToastView.showShort(activity, message);
                                                    }
                                                }
                                            });
                                        }
                                    }, "取消", new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
                                    // With an empty remark the server action is posted at once,
                                    // with the same id body and message handling as the confirmed
                                    // path.
                                    HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + multi_function_action.getString(0), new JSONObject(){{
                                        put("id", json_MyOrder.getString("id"));
                                    }}, new IRequestCallBack() {
                                        public void onSuccess(String message, String content) {
                                            if (! "".equals(message)) {
                                                new ToastView(activity, message).showShort();
                                            }
                                        }

                                        public void onFailure(String message) {
                                            if (! "".equals(message)) {
                                                ToastView.showShort(activity, message);
                                            }
                                        }
                                    });
                                }
                                break;
                        }
                    }
                });
            }

            // 按菜单项数量设置对应的点击处理
            if (str_menu.size() == 5) {
                // Five items means two server actions, at positions 3 and 4, using indices 0 and
                // 1.
                builder.setItems(str_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        final JSONObject user = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
                        switch (position) {
                            case 0:
                                HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/pullBlackPassenger.do", new JSONObject(){{
                                    put("order_id", json_MyOrder.getString("id"));
                                    put("despire_type", 1);
                                }}, new IRequestCallBack() {
                                    public void onSuccess(String message, String content) {
                                        if (! "".equals(message)) {
                                            new ToastView(activity, message).showShort();
                                        }
                                    }

                                    public void onFailure(String message) {
                                        if (! "".equals(message)) {
                                            ToastView.showShort(activity, message);
                                        }
                                    }
                                });
                                break;
                            case 1:
                                HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/pullBlackPassenger.do", new JSONObject(){{
                                    put("order_id", json_MyOrder.getString("id"));
                                    put("despire_type", 2);
                                }}, new IRequestCallBack() {
                                    public void onSuccess(String message, String content) {
                                        if (! "".equals(message)) {
                                            new ToastView(activity, message).showShort();
                                        }
                                    }

                                    public void onFailure(String message) {
                                        if (! "".equals(message)) {
                                            ToastView.showShort(activity, message);
                                        }
                                    }
                                });
                                break;
                            case 2:
                                HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/pullBlackPassenger.do", new JSONObject(){{
                                    put("order_id", json_MyOrder.getString("id"));
                                    put("despire_type", 4);
                                }}, new IRequestCallBack() {
                                    public void onSuccess(String message, String content) {
                                        if (! "".equals(message)) {
                                            new ToastView(activity, message).showShort();
                                        }
                                    }

                                    public void onFailure(String message) {
                                        if (! "".equals(message)) {
                                            ToastView.showShort(activity, message);
                                        }
                                    }
                                });
                                break;
                            case 3:
                                // 如果有备注，则显示对话框
                                if (! "".equals(multi_function_remark.getString(0))) {
                                    DialogHelper.Confirm(activity, "提示", multi_function_remark.getString(0), "确定", new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + multi_function_action.getString(0), new JSONObject(){{
                                                put("id", json_MyOrder.getString("id"));
                                            }}, new IRequestCallBack() {
                                                public void onSuccess(String message, String content) {
                                                    if (! "".equals(message)) {
                                                        new ToastView(activity, message).showShort();
                                                    }
                                                }

                                                public void onFailure(String message) {
                                                    if (! "".equals(message)) {
                                                        ToastView.showShort(activity, message);
                                                    }
                                                }
                                            });
                                        }
                                    }, "取消", new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
                                    HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + multi_function_action.getString(0), new JSONObject(){{
                                        put("id", json_MyOrder.getString("id"));
                                    }}, new IRequestCallBack() {
                                        public void onSuccess(String message, String content) {
                                            if (! "".equals(message)) {
                                                new ToastView(activity, message).showShort();
                                            }
                                        }

                                        public void onFailure(String message) {
                                            if (! "".equals(message)) {
                                                ToastView.showShort(activity, message);
                                            }
                                        }
                                    });
                                }
                                break;
                            case 4:
                                // 如果有备注，则显示对话框
                                if (! "".equals(multi_function_remark.getString(1))) {
                                    // Position 4 maps to entry 1 of the remark and action arrays.
                                    // A remark or action array with fewer than two entries makes
                                    // getString(1) throw an index error.
                                    DialogHelper.Confirm(activity, "提示", multi_function_remark.getString(1), "确定", new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + multi_function_action.getString(1), new JSONObject(){{
                                                put("id", json_MyOrder.getString("id"));
                                            }}, new IRequestCallBack() {
                                                public void onSuccess(String message, String content) {
                                                    if (! "".equals(message)) {
                                                        new ToastView(activity, message).showShort();
                                                    }
                                                }

                                                public void onFailure(String message) {
                                                    if (! "".equals(message)) {
                                                        ToastView.showShort(activity, message);
                                                    }
                                                }
                                            });
                                        }
                                    }, "取消", new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
                                    HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + multi_function_action.getString(1), new JSONObject(){{
                                        put("id", json_MyOrder.getString("id"));
                                    }}, new IRequestCallBack() {
                                        public void onSuccess(String message, String content) {
                                            if (! "".equals(message)) {
                                                new ToastView(activity, message).showShort();
                                            }
                                        }

                                        public void onFailure(String message) {
                                            if (! "".equals(message)) {
                                                ToastView.showShort(activity, message);
                                            }
                                        }
                                    });
                                }
                                break;
                        }
                    }
                });
            }

            // 按菜单项数量设置对应的点击处理
            if (str_menu.size() >= 6) {
                // Same handlers again, with server item i mapped to entry i for every item.
                builder.setItems(str_title, new DialogInterface.OnClickListener() {
                    // With six or more items, positions 3 and 4 are handled explicitly, and every
                    // later position falls through to the shared branch at the end of the switch.
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        final JSONObject user = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
                        switch (position) {
                            case 0:
                                HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/pullBlackPassenger.do", new JSONObject(){{
                                    put("order_id", json_MyOrder.getString("id"));
                                    put("despire_type", 1);
                                }}, new IRequestCallBack() {
                                    public void onSuccess(String message, String content) {
                                        if (! "".equals(message)) {
                                            new ToastView(activity, message).showShort();
                                        }
                                    }

                                    public void onFailure(String message) {
                                        if (! "".equals(message)) {
                                            ToastView.showShort(activity, message);
                                        }
                                    }
                                });
                                break;
                            case 1:
                                HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/pullBlackPassenger.do", new JSONObject(){{
                                    put("order_id", json_MyOrder.getString("id"));
                                    put("despire_type", 2);
                                }}, new IRequestCallBack() {
                                    public void onSuccess(String message, String content) {
                                        if (! "".equals(message)) {
                                            new ToastView(activity, message).showShort();
                                        }
                                    }

                                    public void onFailure(String message) {
                                        if (! "".equals(message)) {
                                            ToastView.showShort(activity, message);
                                        }
                                    }
                                });
                                break;
                            case 2:
                                HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/pullBlackPassenger.do", new JSONObject(){{
                                    put("order_id", json_MyOrder.getString("id"));
                                    put("despire_type", 4);
                                }}, new IRequestCallBack() {
                                    public void onSuccess(String message, String content) {
                                        if (! "".equals(message)) {
                                            new ToastView(activity, message).showShort();
                                        }
                                    }

                                    public void onFailure(String message) {
                                        if (! "".equals(message)) {
                                            ToastView.showShort(activity, message);
                                        }
                                    }
                                });
                                break;
                            case 3:
                                // 如果有备注，则显示对话框
                                if (! "".equals(multi_function_remark.getString(0))) {
                                    DialogHelper.Confirm(activity, "提示", multi_function_remark.getString(0), "确定", new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + multi_function_action.getString(0), new JSONObject(){{
                                                put("id", json_MyOrder.getString("id"));
                                            }}, new IRequestCallBack() {
                                                public void onSuccess(String message, String content) {
                                                    if (! "".equals(message)) {
                                                        new ToastView(activity, message).showShort();
                                                    }
                                                }

                                                public void onFailure(String message) {
                                                    if (! "".equals(message)) {
                                                        ToastView.showShort(activity, message);
                                                    }
                                                }
                                            });
                                        }
                                    }, "取消", new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
                                    HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + multi_function_action.getString(0), new JSONObject(){{
                                        put("id", json_MyOrder.getString("id"));
                                    }}, new IRequestCallBack() {
                                        public void onSuccess(String message, String content) {
                                            if (! "".equals(message)) {
                                                new ToastView(activity, message).showShort();
                                            }
                                        }

                                        public void onFailure(String message) {
                                            if (! "".equals(message)) {
                                                ToastView.showShort(activity, message);
                                            }
                                        }
                                    });
                                }
                                break;
                            case 4:
                                // 如果有备注，则显示对话框
                                if (! "".equals(multi_function_remark.getString(1))) {
                                    DialogHelper.Confirm(activity, "提示", multi_function_remark.getString(1), "确定", new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + multi_function_action.getString(1), new JSONObject(){{
                                                put("id", json_MyOrder.getString("id"));
                                            }}, new IRequestCallBack() {
                                                public void onSuccess(String message, String content) {
                                                    if (! "".equals(message)) {
                                                        new ToastView(activity, message).showShort();
                                                    }
                                                }

                                                public void onFailure(String message) {
                                                    if (! "".equals(message)) {
                                                        ToastView.showShort(activity, message);
                                                    }
                                                }
                                            });
                                        }
                                    }, "取消", new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
                                    HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + multi_function_action.getString(1), new JSONObject(){{
                                        put("id", json_MyOrder.getString("id"));
                                    }}, new IRequestCallBack() {
                                        public void onSuccess(String message, String content) {
                                            if (! "".equals(message)) {
                                                new ToastView(activity, message).showShort();
                                            }
                                        }

                                        public void onFailure(String message) {
                                            if (! "".equals(message)) {
                                                ToastView.showShort(activity, message);
                                            }
                                        }
                                    });
                                }
                                break;
                            case 5:
                            default:
                                // Position p maps to server entry p − 3: position 5 gives index 2
                                // and position 7 gives index 4. The index is final so the nested
                                // confirm callback can capture it.
                                final int index = position - 3;
                                // 如果有备注，则显示对话框
                                if (! "".equals(multi_function_remark.getString(index))) {
                                    DialogHelper.Confirm(activity, "提示", multi_function_remark.getString(index), "确定", new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + multi_function_action.getString(index), new JSONObject(){{
                                                put("id", json_MyOrder.getString("id"));
                                            }}, new IRequestCallBack() {
                                                public void onSuccess(String message, String content) {
                                                    if (! "".equals(message)) {
                                                        new ToastView(activity, message).showShort();
                                                    }
                                                }

                                                public void onFailure(String message) {
                                                    if (! "".equals(message)) {
                                                        ToastView.showShort(activity, message);
                                                    }
                                                }
                                            });
                                        }
                                    }, "取消", new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
                                    HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + multi_function_action.getString(index), new JSONObject(){{
                                        put("id", json_MyOrder.getString("id"));
                                    }}, new IRequestCallBack() {
                                        public void onSuccess(String message, String content) {
                                            if (! "".equals(message)) {
                                                new ToastView(activity, message).showShort();
                                            }
                                        }

                                        public void onFailure(String message) {
                                            if (! "".equals(message)) {
                                                ToastView.showShort(activity, message);
                                            }
                                        }
                                    });
                                }
                                break;
                        }
                    }
                });
            }

            // Shows the dialog once, after whichever handler set matched.
            builder.setIcon(R.drawable.ic_launcher);
            builder.create().show();
        } else {
            // Fallback when no server actions are stored: only the three built-in reports, with
            // the same despire_type mapping of 1, 2 and 4.
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("");
            builder.setIcon(R.drawable.ic_launcher);

            String[] str_menu = new String[]{"乘客爽约", "乘客骂人", "电话失联"};

            builder.setItems(str_menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    final JSONObject user = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
                    switch (position) {
                        case 0:
                            // Position 0 posts despire_type 1 with the order's id as order_id.
                            HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/pullBlackPassenger.do", new JSONObject(){{
                                put("order_id", json_MyOrder.getString("id"));
                                put("despire_type", 1);
                            }}, new IRequestCallBack() {
                                public void onSuccess(String message, String content) {
                                    if (! "".equals(message)) {
                                        new ToastView(activity, message).showShort();
                                    }
                                }

                                public void onFailure(String message) {
                                    if (! "".equals(message)) {
                                        ToastView.showShort(activity, message);
                                    }
                                }
                            });
                            break;
                        case 1:
                            HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/pullBlackPassenger.do", new JSONObject(){{
                                put("order_id", json_MyOrder.getString("id"));
                                put("despire_type", 2);
                            }}, new IRequestCallBack() {
                                public void onSuccess(String message, String content) {
                                    if (! "".equals(message)) {
                                        new ToastView(activity, message).showShort();
                                    }
                                }

                                public void onFailure(String message) {
                                    if (! "".equals(message)) {
                                        ToastView.showShort(activity, message);
                                    }
                                }
                            });
                            break;
                        case 2:
                            HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/pullBlackPassenger.do", new JSONObject(){{
                                put("order_id", json_MyOrder.getString("id"));
                                put("despire_type", 4);
                            }}, new IRequestCallBack() {
                                public void onSuccess(String message, String content) {
                                    if (! "".equals(message)) {
                                        new ToastView(activity, message).showShort();
                                    }
                                }

                                public void onFailure(String message) {
                                    if (! "".equals(message)) {
                                        ToastView.showShort(activity, message);
                                    }
                                }
                            });
                            break;
                    }
                }
            });

            builder.setIcon(R.drawable.ic_launcher);
            builder.create().show();
        }
    }

    // 距离监听
    public static boolean isInListenDistance(double listen_distance) {
        // Returns whether an order at listen_distance lies within the user's listening range, and
        // on every call stores the answer as "1" or "0" under SP_is_in_listen_distance. The stored
        // setting is parsed as an int, so a decimal or non-numeric value throws
        // NumberFormatException.
        double APK_CONF_LISTEN_DISTANCE = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_listen_distance", "10000000"));

        // 10000000 is the no-limit sentinel that setDefaultLocalParam seeds and setLocalParam
        // restores when distance is switched off, so any distance passes here.
        if (APK_CONF_LISTEN_DISTANCE == 10000000) {
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_is_in_listen_distance", "1");
            return true;
        }

        // The bound is inclusive. Example: with a setting of 3000, a distance of 3000 returns true
        // and 3000.5 returns false.
        if (listen_distance <= APK_CONF_LISTEN_DISTANCE) {
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_is_in_listen_distance", "1");
            return true;
        }

        // Reached only when a limit is set and the distance exceeds it.
        Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_is_in_listen_distance", "0");
        return false;
    }
}
