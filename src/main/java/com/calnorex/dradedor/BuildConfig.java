package com.calnorex.dradedor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
