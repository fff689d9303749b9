package com.rennoto.mysteries;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.rennoto.mysteries";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.72";
    public static final int VERSION_CODE = 853;
}
