package com.talvatra.utils;

import com.google.gson.Gson;

/**
 * Maps objects to JSON and back; the public field names are the JSON keys.
 */
public class ParseManager {

    private static ParseManager sInstance;
    private final Gson mGson = new Gson();

    private ParseManager() {
    }

    /**
     * The method is synchronized, so threads that call it first at the same time share one
     * instance.
     */
    public static synchronized ParseManager getInstance() {
        if (sInstance == null) {
            sInstance = new ParseManager();
        }
        return sInstance;
    }

    public String toJSON(Object object) {
        return mGson.toJson(object);
    }

    /**
     * Gson returns null for a null or empty string.
     */
    public <T> T fromJSON(String json, Class<T> classOfT) {
        return mGson.fromJson(json, classOfT);
    }
}
