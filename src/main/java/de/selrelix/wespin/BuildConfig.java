package de.selrelix.wespin;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.selrelix.jackpotes";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "jackpotes";
  public static final int VERSION_CODE = 3003032;
  public static final String VERSION_NAME = "3.3.32";
}
