package com.daltetra.trmedit;

import com.daltetra.trmedit.utils.Settings;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.daltetra.trmedit";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 72;
    public static final String VERSION_NAME = "3.2.20";
    public static final boolean DEBUG = false;
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String ACCESS_TOKEN = "YOUR_ACCESS_TOKEN";
    public static final Settings.NetworkEnv environment = Settings.NetworkEnv.PRODUCTION;
    public static final Settings.NetworkEnv environmentNewApi = Settings.NetworkEnv.PRODUCTION;
}
