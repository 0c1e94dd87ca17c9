package com.renritia.ultimate;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
