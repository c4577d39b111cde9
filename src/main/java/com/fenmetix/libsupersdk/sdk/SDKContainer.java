/*
 * Process-wide holder of the channel's IUserSDK: setUserSDK replaces any earlier one, and
 * getUserSDK returns null until one is set.
 */
package com.fenmetix.libsupersdk.sdk;

import com.fenmetix.libsupersdk.isdk.IUserSDK;

/**
 * Holds the channel SDKs the game hands in.
 */
public class SDKContainer {
    private static final SDKContainer INSTANCE = new SDKContainer();
    private IUserSDK userSDK;

    public static SDKContainer instance() {
        return INSTANCE;
    }

    public IUserSDK getUserSDK() {
        return userSDK;
    }

    public void setUserSDK(IUserSDK userSDK) {
        this.userSDK = userSDK;
    }
}
