package ru.velvatra.mobile;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.velvatra.mobile";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String API_ORIGIN = "https://rental.example";
    public static final String MOBILE_LOGIN_SCHEME = "velvatra-mobile";
    public static final int VERSION_CODE = 59;
    public static final String VERSION_NAME = "0.2.57";
}
