package com.belnelia.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnelia.BaseApplication;

/**
 * Static access to the app's one preference file, "data", shared with the other preference
 * helpers.
 */
public class SPUtil {

    public static final String FILE_NAME = "data";

    private static SharedPreferences prefs() {
        return BaseApplication.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }
}
