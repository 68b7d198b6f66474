package com.pelverio.pelverio;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
