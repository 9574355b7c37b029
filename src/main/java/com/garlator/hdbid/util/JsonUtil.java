package com.garlator.hdbid.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Json 工具类
 */

public class JsonUtil {
    /**
     * 将对象转换为Json字符串
     * @param object 要转换的对象
     * @return Json字符串
     */
    public static String toJson(Object object) {
        Gson gson = new Gson();
        // A null object gives an empty string, not the text "null".
        return (object == null) ? "" : gson.toJson(object);
    }


    /**
     * 将Json转换为指定对象
     * @param jsonStr Json字符串
     * @param classType 目标类型
     * @return 转换后的对象，失败返回null
     */
    public static <T> T toObject(String jsonStr, Type classType) {
        try {
            Gson gson = new Gson();
            // Null, empty or unparsable input all give null. The result takes the type of the
            // variable it is assigned to, which is the type the caller passed.
            return (jsonStr == null || "".equals(jsonStr)) ? null
                    : gson.fromJson(jsonStr, classType);
        } catch (Exception e) {
            Util.logDebug("Json to object: " + e.getLocalizedMessage());
            return null;
        }
    }


    /**
     * 将Json字符串转换为List<T>对象
     * @param json Json字符串
     * @param clazz 数组类型
     * @param <T> 元素类型
     * @return 对象列表
     */
    public static <T> List<T> jsonToList(String json, Class<T[]> clazz) {
        Gson gson = new Gson();
        T[] ts = gson.fromJson(json, clazz);
        // The list is fixed-size and backed by the array, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(ts);
    }


    /**
     * 将Json字符串转换为ArrayList<T>
     * @param json Json字符串
     * @param clazz 元素类型
     * @param <T> 元素类型
     * @return 对象列表
     */
    public static <T> ArrayList<T> jsonToArrayList(String json, Class<T>clazz) {
        // Generic T is erased at runtime, so a TypeToken of ArrayList<T> cannot carry the element
        // type. Elements are parsed as JsonObject first and then converted one by one with clazz.
        // Parse errors are not caught here.
        Type type = new TypeToken<ArrayList<JsonObject>>(){}.getType();
        ArrayList<JsonObject> jsonObjects = new Gson().fromJson(json, type);

        ArrayList<T> arrayList = new ArrayList<>();
        for (JsonObject jsonObject : jsonObjects) {
            arrayList.add(new Gson().fromJson(jsonObject, clazz));
        }
        return arrayList;
    }
}
