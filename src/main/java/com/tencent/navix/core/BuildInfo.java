package com.tencent.navix.core;

/**
 * 编译构建信息
 */
public final class BuildInfo {

    /**
     * NavSDK版本 VERSION
     */
    public static final String VERSION_NAME = "6.7.10";

    /**
     * 构建ID
     */
    public static final String REVISION = "19896c90";

    /**
     * 构建类型
     */
    public static final String BUILD_TYPE = "release";

    /**
     * 调试模式 NavSDK内部使用
     */
    public static final boolean DEBUG = false;

    /**
     * NavSDK module name
     */
    public static final String LIBRARY_PACKAGE = "com.tencent.navix.core";
}
