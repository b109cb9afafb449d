package com.belnelia.base.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * One shared Gson for turning server answers into beans and back.
 */
public class JsonUtil {

    private static final String TAG = "JsonUtil";

    private static final JsonUtil INSTANCE = new JsonUtil();

    private final Gson gson = new Gson();

    public static JsonUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null for a text that is not JSON of the given shape.
     */
    public <T> T fromJson(String json, Class<T> clazz) {
        try {
            return gson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            LogUtil.e(TAG, "not " + clazz.getSimpleName() + " JSON: " + e.getMessage());
            return null;
        }
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
