package com.melnozo.apps;

/** Build-time identifiers. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.melnozo.apps";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 62;
    public static final String VERSION_NAME = "4.38";
}
