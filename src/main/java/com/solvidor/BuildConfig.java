package com.solvidor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
