package com.km.life.tiger;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
