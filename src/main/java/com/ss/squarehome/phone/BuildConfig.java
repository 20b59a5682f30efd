package com.ss.squarehome.phone;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
