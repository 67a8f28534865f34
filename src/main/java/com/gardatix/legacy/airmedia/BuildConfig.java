package com.gardatix.legacy.airmedia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
