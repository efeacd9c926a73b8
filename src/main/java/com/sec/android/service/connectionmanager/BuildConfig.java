package com.sec.android.service.connectionmanager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
