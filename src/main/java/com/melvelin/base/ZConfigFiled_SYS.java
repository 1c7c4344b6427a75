/*
 * Names configuration keys for features, certificate requirements, audio volumes, chat and
 * talk-back servers, updates, distance checks, offline cache, payment, a multi-function entry and
 * the map center. APK_CONF_CALL_TEL is read from shared preferences by the QR popup, which falls
 * back to a default number when the key is absent. Each value is a key string, and almost all of
 * them match their constant names.
 */
package com.melvelin.base;

public class ZConfigFiled_SYS {
    //证书（类型 合集）
    public static final String APK_CONF_IS_CERTIFICATE = "APK_CONF_IS_CERTIFICATE";
    /**
     * One key per certificate type follows the overall APK_CONF_IS_CERTIFICATE entry, and each
     * differs from it only by its suffix.
     */
    public static final String APK_CONF_IS_CERTIFICATE_XSZ = "APK_CONF_IS_CERTIFICATE_XSZ";
    public static final String APK_CONF_IS_CERTIFICATE_JSZ = "APK_CONF_IS_CERTIFICATE_JSZ";
    public static final String APK_CONF_IS_CERTIFICATE_JDK = "APK_CONF_IS_CERTIFICATE_JDK";
    public static final String APK_CONF_IS_CERTIFICATE_SFZ = "APK_CONF_IS_CERTIFICATE_SFZ";
    public static final String APK_CONF_IS_CERTIFICATE_CL = "APK_CONF_IS_CERTIFICATE_CL";
    public static final String APK_CONF_IS_CERTIFICATE_YYZ = "APK_CONF_IS_CERTIFICATE_YYZ";
    public static final String APK_CONF_IS_CERTIFICATE_ZGZ = "APK_CONF_IS_CERTIFICATE_ZGZ";

    //播报 声音的 大小 和  PTT音频的大小
    public static final String APK_PTT_VOLUME = "APK_PTT_VOLUME";
    public static final String APK_CONF_TEL_PLAY_RAISE = "APK_CONF_TEL_PLAY_RAISE";
    public static final String APK_CONF_TEL_PLAY_LEVEL = "APK_CONF_TEL_PLAY_LEVEL";

    public static final String APK_CONF_IS_OPEN_DISTANCE = "APK_CONF_IS_OPEN_DISTANCE";
    public static final String APK_CONF_SECKILL_TYPE = "APK_CONF_SECKILL_TYPE";
    public static final String APK_CONF_IS_OPEN_SEARCH_CAR = "APK_CONF_IS_OPEN_SEARCH_CAR";
    public static final String APK_CONF_IS_OPEN_REWARD = "APK_CONF_IS_OPEN_REWARD";
    public static final String APK_CONF_IS_ENCRYPT = "APK_CONF_IS_ENCRYPT";
    public static final String APK_CONF_IS_CHAT = "APK_CONF_IS_CHAT";
    public static final String APK_CONF_IS_PTT = "APK_CONF_IS_PTT";
    public static final String APK_CONF_IS_SHARE_PASSENGER = "APK_CONF_IS_SHARE_PASSENGER";
    public static final String APK_CONF_IS_SHOW_CARCOUNT = "APK_CONF_IS_SHOW_CARCOUNT";
    public static final String APK_CONF_IS_SHOW_INSTITUTION = "APK_CONF_IS_SHOW_INSTITUTION";
    public static final String APK_CONF_IS_GPS = "APK_CONF_IS_GPS";
    /**
     * The QR popup reads this key to fill in its phone number text.
     */
    public static final String APK_CONF_CALL_TEL = "APK_CONF_CALL_TEL";
    public static final String APK_CONF_VOICE_URL = "APK_CONF_VOICE_URL";

    public static final String APK_CONF_COUNT_SECOND = "APK_CONF_COUNT_SECOND";
    public static final String APK_CONF_UPLOAD_POSITION_ACCURACY = "APK_CONF_UPLOAD_POSITION_ACCURACY";
    public static final String APK_CONF_UPLOAD_POSITION = "APK_CONF_UPLOAD_POSITION";
    /**
     * The value is APK_PTT_VOLUME, the same string as that constant's, so both constants read and
     * write a single stored entry, and a change through either shows up in both.
     */
    public static final String APK_CHAT_VOLUME = "APK_PTT_VOLUME";

    public static final String APK_CHAT_INDEPENDENT = "APK_CHAT_INDEPENDENT";
    //xmpp 信息
    public static final String XMPP_HOST_MAIN = "XMPP_HOST_MAIN";
    /**
     * The host, port, domain, room and user name for the main chat server are each kept under
     * their own key.
     */
    public static final String XMPP_PORT_MAIN = "XMPP_PORT_MAIN";
    public static final String XMPP_DOMAIN_MAIN = "XMPP_DOMAIN_MAIN";
    public static final String XMPP_ROOM_MAIN = "XMPP_ROOM_MAIN";
    public static final String XMPP_USERNAME_MAIN = "XMPP_USERNAME_MAIN";
    //对讲信息
    public static final String APK_PTT_TYPE = "APK_PTT_TYPE";
    /**
     * The talk-back group has a separate key for each of the server URL, port, room, rate, and the
     * Opus send, receive and decrypt entries.
     */
    public static final String APK_PTT_URL = "APK_PTT_URL";
    public static final String APK_PTT_PORT = "APK_PTT_PORT";
    public static final String APK_PTT_ROOM = "APK_PTT_ROOM";
    public static final String APK_PTT_RATE = "APK_PTT_RATE";
    public static final String APK_PTT_OPUS_SEND = "APK_PTT_OPUS_SEND";
    public static final String APK_PTT_OPUS_RECEIVE = "APK_PTT_OPUS_RECEIVE";
    public static final String APK_PTT_OPUS_DECRYPT = "APK_PTT_OPUS_DECRYPT";


    //版本信息
    public static final String APK_UPDATE_IS_OPEN_MANUAL = "APK_UPDATE_IS_OPEN_MANUAL";
    /**
     * The version name and code are stored apart from the info text and the download address, and
     * the manual-update switch is a separate key.
     */
    public static final String APK_UPDATE_VERNAME = "APK_UPDATE_VERNAME";
    public static final String APK_UPDATE_VERCODE = "APK_UPDATE_VERCODE";
    public static final String APK_UPDATE_INFO = "APK_UPDATE_INFO";
    public static final String APK_UPDATE_DOWNLOAD = "APK_UPDATE_DOWNLOAD";


    //验单距离
    public static final String TRUE_DISTANCE_FENCE = "TRUE_DISTANCE_FENCE";
    /**
     * The distance-check group ends with its own SET_TIME and IS_OPEN keys, and the offline-cache
     * group below follows the same pattern.
     */
    public static final String TRUE_DISTANCE_STRAIGHT = "TRUE_DISTANCE_STRAIGHT";
    public static final String TRUE_DISTANCE_CORRECT = "TRUE_DISTANCE_CORRECT";
    public static final String TRUE_DISTANCE_SET_TIME = "TRUE_DISTANCE_SET_TIME";
    public static final String TRUE_DISTANCE_IS_OPEN = "TRUE_DISTANCE_IS_OPEN";


    //离线缓存
    public static final String TRUE_CACHE_ZIP_URL = "TRUE_CACHE_ZIP_URL";
    public static final String TRUE_CACHE_SET_TIME = "TRUE_CACHE_SET_TIME";
    public static final String TRUE_CACHE_IS_OPEN = "TRUE_CACHE_IS_OPEN";


    //微信支付
    public static final String WXPAY_IS_OPEN = "WXPAY_IS_OPEN";
    /**
     * Payment has open and check switches, plus a title key and a content key for each of types 1
     * and 2.
     */
    public static final String WXPAY_IS_CHECK = "WXPAY_IS_CHECK";
    public static final String WXPAY_TYPE_1_TITLE = "WXPAY_TYPE_1_TITLE";
    public static final String WXPAY_TYPE_1_CONTENT = "WXPAY_TYPE_1_CONTENT";
    public static final String WXPAY_TYPE_2_TITLE = "WXPAY_TYPE_2_TITLE";
    public static final String WXPAY_TYPE_2_CONTENT = "WXPAY_TYPE_2_CONTENT";

    //多功能
    public static final String MULTI_FUNCTION_TITLE = "MULTI_FUNCTION_TITLE";
    /**
     * The multi-function entry is split into title, action and remark keys.
     */
    public static final String MULTI_FUNCTION_ACTION = "MULTI_FUNCTION_ACTION";
    public static final String MULTI_FUNCTION_REMARK = "MULTI_FUNCTION_REMARK";


    public static final String MAP_CENTER_LATITUDE = "MAP_CENTER_LATITUDE";
    public static final String MAP_CENTER_LONGITUDE = "MAP_CENTER_LONGITUDE";
}
