/*
 * Broadcast receiver that forwards every received Intent to the CallBackReceiverXMPP passed at
 * construction. When that callback is null, broadcasts are silently dropped.
 */
package com.melvelin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverXMPP extends BroadcastReceiver {

    private CallBackReceiverXMPP callBackReceiverXMPP;

    public ReceiverXMPP(CallBackReceiverXMPP callBackReceiverXMPP){
        this.callBackReceiverXMPP = callBackReceiverXMPP;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if(null!= callBackReceiverXMPP) callBackReceiverXMPP.onSuccess(intent);

    }
}
