package com.renmezo.ltm;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
