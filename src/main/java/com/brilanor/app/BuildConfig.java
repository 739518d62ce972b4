package com.brilanor.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.brilanor.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "production";
    public static final String VERSION_NAME = "0.5.50.59";
    public static final int VERSION_CODE = 261;
    public static final String UPDATE_CHANNEL = "production";
    public static final String ACCOUNT_API_BASE = "https://account-api.example";
}
