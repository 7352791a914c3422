/*
 * Parses JSON into an instance of the given class with one shared Gson; the caller casts the
 * returned Object.
 */
package com.sohu.cyan.android.sdk.util;

import com.google.gson.Gson;

public class JsonUtil {
    private static final Gson gson = new Gson();

    public static Object parse(String json, Class<?> clazz) {
        return gson.fromJson(json, clazz);
    }
}
