package com.belnelia.tvliveremote;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.belnelia.tvliveremote";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "belnelia";
  public static final int VERSION_CODE = 2017121101;
  public static final String VERSION_NAME = "V1.2.10";
}
