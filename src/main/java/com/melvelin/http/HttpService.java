/*
 * Sends POST requests through xUtils HttpUtils and reports each result to an IRequestCallBack as a
 * message and an "object" string. Every method adds the encryptionToken header from Util_AES.
 * Three of the methods parse a JSON envelope in which a "code" of 200 means success, and they pass
 * on its "msg" and "object". post_login stores an "SP_setting_is_encrypt" flag taken from the
 * reply's "type" field, and post reads that same key to choose between an encoded and a plain
 * "data" body, so post_login is expected to run before post. post also needs a stored "SP_user"
 * JSON that holds "token_jwt" and "id".
 */
package com.melvelin.http;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.melvelin.application.MyApplication;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Util_AES;
import com.melvelin.utils.Utils_SharedPreferences;

public class HttpService {

    /**
     * Sends the caller's params and records from the reply whether the server uses encryption
     * before it reports success or failure. A transport error and a reply that fails to parse both
     * end in the same fixed network-error message.
     */
    public static void post_login(final String url, RequestParams params, final IRequestCallBack callBack) {

        HttpUtils httpUtils = new HttpUtils();
        params.addHeader("Cache-Control", "no-cache");  // 直接请求新的资源，跳过查询缓存，保证为最新版
        params.addHeader("encryptionToken", Util_AES.getHeaderEncryptionToken());
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                String result = objectResponseInfo.result;
                MyLogger.log("HttpService-post_login-return【" + url + "】:" + result);
                try {
                    JSONObject jsonObject = JSONObject.parseObject(result);
                    // Every login reply that parses rewrites the flag. It becomes "YES" only when
                    // "type" is exactly "encrypt", and "NO" when the key is missing or holds any
                    // other value, so a "YES" from an earlier login does not carry over.
                    if(jsonObject.containsKey("type")){
                        if("encrypt".equals(
                                jsonObject.getString("type"))){
                            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_setting_is_encrypt","YES");
                        }else{
                            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_setting_is_encrypt","NO");
                        }
                    }else{
                        Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_setting_is_encrypt","NO");
                    }


                    // The flag is stored before the code is checked, so a rejected login whose
                    // "type" is "encrypt" still switches later post calls to encoded bodies.
                    Integer code = jsonObject.getInteger("code");
                    if (code == 200) {
                        callBack.onSuccess(
                                jsonObject.getString("msg"),
                                jsonObject.getString("object")
                        );
                    } else {
                        callBack.onFailure(jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure("网络链接异常 请清空当前任务后重启应用或重启机器");

                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                callBack.onFailure("网络链接异常 请清空当前任务后重启应用或重启机器");

            }
        });
    }

    /**
     * Builds the body from the caller's postJSON, and changes that object in place by adding
     * "timestamp" and "user_id" to it.
     */
    public static void post(final String url, JSONObject postJSON, final IRequestCallBack callBack) {

        // The logged-in user is read from the "SP_user" preference. Its "token_jwt" goes out as a
        // separate body field, and its "id" goes inside the data.
        JSONObject jsonObject = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
        RequestParams params = new RequestParams();
        params.addHeader("Cache-Control", "no-cache");  // 直接请求新的资源，跳过查询缓存，保证为最新版
        params.addHeader("encryptionToken", Util_AES.getHeaderEncryptionToken());
        params.addBodyParameter("token_jwt", jsonObject.getString("token_jwt"));
        // The timestamp is in whole seconds, so 1234567 ms becomes 1234.
        postJSON.put("timestamp",System.currentTimeMillis()/1000);
        postJSON.put("user_id",jsonObject.getString("id"));

        // A missing flag counts as "NO", so before any post_login the JSON is sent unchanged with
        // type "plain". With "YES", the JSON text is passed through Util_AES.encode and the "type"
        // field is set to "encrypt".
        if("YES".equals(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_encrypt","NO"))){
            params.addBodyParameter("data", Util_AES.encode(
                    postJSON.toJSONString()
            ));
            params.addBodyParameter("type","encrypt");
        }else{
            params.addBodyParameter("data", postJSON.toJSONString());
            params.addBodyParameter("type","plain");
        }

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                String result = objectResponseInfo.result;
                MyLogger.log("HttpService-post-return【" + url + "】:" + result);
                try {
                    JSONObject jsonObject = JSONObject.parseObject(result);
                    Integer code = jsonObject.getInteger("code");
                    if (code == 200) {
                        // Decoding depends on each reply's own "type" field, not on the stored
                        // flag. Only an "encrypt" reply has its "object" run through
                        // Util_AES.decode; any other type, or no type, returns "object" unchanged.
                        if(jsonObject.containsKey("type")){
                            if("encrypt".equals(
                                    jsonObject.getString("type"))){
                                String decode = Util_AES.decode(jsonObject.getString("object"));
                                MyLogger.log("HttpService-post-decode【" + url + "】:" + decode);
                                callBack.onSuccess(
                                        jsonObject.getString("msg"),
                                        decode
                                );
                            }else{
                                callBack.onSuccess(
                                        jsonObject.getString("msg"),
                                        jsonObject.getString("object")
                                );
                            }
                        }else{
                            callBack.onSuccess(
                                    jsonObject.getString("msg"),
                                    jsonObject.getString("object")
                            );
                        }
                    } else {
                        callBack.onFailure(jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure("网络链接异常 请清空当前任务后重启应用或重启机器");

                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                callBack.onFailure("网络链接异常 请清空当前任务后重启应用或重启机器");

            }
        });
    }

    /**
     * Handles the envelope like post_login, but adds no Cache-Control header and leaves the
     * encryption flag alone. Apart from the added header, the caller's params are sent as given.
     */
    public static void post_request_param(final String url, RequestParams params, final IRequestCallBack callBack) {

        HttpUtils httpUtils = new HttpUtils();
        params.addHeader("encryptionToken", Util_AES.getHeaderEncryptionToken());
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                String result = objectResponseInfo.result;
                MyLogger.log("HttpService-post_request_param-return【" + url + "】:" + result);

                try {
                    JSONObject jsonObject = JSONObject.parseObject(result);
                    Integer code = jsonObject.getInteger("code");
                    if (code == 200) {
                        callBack.onSuccess(
                                jsonObject.getString("msg"),
                                jsonObject.getString("object")
                        );
                    } else {
                        callBack.onFailure(jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure("网络链接异常 请清空当前任务后重启应用或重启机器");
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                callBack.onFailure("网络链接异常 请清空当前任务后重启应用或重启机器");

            }
        });
    }

    /**
     * Skips envelope parsing: the whole reply body is handed over as the object, with the fixed
     * message "post2 success".
     */
    public static void post_pure(final String url, RequestParams params, final IRequestCallBack callBack) {

        HttpUtils httpUtils = new HttpUtils();
        params.addHeader("encryptionToken", Util_AES.getHeaderEncryptionToken());
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                String result = objectResponseInfo.result;
                MyLogger.log( url +"  HttpService-post_pure-return:" + result);
                callBack.onSuccess("post2 success",result);


            }

            @Override
            public void onFailure(HttpException e, String s) {
                // Unlike the other methods, this failure path passes on the library's own error
                // text and tolerates a null callback; the success path does not check for null.
                if(null!=callBack) callBack.onFailure(s);

            }
        });
    }

}
