package com.belnelia.tvliveremote.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnelia.tvliveremote.TVLiveApplication;

/**
 * Reads the app's preferences ("data", shared with PreferenceHelper and ControlManager).
 */
public class SPUtil {

    private static final SPUtil INSTANCE = new SPUtil();

    public static SPUtil getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return TVLiveApplication.getTVContext().getSharedPreferences(PreferenceHelper.FILE_NAME, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }
}
