package com.pelvavex.chamiappslk.statussaver.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app type kept in the app's SharedPreferences: "APP_TYPE_WA" (the messenger) or
 * "APP_TYPE_WAB" (its business edition).
 */
public class AppTypeStore {

    private final SharedPreferences preferences;

    public AppTypeStore(Context context) {
        preferences = context.getSharedPreferences("AppTypeStore", Context.MODE_PRIVATE);
    }

    public String getAppType() {
        return preferences.getString("APP_TYPE", "APP_TYPE_WA");
    }
}
