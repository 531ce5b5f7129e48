package com.pelledor.CheckAppRunMLNew;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
