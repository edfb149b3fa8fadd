package com.selmevan.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.selmevan.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 136;
    public static final String VERSION_NAME = "1.1.0";
    public static final String OAK = "07267b72d25f8cb8743a3cfeececa004c";
    public static final String UTSVersion = "43354330413241";
}
