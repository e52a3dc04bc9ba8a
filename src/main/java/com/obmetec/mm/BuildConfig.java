package com.obmetec.mm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obmetec.mm";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "0debf3ba14e640fd9370daf8ff1621298";
  public static final String UTSVersion = "43433039394437";
  public static final int VERSION_CODE = 113;
  public static final String VERSION_NAME = "1.1.3";
}
