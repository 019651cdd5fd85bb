package it.onit.servizisanita;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.onit.servizisanita.romanomedica";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "romanomedica";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "2.0.4-romanomedica";
}
