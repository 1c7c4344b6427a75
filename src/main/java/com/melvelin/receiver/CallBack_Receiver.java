/*
 * Callback that TaxiReceiver uses to hand over each received broadcast Intent.
 */
package com.melvelin.receiver;

import android.content.Intent;

public interface CallBack_Receiver {

    void onSuccess(Intent intent);
}
