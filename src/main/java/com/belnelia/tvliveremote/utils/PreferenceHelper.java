package com.belnelia.tvliveremote.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnelia.tvliveremote.TVLiveApplication;

/**
 * The app's preferences ("data", the one file every preference helper shares).
 */
public class PreferenceHelper {

    public static final String FILE_NAME = "data";

    private static final PreferenceHelper INSTANCE = new PreferenceHelper();

    public static PreferenceHelper getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return TVLiveApplication.getTVContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }
}
