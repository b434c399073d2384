package com.renvanex.swear;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
