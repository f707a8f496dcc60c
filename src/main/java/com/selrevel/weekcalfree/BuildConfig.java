package com.selrevel.weekcalfree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
