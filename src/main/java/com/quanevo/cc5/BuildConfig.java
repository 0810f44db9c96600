package com.quanevo.cc5;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean LOCAL_NOTIFICATION = true;
}
