package com.belvetra.updater;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
