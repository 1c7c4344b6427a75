/*
 * Result contract for HttpService: a server message and payload, or an error message.
 */
package com.melvelin.http;

public interface IRequestCallBack {

    void onSuccess(String msg, String object);

    void onFailure(String msg);
}
