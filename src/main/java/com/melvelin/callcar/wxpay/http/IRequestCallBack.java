/*
 * Receives a request outcome: msg plus object text, or one failure message.
 */
package com.melvelin.callcar.wxpay.http;

public interface IRequestCallBack {

    void onSuccess(String msg, String object);
    void onFailure(String info);

}
