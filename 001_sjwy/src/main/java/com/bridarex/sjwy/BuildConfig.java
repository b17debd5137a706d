package com.bridarex.sjwy;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bridarex.sjwy";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK_KEY";
  public static final String UTSVersion = "483534424337304533";
  public static final int VERSION_CODE = 139;
  public static final String VERSION_NAME = "1.3.9";
}
