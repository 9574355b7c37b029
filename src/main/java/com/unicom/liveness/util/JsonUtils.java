package com.unicom.liveness.util;

import com.google.gson.Gson;

/**
 * JSON helpers of the liveness module (Gson).
 */
public class JsonUtils {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
