/*
 * Forwards login and account-switch results to the game's PlatformSDKCallBack object through
 * SuperSDKMessager. Each method sends the AppUserInfo JSON (error_no, error, supersdk_uid) to a
 * method named after the outcome. Only loginFail also posts a LoginFailEvent on the bus, after the
 * message has been sent.
 */
package com.fenmetix.libsupersdk.asdk;

import com.fenmetix.libsupersdk.bus.BusProvider;
import com.fenmetix.libsupersdk.event.LoginFailEvent;
import com.fenmetix.libsupersdk.model.AppUserInfo;
import com.fenmetix.supersdk.SuperSDKMessager;

/**
 * Sends login results to the game's PlatformSDKCallBack object.
 */
public class UserSDKCallback {
    private static final String UNITY_OBJ = "PlatformSDKCallBack";
    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static final UserSDKCallback INSTANCE = new UserSDKCallback();

    public static UserSDKCallback getInstance() {
        return INSTANCE;
    }

    public void loginSuccess(AppUserInfo appUserInfo) {
        SuperSDKMessager.sendMessage(1, UNITY_OBJ, "LoginSuccess", appUserInfo.toJson());
    }

    public void loginFail(AppUserInfo appUserInfo) {
        SuperSDKMessager.sendMessage(1, UNITY_OBJ, "LoginFail", appUserInfo.toJson());
        // 登录失败上报
        BusProvider.getInstance().post(new LoginFailEvent());
    }

    public void accountSwitchSuccess(AppUserInfo appUserInfo) {
        SuperSDKMessager.sendMessage(1, UNITY_OBJ, "AccountSwitchSuccess", appUserInfo.toJson());
    }

    public void accountSwitchFail(AppUserInfo appUserInfo) {
        SuperSDKMessager.sendMessage(1, UNITY_OBJ, "AccountSwitchFail", appUserInfo.toJson());
    }
}
