package com.galvirel.cbh21mobile;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
