// Stand-in for the Tencent navigation SDK: NavError, why a request failed: a code and a message.
// The code values are this stand-in's own.
package com.tencent.navix.api.model;

public final class NavError {
    private final int code;
    private final String message;

    public NavError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "NavError(" + code + ", " + message + ")";
    }

    public enum Code {
        /** The navigation key was refused by the licence check. */
        AUTHENTICATION_ERROR(1001),
        /** No route engine is present to plan the route. */
        ROUTE_ENGINE_UNAVAILABLE(1002);

        private final int value;

        Code(int value) {
            this.value = value;
        }

        public int asValue() {
            return value;
        }
    }
}
