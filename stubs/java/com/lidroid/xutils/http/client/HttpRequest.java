// Stand-in for xUtils 2's HTTP part: holds the request method enum used by HttpUtils.send.
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        GET, POST
    }
}
