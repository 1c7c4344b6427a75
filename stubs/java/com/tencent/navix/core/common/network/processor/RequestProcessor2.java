// Stand-in for the Tencent navigation SDK: RequestProcessor2, the per-request hook a caller passes
// to NetworkClient: it is made for the request body and hears of a failed request through onError.
package com.tencent.navix.core.common.network.processor;

import android.util.Log;

import com.tencent.navix.core.common.jce.navcore.RequestBody;

public class RequestProcessor2 {
    /** The bodies sent here (RequestBody) have no fields, so there is nothing to keep of them. */
    public RequestProcessor2(RequestBody body) {
    }

    /** The request failed before an answer came (bad URL, no connection, timeout...). */
    public void onError(Exception e) {
        Log.w("NetworkClient", "request failed: " + e);
    }
}
