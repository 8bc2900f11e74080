package com.jalbelia.dailycouple;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
