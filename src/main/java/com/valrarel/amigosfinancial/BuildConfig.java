package com.valrarel.amigosfinancial;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
