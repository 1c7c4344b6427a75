/*
 * Success receives msg and object text; failure receives an error number and a message.
 */
package com.melvelin.common;

/**
 * 描述: 二次封装秒杀订单的网络请求类，接口回调
 */

public interface InterfaceSeckillOrder {


    void onSuccessSeckillOrder(String msg, String object);

    void onFailureSeckillOrder(String errorNo, String strMsg);

}
