package de.weltetix.chaosmanager.scanner;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.weltetix.chaosmanager.scanner";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "14.0.30";
  public static final int VERSION_CODE = 30;
}
