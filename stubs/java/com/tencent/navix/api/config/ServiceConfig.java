// Stand-in for the Tencent navigation SDK: ServiceConfig, where the SDK's servers are. The licence
// (key check) server is whatever the system property "navix.auth.url" names, e.g.
// -Dnavix.auth.url=http://localhost:8080/navsdk/auth; the maker's own host is never used. Without
// the property there is no licence server, so the key check gets no answer and is retried.
package com.tencent.navix.api.config;

public final class ServiceConfig {
    public static final String AUTH_URL_PROPERTY = "navix.auth.url";

    /** Read on each use, so a check retried later sees a property set meanwhile. */
    public String getAuthenticationUrl() {
        return System.getProperty(AUTH_URL_PROPERTY);
    }
}
