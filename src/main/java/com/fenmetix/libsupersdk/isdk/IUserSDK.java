package com.fenmetix.libsupersdk.isdk;

import com.fenmetix.libsupersdk.model.UserInfo;

/**
 * The channel's user SDK, handed in by the game through SDKContainer.
 */
public interface IUserSDK {
    void setUserInfo(UserInfo userInfo);
}
