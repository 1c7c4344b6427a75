/*
 * Device admin receiver that keeps DeviceAdminReceiver's normal dispatch, by calling super first,
 * and logs each broadcast it receives.
 */
package com.melvelin.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvelin.utils.MyLogger;

public class YNAdminReceiver extends DeviceAdminReceiver {


    private final String TAG = "YNAdminReceiver";

    public YNAdminReceiver() {


    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        MyLogger.log(TAG,"接收到广播~");
    }


}
