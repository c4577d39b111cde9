/*
 * Copies error_no, error and supersdk_uid from a UserInfo when it is built; only errorNo can be
 * changed afterwards. toJson serialises the three current values through JSONUtil.mapToJsonStr.
 */
package com.fenmetix.libsupersdk.model;

import com.fenmetix.libsupersdk.util.JSONUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The login result as the game gets it: error_no, error and supersdk_uid.
 */
public class AppUserInfo {
    private int errorNo;
    private final String error;
    private final String superSDKUid;

    public AppUserInfo(UserInfo userInfo) {
        this.errorNo = userInfo.getErrorNo();
        this.error = userInfo.getError();
        this.superSDKUid = userInfo.getSuperSDKUid();
    }

    public int getErrorNo() {
        return errorNo;
    }

    /**
     * Changes only this copy; the UserInfo and its JSON keep their original error_no.
     */
    public void setErrorNo(int errorNo) {
        this.errorNo = errorNo;
    }

    public String getError() {
        return error;
    }

    public String toJson() {
        Map<String, Object> map = new HashMap<>();
        map.put("error_no", errorNo);
        map.put("error", error);
        map.put("supersdk_uid", superSDKUid);
        return JSONUtil.mapToJsonStr(map);
    }
}
