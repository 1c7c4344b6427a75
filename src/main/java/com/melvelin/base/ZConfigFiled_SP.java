/*
 * Names the keys under which values are kept in shared preferences. Each constant's value is the
 * string actually stored, so changing a value leaves data saved under the old key unread. The keys
 * cover the signed-in user, the chosen server base URL, location samples with previous-value
 * pairs, feature settings, running-state flags, and timestamps used for throttling.
 */
package com.melvelin.base;

public class ZConfigFiled_SP {
    /**
     * Holds the user record as JSON text; the QR popup parses it and reads its user_wechat_qrcode
     * field.
     */
    public static final String SP_user = "SP_user";
    public static final String SP_user_password = "SP_user_password";
    /**
     * Stored base URL that the QR popup puts in front of the user's QR image path.
     */
    public static final String SP_choose_base_url = "SP_choose_base_url";

    public static final String SP_last_running_activity = "SP_last_running_activity";
    public static final String SP_user_tel_car = "SP_user_tel_car";
    public static final String SP_check_permission = "SP_check_permission";
    public static final String SP_check_privacy = "SP_check_privacy";
    public static final String SP_is_application_init_tencent_map = "SP_is_application_init_tencent_map";
    public static final String SP_data_point = "SP_data_point";
    public static final String SP_data_point_relation = "SP_data_point_relation";
    public static final String SP_check_institution_time = "SP_check_institution_time";
    public static final String SP_device_id = "SP_device_id";
    public static final String SP_order_current = "SP_order_current";
    public static final String SP_order_current_distance = "SP_order_current_distance";
    public static final String SP_user_longitude = "SP_user_longitude";
    public static final String SP_user_latitude = "SP_user_latitude";
    /**
     * Each _last key pairs with the key of the same name without the suffix, keeping the previous
     * longitude, latitude or bearing alongside the current one.
     */
    public static final String SP_user_longitude_last = "SP_user_longitude_last";
    public static final String SP_user_latitude_last = "SP_user_latitude_last";
    public static final String SP_user_accuracy = "SP_user_accuracy";
    public static final String SP_user_direction_bearing = "SP_user_direction_bearing";
    public static final String SP_user_direction_bearing_last = "SP_user_direction_bearing_last";
    public static final String SP_user_speed = "SP_user_speed";

    public static final String SP_time_ptt_check_success = "SP_time_ptt_check_success";


    /**
     * The keys from here through SP_setting_is_join_success name setting switches, along with the
     * music type and the listen distance.
     */
    public static final String SP_setting_is_encrypt = "SP_setting_is_encrypt";
    public static final String SP_setting_is_ptt = "SP_setting_is_ptt";
    public static final String SP_setting_is_navi = "SP_setting_is_navi";
    public static final String SP_setting_music_type = "SP_setting_music_type";
    public static final String SP_setting_is_webrtc = "SP_setting_is_webrtc";
    public static final String SP_setting_is_pttpop = "SP_setting_is_pttpop";
    public static final String SP_setting_is_popup = "SP_setting_is_popup";
    public static final String SP_setting_listen_distance = "SP_setting_listen_distance";

    public static final String SP_setting_is_chat = "SP_setting_is_chat";
    public static final String SP_setting_is_play_tone = "SP_setting_is_play_tone";
    public static final String SP_setting_is_order_success = "SP_setting_is_order_success";
    public static final String SP_setting_is_join_success = "SP_setting_is_join_success";

    public static final String SP_is_in_listen_distance = "SP_is_in_listen_distance";

    /**
     * The SP_is_running_ keys name state flags for the app, trip, navigation, alarm and
     * foreground.
     */
    public static final String SP_is_running_app = "SP_is_running_app";
    public static final String SP_is_running_trip = "SP_is_running_trip";
    public static final String SP_is_running_navi = "SP_is_running_navi";
    public static final String SP_is_running_alarm = "SP_is_running_alarm";
    public static final String SP_is_running_front = "SP_is_running_front";
    public static final String SP_order_distanceVal = "SP_order_distanceVal";
    public static final String SP_order_distanceStr = "SP_order_distanceStr";
    public static final String SP_order_durationVal = "SP_order_durationVal";
    public static final String SP_order_durationStr = "SP_order_durationStr";
    public static final String SP_order_current_my = "SP_order_current_my";
    public static final String SP_notification_content = "SP_notification_content";
    public static final String SP_push_body = "SP_push_body";


    /**
     * Unlike most keys here, the stored string differs from the constant's name, so existing data
     * lives under SP_point_download_date.
     */
    public static final String SP_point_set_time = "SP_point_download_date";//点位文件 下载时间
    /**
     * Likewise, this is stored under SP_cache_download_date rather than under the constant's name.
     */
    public static final String SP_cache_set_time = "SP_cache_download_date";//缓存文件 解压时间


    public static final String SP_success_time = "SP_success_time";

    public static final String SP_time_location_timestamp = "SP_time_location_timestamp";
    /**
     * Pairs with the key above in the same way as the location _last keys.
     */
    public static final String SP_time_location_timestamp_last = "SP_time_location_timestamp_last";


    public static final String SP_time_order_show_seckill = "SP_time_order_show_seckill";

    /**
     * BaseActivity stores epoch seconds here as a string and skips its notification dialog for six
     * hours after that time.
     */
    public static final String SP_time_show_notification = "SP_time_show_notification";
    public static final String SP_voice_end_time = "SP_voice_end_time";

}
