package com.zenmenex.FourMation;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenmenex.FourMation";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "59";
  public static final int VERSION_CODE = 59;
}
