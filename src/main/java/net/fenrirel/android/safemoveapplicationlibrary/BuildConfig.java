package net.fenrirel.android.safemoveapplicationlibrary;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.fenrirel.android.safemoveapplicationlibrary";
  @Deprecated
  public static final String PACKAGE_NAME = "net.fenrirel.android.safemoveapplicationlibrary";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1000023;
  public static final String VERSION_NAME = "1.0.23";
}
