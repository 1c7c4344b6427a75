/*
 * Callback that ReceiverXMPP uses to hand over each received broadcast Intent.
 */
package com.melvelin.receiver;

import android.content.Intent;

public interface CallBackReceiverXMPP {

    void onSuccess(Intent intent);
}
