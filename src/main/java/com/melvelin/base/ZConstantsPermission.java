/*
 * Fixed request codes for runtime permission prompts, numbered 10001 to 10007 with no value
 * repeated, so a permission result can be traced back to the request that asked for it.
 */
package com.melvelin.base;

public class ZConstantsPermission {

    /** 请求手机定位权限. */
    public final static int REQUEST_CODE_SJDWQX = 10001;
    /** 请求拨打电话权限. */
    public final static int REQUEST_CODE_BDDHQX = 10002;
    /** 请求通知栏权限. */
    public final static int REQUEST_CODE_TZLQX = 10003;
    /** 请求悬浮窗权限. */
    public final static int REQUEST_CODE_XFCQX = 10004;
    /** 请求麦克风权限. */
    public final static int REQUEST_CODE_MKFQX = 10005;
    /** 请求摄像头权限. */
    public final static int REQUEST_CODE_SXTQX = 10006;
    public final static int REQUEST_CODE_DQXCQX = 10007;
}
