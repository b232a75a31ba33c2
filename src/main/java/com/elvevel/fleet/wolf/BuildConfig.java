package com.elvevel.fleet.wolf;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elvevel.fleet.wolf";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20230504;
  public static final String VERSION_NAME = "2.11.1";
}
