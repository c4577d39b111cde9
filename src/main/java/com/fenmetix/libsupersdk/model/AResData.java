/*
 * Parses the verify reply once, at construction. Malformed text fails at once with an
 * IllegalArgumentException that contains the text, so every instance holds a parsed JSONObject,
 * which getJson returns as the same object.
 */
package com.fenmetix.libsupersdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login server's verify reply:
 * {"error_no":0,"error":"","data":{"supersdk_uid":..},"extra":{"pi":..,"direct_notice":..}}.
 */
public class AResData {
    private final JSONObject json;

    public AResData(String json) {
        try {
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("verify reply is not JSON: " + json, e);
        }
    }

    public JSONObject getJson() {
        return json;
    }
}
