package kr.co.dorlavio.alexplus;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.co.dorlavio.alexplus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "1.8.1";
  public static final String api_base_url = "https://api.app-backend.example";
  public static final String api_port = "8000";
  public static final int MIN_COMPATIBLE_FW_VER = 19;
  public static final String acra_reporter = "ACRA_REPORTER_LOGIN";
  public static final String acra_reporter_auth = "ACRA_REPORTER_PASSWORD";
  public static final String acra_url = "http://203.0.113.10:5984/acra-app-prod/_design/acra-storage/_update/report";
}
