/*
 * Requests the last finished order from the server whose base URL is stored in shared preferences.
 * Success is passed to an OrderUtilsInterface, and a non-empty failure message is shown as a
 * toast.
 */
package com.melvelin.common;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.ToastView;

/**
 * 描述: 电话工单的工具类
 */

public class OrderUtils {


    /**
     * 获取最后一条 “订单完成” 订单
     * @param activity
     * @param user_id
     * @param callback
     */
    public static void getMyLastFinishOrderDetail(final Activity activity, String user_id, final OrderUtilsInterface callback){
        JSONObject jsonAdd = new JSONObject(); //不需要传输其他参数
        HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url","")+ "api/getMyLastFinishOrderDetail.do",jsonAdd, new IRequestCallBack() {
            @Override
            public void onSuccess(String msg, String object) {

                // Results reach the caller unchanged. There is no failure callback, so callers
                // learn of errors only through the toast.
                callback.onSuccessSeckillOrder(msg,object);
            }

            @Override
            public void onFailure(String info) {
                // Only an exactly empty message is skipped.
                if(!"".equals(info)){
                    ToastView.showShort(activity,info);
                }
            }
        });
    }
}
