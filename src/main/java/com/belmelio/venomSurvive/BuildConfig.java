package com.belmelio.venomSurvive;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belmelio.venomSurvive";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.45.00";
  public static final int VERSION_CODE = 44500;
}
