/*
 * Converts between string maps and org.json objects, for SDK payloads that travel as JSON text.
 */
package com.fenmetix.libsupersdk.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JSONUtil {
    public static String mapToJsonStr(Map<String, ?> map) {
        return new JSONObject(map).toString();
    }

    /**
     * The object's values as strings; a missing object gives an empty map.
     */
    public static Map<String, String> getMapFromJSONObj(JSONObject jsonObject) {
        // A HashMap keeps no order, so the result does not follow the object's key order.
        Map<String, String> map = new HashMap<>();
        if (jsonObject == null) {
            return map;
        }
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString gives the string form of numbers and booleans, so every value comes out as
            // text.
            map.put(key, jsonObject.optString(key));
        }
        return map;
    }
}
