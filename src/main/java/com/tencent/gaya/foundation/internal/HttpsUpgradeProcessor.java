package com.tencent.gaya.foundation.internal;

import com.tencent.gaya.foundation.api.comps.service.net.NetRequest;
import com.tencent.gaya.foundation.api.comps.service.net.processor.RequestProcessor;

/**
 * Rewrites a plain http URL to https when enabled; other URLs pass through unchanged.
 */
public final class HttpsUpgradeProcessor implements RequestProcessor {

    private final boolean enabled;

    private HttpsUpgradeProcessor(boolean enabled) {
        this.enabled = enabled;
    }

    public static HttpsUpgradeProcessor create(final boolean enable) {
        return new HttpsUpgradeProcessor(enable);
    }

    @Override
    public final void onRequest(final NetRequest request) {
        if (enabled) {
            final String url = request.getUrl();
            String httpsUrl = url;
            if (httpsUrl.startsWith("http://")) {
                httpsUrl = url.replaceFirst("http://", "https://");
            }
            request.getBuilder().url(httpsUrl);
        }
    }
}
