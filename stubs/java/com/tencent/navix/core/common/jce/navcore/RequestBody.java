// Stand-in for the Tencent navigation SDK: RequestBody, the JCE body of a request to the SDK's
// servers. The licence request puts everything in its query, so the body carries no fields.
package com.tencent.navix.core.common.jce.navcore;

import com.qq.taf.jce.JceStruct;

public final class RequestBody extends JceStruct {
}
