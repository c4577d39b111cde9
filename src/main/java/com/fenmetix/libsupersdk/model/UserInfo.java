/*
 * Wraps a parsed verify reply. The data and extra objects are converted into string maps once, in
 * the constructor, while error_no and error are read from the JSON on each call.
 */
package com.fenmetix.libsupersdk.model;

import com.fenmetix.libsupersdk.util.JSONUtil;

import java.util.Map;

/**
 * The user as the login server verified it; error_no 0 means verified.
 */
public class UserInfo {
    private final AResData resData;
    private final Map<String, String> data;
    private final Map<String, String> extra;

    public UserInfo(AResData resData) {
        this.resData = resData;
        this.data = JSONUtil.getMapFromJSONObj(resData.getJson().optJSONObject("data"));
        this.extra = JSONUtil.getMapFromJSONObj(resData.getJson().optJSONObject("extra"));
    }

    public boolean isOk() {
        return getErrorNo() == 0;
    }

    public int getErrorNo() {
        // A missing or non-numeric error_no gives -1, so isOk is false; a numeric string such as
        // "0" is converted to 0 by optInt.
        return resData.getJson().optInt("error_no", -1);
    }

    public String getError() {
        // optString gives an empty string when error is missing.
        return resData.getJson().optString("error");
    }

    public String getSuperSDKUid() {
        return getData("supersdk_uid");
    }

    public String getData(String key) {
        return data.get(key);
    }

    public String getExtra(String key) {
        return extra.get(key);
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    /**
     * Returns the whole reply, not just its data object.
     */
    public String toJson() {
        return resData.getJson().toString();
    }
}
