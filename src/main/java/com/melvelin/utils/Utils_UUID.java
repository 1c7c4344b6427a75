package com.melvelin.utils;

import java.util.UUID;

public class Utils_UUID {

    // A random key, used as the device id when the system gives none.
    public static String getUniqueKey() {
        return UUID.randomUUID().toString();
    }
}
