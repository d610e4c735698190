package com.zalrezo.elfin.constant;

import android.net.Uri;

import com.orhanobut.logger.LogLevel;

public class BuildConfig {
    public static final String AUTHORITY = "api.gamehub.example";
    public static final String LOG_AUTHORITY = "logapi.scripthost.example";

    public static final String API = "api";

    private static final String SCHEME = "http";

    public static Uri.Builder getBuilder(String authority, String path) {

        return new Uri.Builder().scheme(SCHEME).encodedAuthority(authority).appendPath(API).appendPath(path);
    }


    public static LogLevel getLogLevelByLog(){
       return LogLevel.FULL;
    }
}
