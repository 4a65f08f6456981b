package uk.co.fensavan.Snooker;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
