package com.neusoft.carrefour;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
