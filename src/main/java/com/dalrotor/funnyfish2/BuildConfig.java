package com.dalrotor.funnyfish2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
