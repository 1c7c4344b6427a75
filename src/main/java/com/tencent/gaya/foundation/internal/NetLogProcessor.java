/*
 * Writes debug log lines under the NET tag for outgoing requests and incoming responses, acting as
 * both a request processor and a response processor. A line is written only when the request is
 * marked debuggable and the shared SDKContext returns an SDKLog component. Request lines carry the
 * id, method and URL. Response lines carry the id, a content summary and the body length.
 */
package com.tencent.gaya.foundation.internal;

import com.tencent.gaya.foundation.api.comps.service.net.NetRequest;
import com.tencent.gaya.foundation.api.comps.service.net.NetResponse;
import com.tencent.gaya.foundation.api.comps.service.net.processor.RequestProcessor;
import com.tencent.gaya.foundation.api.comps.service.net.processor.ResponseProcessor;
import com.tencent.gaya.foundation.api.comps.tools.SDKLog;
import com.tencent.gaya.foundation.api.comps.tools.logger.CommonLogTags;
import com.tencent.gaya.framework.SDKContext;

public final class NetLogProcessor implements RequestProcessor, ResponseProcessor {

    private final SDKContext context;

    private NetLogProcessor(SDKContext context) {
        this.context = context;
    }

    public static NetLogProcessor create(SDKContext context) {
        return new NetLogProcessor(context);
    }

    @Override
    public final void onRequest(NetRequest request) {
        // The component is looked up on every call instead of being cached, so a null result only
        // suppresses this one line.
        SDKLog sdkLog = context.getComponent(SDKLog.class);
        if (request.isDebuggable() && sdkLog != null) {
            sdkLog.d(CommonLogTags.NET, "REQ[" + request.getRequestId() + "][" + request.getMethod().name() + "]: " + request.getUrl());
        }

    }

    @Override
    public final void onResponse(NetResponse response) {
        final SDKLog sdkLog = context.getComponent(SDKLog.class);
        if (response.getRequest().isDebuggable() && sdkLog != null) {
            final String content;
            NetRequest.ResponseBodyType respBodyType = response.getRequest().getRespBodyType();
            // Only string bodies are printed as text. For any other body type, the enum name is
            // logged in place of the content, followed by the body length.
            if (respBodyType == NetRequest.ResponseBodyType.STRING) {
                content = response.getDataBody().dataString();
            } else {
                content = respBodyType.name();
            }
            sdkLog.d(CommonLogTags.NET, "RESP[" + response.getRequest().getRequestId() + "]: " + content + " - " + response.getDataBody().length());
        }
    }
}
