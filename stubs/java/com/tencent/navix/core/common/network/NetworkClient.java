// Stand-in for the Tencent navigation SDK: NetworkClient, the SDK's HTTP client (the real one goes
// through gaya's net service). A request runs on the caller's thread with HttpURLConnection: a GET
// of the URL as given, since the request body (RequestBody) has no fields to send. Any status
// is handed back with its body; a request that gets no answer goes to the processor's onError and
// leaves the response null.
package com.tencent.navix.core.common.network;

import com.tencent.gaya.foundation.api.comps.service.net.NetResponse;
import com.tencent.navix.core.common.network.processor.RequestProcessor2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkClient {
    private static final int TIMEOUT_MS = 15000;

    private NetworkClient() {
    }

    public static Request request(String url, RequestProcessor2 processor) {
        return new Request(url, processor);
    }

    public static final class Request {
        private final String url;
        private final RequestProcessor2 processor;
        private NetResponse response;

        Request(String url, RequestProcessor2 processor) {
            this.url = url;
            this.processor = processor;
        }

        public Request execute() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                int status = connection.getResponseCode();
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                response = new NetResponse(status, readAll(in));
            } catch (Exception e) {
                processor.onError(e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return this;
        }

        /** Null when the request got no answer. */
        public NetResponse getResponse() {
            return response;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in == null) {
                return out.toByteArray();
            }
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return out.toByteArray();
        }
    }
}
