package com.bb.ota;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bb.ota";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mytvfunota";
  public static final int VERSION_CODE = 10008;
  public static final String VERSION_NAME = "1.0.8";
  public static final String OTA_URL = "https://ota.update-service.example:2083";
  public static final int DCON_PRO_PORT = 8080;
  public static final String DCON_PRO_SERVER = "ds.update-service.example";
  public static final String UT_OTAMAIN = "MYTVFUN_OTAMAIN";
  public static final String UT_OTABACK = "MYTVFUN_OTABACK";
  public static final String UT_LAUNCHER = "MYTVFUN_LAUNCHER";
  public static final boolean WITH_OTABACK = true;
  public static final String OTA_PRO_URL = "https://ota.update-service.example:2083";
  public static final String OTA_DEV_URL = "https://203.0.113.10:2083";
  public static final String OTA_UAT_URL = "https://203.0.113.20:9741";
  public static final String UT_FIRMWARE = "MYTVFUN_FIRMWARE";
  public static final String UT_SCRIPT = "MYTVFUN_SCRIPT";
  public static final String LAUNCHER_PACKAGE = "com.bb.launcher";
  public static final String OTABACK_PACKAGE = "com.bb.otaback";
}
