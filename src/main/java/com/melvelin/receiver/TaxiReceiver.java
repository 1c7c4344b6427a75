/*
 * Broadcast receiver that passes every received Intent to the CallBack_Receiver given at
 * construction, and ignores broadcasts when that callback is null.
 */
package com.melvelin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TaxiReceiver extends BroadcastReceiver {


    private CallBack_Receiver callBackReceiver;

    public TaxiReceiver(CallBack_Receiver callBackReceiver){

        this.callBackReceiver = callBackReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != callBackReceiver) callBackReceiver.onSuccess(intent);

    }
}
