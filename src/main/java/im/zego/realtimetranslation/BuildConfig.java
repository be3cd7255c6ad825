package im.zego.realtimetranslation;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "im.zego.realtimetranslation";
  public static final String BUILD_TYPE = "release";
  public static final boolean ENABLE_CONSOLE_LOG = false;
  public static final int VERSION_CODE = 285212780;
  public static final String VERSION_NAME = "1.1.0.108";
}
