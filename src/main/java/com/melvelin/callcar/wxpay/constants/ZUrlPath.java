/*
 * Holds one fixed endpoint URL for starting payment on an order.
 */
package com.melvelin.callcar.wxpay.constants;

/**
 * 描述: Url路径匹配文件
 */

public class ZUrlPath {

    public static final String URL_wxpayOrderPayStart = "http://test.example/wxpay/wxpayOrderPayStart"; //下单调用微信支付的接口
}
