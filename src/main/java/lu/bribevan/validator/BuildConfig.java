package lu.bribevan.validator;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "lu.bribevan.validator";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "live";

  public static final int VERSION_CODE = 28;

  public static final String VERSION_NAME = "1.2.2";
}
