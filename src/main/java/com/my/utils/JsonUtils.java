package com.my.utils;

import com.google.gson.Gson;

import org.json.JSONArray;

public class JsonUtils {

    /** Maps each object of a JSON array onto the public fields of cls. */
    @SuppressWarnings("unchecked")
    public static <T> T[] parseArray(JSONArray array, Class<T> cls) {
        return (T[]) new Gson().fromJson(array.toString(), java.lang.reflect.Array.newInstance(cls, 0).getClass());
    }
}
