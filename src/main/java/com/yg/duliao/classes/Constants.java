package com.yg.duliao.classes;

public class Constants {
    public static final String SP_NAME = "duliao-data";
    public static final Integer CODE_EXIT = 1009;
    public static final Integer CODE_AGREE_XIE_YI = 1010;
    public static final String PROFILE_URL = "https://api.app-backend.example/profile";
    public static final String PROFILE_URL_VERSION = "/version?name=android-v3.0.7";

    /**
     * Appends the version path and query to PROFILE_URL, so every profile request carries the app
     * version name. The system property duliao.profile.url, when set, replaces PROFILE_URL.
     */
    public static String getProfileUrl() {
        return System.getProperty("duliao.profile.url", PROFILE_URL) + PROFILE_URL_VERSION;
    }
}
