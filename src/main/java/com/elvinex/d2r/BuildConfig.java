package com.elvinex.d2r;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "org.doom.port";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "doom";
  public static final int VERSION_CODE = 100507;
  public static final String VERSION_NAME = "0.5.7";

  public static final String DM_GAME = "doom";
  public static final String DM_PRODUCT = "3.3.94012-r44";
  public static final int DM_GAME_FILES = 1;
  public static final boolean DM_BC_ROW = false;
  public static final boolean DM_BC_ROW_XCLIPSE = false;
  public static final boolean DM_DIAG = false;
  public static final String DM_DIAG_DRIVER = "";
  public static final String DM_DIAG_TU_DEBUG = "";
}
