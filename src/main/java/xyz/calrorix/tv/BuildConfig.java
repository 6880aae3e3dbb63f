package xyz.calrorix.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "xyz.calrorix.tv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.2.2";
  public static final String START_URL = "https://tv.streaming.example/?tv=1";
}
