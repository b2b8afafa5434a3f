package ai.meldavex.app.maker.viewer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ai.meldavex.app.maker.viewer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String CONFIG_BASE_VIEWER = "https://appmaker-api.viewer-host.example/configuration_viewer/android/";
  public static final String CONFIG_BASE_MKT = "https://appviewer.viewer-host.example/configuration_viewer/android/";
  public static final String CONFIG_BASE_LOCAL = "https://appmaker-local.tunnel-host.example/configuration_viewer/android/";
  public static final String CONFIG_BASE_BETA = "https://builder-api-beta.viewer-host.example/configuration_viewer/android/";
}
