// Stand-in for the Tencent navigation SDK: NavigatorConfig, what NavigatorZygote.init is given: the
// user's privacy consent and the device id; the developer key comes from the app's manifest
// (meta-data "TencentMapSDK"), read by NavigatorZygote.init.
package com.tencent.navix.api;

import com.tencent.navix.api.config.ServiceConfig;

public final class NavigatorConfig {
    private final boolean userAgreedPrivacy;
    private final String deviceId;
    private final ServiceConfig serviceConfig = new ServiceConfig();
    String developerKey;

    private NavigatorConfig(Builder builder) {
        this.userAgreedPrivacy = builder.userAgreedPrivacy;
        this.deviceId = builder.deviceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isUserAgreedPrivacy() {
        return userAgreedPrivacy;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /** Null when the manifest names no key. */
    public String getDeveloperKey() {
        return developerKey;
    }

    public ServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    public static final class Builder {
        private boolean userAgreedPrivacy;
        private String deviceId;

        private Builder() {
        }

        public Builder setUserAgreedPrivacy(boolean userAgreedPrivacy) {
            this.userAgreedPrivacy = userAgreedPrivacy;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public NavigatorConfig build() {
            return new NavigatorConfig(this);
        }
    }
}
