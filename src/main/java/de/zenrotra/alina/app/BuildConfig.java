package de.zenrotra.alina.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.zenrotra.alina.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 67;
    public static final String VERSION_NAME = "0.3.31";
}
