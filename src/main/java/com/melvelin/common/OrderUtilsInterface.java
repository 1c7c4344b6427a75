/*
 * A success-only callback that receives msg and object text; it has no failure method.
 */
package com.melvelin.common;

/**
 * 描述: 二次封装工单的网络请求类，接口回调
 */

public interface OrderUtilsInterface {


    void onSuccessSeckillOrder(String msg, String object);
}
