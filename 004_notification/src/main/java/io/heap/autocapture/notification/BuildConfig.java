package io.heap.autocapture.notification;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.heap.autocapture.notification";
  public static final String NOTIFICATION_AUTOCAPTURE_SDK_VERSION = "0.8.1";
  public static final String BUILD_TYPE = "release";
}
