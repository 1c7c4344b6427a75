// Stand-in for the gaya SDK framework: NetResponse, the answer to one HTTP request: the status code
// and the body as received.
package com.tencent.gaya.foundation.api.comps.service.net;

import java.nio.charset.StandardCharsets;

public final class NetResponse {
    private final int statusCode;
    private final DataBody dataBody;

    public NetResponse(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.dataBody = new DataBody(body);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public DataBody getDataBody() {
        return dataBody;
    }

    public static final class DataBody {
        private final byte[] data;

        DataBody(byte[] data) {
            this.data = data;
        }

        /** Size in bytes. */
        public int length() {
            return data.length;
        }

        /** The body read as UTF-8 text. */
        public String dataString() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }
}
