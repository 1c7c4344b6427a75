/*
 * Groups constants shared across the app: string keys for broadcasts and push titles, map zoom
 * levels, Handler message codes, two user-facing prompt texts and fully qualified service class
 * names. Every member is a public static final primitive or String literal, so each one is a
 * compile-time constant copied into the classes that use it. Changing a value therefore means
 * rebuilding those classes too. Nothing here holds state.
 */
package com.melvelin.base;

/** 内部用常量. */
public class ZConstants {
    // 广播
    /** 显示吐司 */
    public static final String RECEIVER_SHOW_TOAST = "RECEIVER_SHOW_TOAST";

    /** 显示位置改变 */
    public static final String RECEIVER_CHANGE_LOCATION = "RECEIVER_CHANGE_LOCATION";

    /** 显示所有位置 */
    public static final String RECEIVER_SHOW_ALL_POSITION = "RECEIVER_SHOW_ALL_POSITION";

    /** 语音播放结束 */
    public static final String RECEIVER_VOICE_PLAY_END = "RECEIVER_VOICE_PLAY_END";

    /** 语音计数结束 */
    public static final String RECEIVER_VOICE_COUNT_END = "RECEIVER_VOICE_COUNT_END";


    /**PUSH_TITLE_*/
    /** 秒杀 */
    public static final String PUSH_CLIENT_SECKILL = "PUSH_CLIENT_SECKILL";
    /** 警报播放完毕 */
    public static final String PUSH_TITLE_ALARM_PLAYED = "PUSH_TITLE_ALARM_PLAYED";
    /**
     * Each push title's value repeats its own constant name, so every title string is distinct and
     * a received title can be matched with equals.
     */
    public static final String PUSH_TITLE_CHAT = "PUSH_TITLE_CHAT";
    public static final String PUSH_TITLE_CURRENT_SECKILL = "PUSH_TITLE_CURRENT_SECKILL";
    public static final String PUSH_TITLE_DOWNLINE = "PUSH_TITLE_DOWNLINE";
    public static final String PUSH_TITLE_DOWNLOAD = "PUSH_TITLE_DOWNLOAD";
    public static final String PUSH_TITLE_FLUSH_HOME = "PUSH_TITLE_FLUSH_HOME";
    public static final String PUSH_TITLE_HISTORY_SECKILL = "PUSH_TITLE_HISTORY_SECKILL";
    /** 定位 */
    public static final String PUSH_TITLE_LOCATION = "PUSH_TITLE_LOCATION";
    /** 订单取消 */
    public static final String PUSH_TITLE_ORDER_CANCEL = "PUSH_TITLE_ORDER_CANCEL";
    /** 订单取消 我的 */
    public static final String PUSH_TITLE_ORDER_CANCEL_MY = "PUSH_TITLE_ORDER_CANCEL_MY";
    public static final String PUSH_TITLE_PING = "PUSH_TITLE_PING";
    public static final String PUSH_TITLE_PLAY = "PUSH_TITLE_PLAY";
    public static final String PUSH_TITLE_PTT_ADMIN = "PUSH_TITLE_PTT_ADMIN";
    public static final String PUSH_TITLE_PTT_AUDIO = "PUSH_TITLE_PTT_AUDIO";
    public static final String PUSH_TITLE_PTT_CHECK = "PUSH_TITLE_PTT_CHECK";
    public static final String PUSH_TITLE_PTT_END = "PUSH_TITLE_PTT_END";
    public static final String PUSH_TITLE_PTT_START = "PUSH_TITLE_PTT_START";
    public static final String PUSH_TITLE_TALKIE = "PUSH_TITLE_TALKIE";
    /** 吐司 */
    public static final String PUSH_TITLE_TOAST = "PUSH_TITLE_TOAST";
    /** 上传位置文件 */
    public static final String PUSH_TITLE_UPLOAD_POSITIONS_FILE = "PUSH_TITLE_UPLOAD_POSITIONS_FILE";

    /**map*/
    /** 地图内外等级。 */
    public static final int MAP_LEVEL_INNER = 15;
    /**
     * Zoom levels rise from OUTER 13 through INNER 15 to SELF 17, and a larger level shows a
     * smaller area more closely.
     */
    public static final int MAP_LEVEL_OUTER = 13;
    public static final int MAP_LEVEL_SELF = 17;
    /** 默认 2D 地图 */
    public static final float MAP_DEFAULT_LEVEL_2D = 16.2f;
    /** 默认 3D 地图 */
    public static final float MAP_DEFAULT_LEVEL_3D = 14.2F;

    /** 显示所有位置 */
    public static final int HANDLER_SHOW_ALL_POSITION = 10001;
    /** 列表适配器 初始化 */
    public static final int HANDLER_INIT_LVADAPTER = 10002;
    /** 地图类型 */
    public static final int HANDLER_MAP_TYPE = 10003;
    /**
     * The HANDLER_ codes use 10001, 10002, 10003 and 10009, so no two HANDLER_ codes clash.
     */
    public static final int HANDLER_SHOW_SELF_LOCATION = 10009;
    /** BQ：您有违规记录 无法使用平台 */
    public static final String BQ_DESPIRE_COUNT = "你有违规记录 无法使用平台";
    /** 确认联系乘客吗 */
    public static final String BQ_PASSAGER = "确定联系乘客吗？点此联系乘客  O(∩_∩)O";

    /**
     * Each WHAT_ code appears once (21 to 24, 27, 28, 31, 32, 41, 43, 61, 71 and 81), which lets a
     * single switch on Message.what tell them apart.
     */
    public static final int WHAT_voice_played = 27;

    public static final int WHAT_seckill_hide = 28;

    public static final int WHAT_order_seckill = 31;
    public static final int WHAT_order_finish = 32;
    public static final int WHAT_init_can_seckill = 41;
    public static final int WHAT_init_cant_seckill = 43;
    /**
     * These service class names sit in the com.system.amap package, outside this app's own
     * package. Because they are plain strings, they can be named without a compile-time reference
     * to those classes.
     */
    public static final String SERVICE_NAME_AMAP = "com.system.amap.AmapGpsAndroid8Service";
    public static final String SERVICE_NAME_PTT_UDP = "com.system.amap.PTTAndroid8UdpService";
    public static final String SERVICE_NAME_PTT_XMPP = "com.system.amap.PTTAndroid8XmppService";
    public static final int WHAT_show_passenger = 21;
    public static final int WHAT_voice_download = 22;
    public static final int WHAT_voice_download_success = 23;
    public static final int WHAT_voice_download_failure = 24;
    public static final int WHAT_clear_map = 81;
    public static final int WHAT_location_xmpp = 61;
    public static final int WHAT_hidden_distance = 71;
}
