/*
 * Sends asynchronous POST and GET requests through xUtils HttpUtils and reports each outcome
 * through an IRequestCallBack. post and get expect a JSON envelope with code, msg and object
 * fields. Code 200 passes msg and the object text to onSuccess, any other code passes msg to
 * onFailure, and a missing envelope or a parse error gives a fixed retry message. post_pure and
 * get_pure skip the envelope and pass the raw body on. Each call builds its own HttpUtils, so
 * requests share no state.
 */
package com.melvelin.callcar.wxpay.http;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.melvelin.utils.MyLogger;

public class HttpService {

    //post，有body 参数
    public static void post(final String url, RequestParams params, final IRequestCallBack callBack) {
        // The response arrives later on the library's callback, so post returns before any result
        // is known.
        new HttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                MyLogger.log("HttpService-result【"+url+"】:" + result);

                try {
                    JSONObject jsonObject = JSONObject.parseObject(result);
                    // A null parse result or a missing code is turned into a JSONException, so it
                    // takes the same catch path as malformed JSON.
                    if(jsonObject==null || jsonObject.getInteger("code")==null){
                        throw new JSONException("no code in response");
                    }
                    //"code":xxx  "msg":"xxxxxx" "object":xxxxxx
                    if(jsonObject.getInteger("code")==200){
                        // Example: {"code":200,"msg":"ok","object":{"id":1}} gives onSuccess("ok",
                        // "{\"id\":1}"), because getString turns a nested object back into JSON
                        // text.
                        callBack.onSuccess(jsonObject.getString("msg"),jsonObject.getString("object"));
                    }else{
                        // Any other code, such as 500 with msg "error", reports only the server's
                        // msg, and object is dropped.
                        callBack.onFailure(jsonObject.getString("msg"));
                    }

                } catch (JSONException e) {
                    // A JSONException thrown from inside callBack.onSuccess also lands here, so
                    // onFailure can follow onSuccess.
                    e.printStackTrace();
                    callBack.onFailure("网络链接异常 请清空当前任务后重启应用或重启机器");
                }
            }

            @Override
            public void onFailure(HttpException e, String msg) {
                // Transport errors ignore the library's message and always report the same fixed
                // text. callBack must be non-null here.
                callBack.onFailure("网络链接异常 请清空当前任务后重启应用或重启机器");
            }
        });
    }


    //post，有body 参数   无code验证  拿到的直接是object
    public static void post_pure(final String url, RequestParams params, final IRequestCallBack callBack) {
        new HttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                MyLogger.log(url+"  HttpService-result:" + result);
                // There is no envelope check: the raw body, JSON or not, becomes the object
                // argument, and msg is a fixed label.
                callBack.onSuccess("post_pure success",result);
            }

            @Override
            public void onFailure(HttpException e, String msg) {
                // Only this failure path tolerates a null callBack; onSuccess above uses it
                // without a check.
                if(callBack!=null){
                    callBack.onFailure(msg);
                }
            }
        });
    }



    //=================================================================================================================//


    /**
     * GET 请求
     */
    public static void get(final String url, RequestParams params,
                           final IRequestCallBack callBack) {
        // Handles the envelope the same way as post; only the HTTP method and the failure path
        // differ.
        new HttpUtils().send(HttpRequest.HttpMethod.GET, url, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String result = responseInfo.result;
                        MyLogger.log("HttpService-result【"+url+"】:" + result);

                        try {
                            JSONObject jsonObject = JSONObject.parseObject(result);
                            if(jsonObject==null || jsonObject.getInteger("code")==null){
                                throw new JSONException("no code in response");
                            }
                            //"code":xxx  "msg":"xxxxxx" "object":xxxxxx
                            if(jsonObject.getInteger("code")==200){
                                callBack.onSuccess(jsonObject.getString("msg"),jsonObject.getString("object"));
                            }else{
                                callBack.onFailure(jsonObject.getString("msg"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            callBack.onFailure("网络链接异常 请清空当前任务后重启应用或重启机器");
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String msg) {
                        // On a transport failure the library's own message is passed on, not
                        // post's fixed text.
                        if(callBack!=null){
                            callBack.onFailure(msg);
                        }
                    }
                });
    }


    public static void get_pure(final String url, RequestParams params, final IRequestCallBack callBack) {
        new HttpUtils().send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                // Works like post_pure but does not log the body.
                callBack.onSuccess("get_pure success",result);
            }

            @Override
            public void onFailure(HttpException e, String msg) {
                if(callBack!=null){
                    callBack.onFailure(msg);
                }
            }
        });
    }



}
