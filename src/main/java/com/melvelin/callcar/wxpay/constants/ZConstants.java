package com.melvelin.callcar.wxpay.constants;

/**
 * Static constants only; APP_ID is read directly, so no instance is needed.
 */
public class ZConstants {
    /**
     * 商户中心注册分配的 应用ID
     *      * 各商户在微信开放平台注册开发者帐号,创建自己的应用,微信分配的
     *      * AppId 是每个app的唯一标识
     */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
}
