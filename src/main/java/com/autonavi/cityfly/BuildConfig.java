package com.autonavi.cityfly;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String PACKAGE_NAME = "com.autonavi.cityfly";
  public static final String SERVER = "http://api.example";
  public static final String SERVER_ENG = "http://203.0.113.10";
  public static final boolean DEBUG_MODE = false;
  public static final String FLAVOR = "samsung_ring";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "";
  public static final boolean IS_RING = true;
  public static final boolean IS_3D = false;
}
