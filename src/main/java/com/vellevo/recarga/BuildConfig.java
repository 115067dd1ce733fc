package com.vellevo.recarga;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
  public final static String APPLICATION_ID = "com.vellevo.recarga";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "v15";
  public final static int VERSION_CODE = 1500256;
  public final static String VERSION_NAME = "4.125";
  public final static boolean RELEASE = true;
  public final static String PERSISTENT_KID = null;
  public final static String TEST_USER_EMAIL = null;
  public final static String TEST_USER_PASSWORD = null;
  public final static long TIMESTAMP = 1487080026619L;
}
