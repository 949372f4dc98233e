package com.mirilin.lib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.mirilin.lib";
  public static final String LIBRARY_PACKAGE_NAME = "com.mirilin.lib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mirilin";
  public static final int VERSION_CODE = 500000;
  public static final String VERSION_NAME = "v5.0.0";
  public static final boolean ALLOW_LAN_TIMEOUT = true;
  public static final boolean EXTENDED_DEVICE = true;
  public static final boolean PASS_VERIFY_CERT = true;
  public static final String SIGNALING_SERVER = "signal-host.example";
  public static final int SIGNALING_SERVER_PORT = 443;
}
