package com.dravitra.plugin;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dravitra.plugin";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "civ";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "2.1 () - [5.2.0]";
    public static final String ATAK_PACKAGE_NAME = "com.atakmap.app.civ";
    public static final String PLUGIN_VERSION = "2.1";
}
