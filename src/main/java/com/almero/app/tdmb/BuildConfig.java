package com.almero.app.tdmb;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
