package me.seldebex.fastdl;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "me.seldebex.fastdl";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "3.2.3";
  public static final String UPDATE_BASE = "";
}
