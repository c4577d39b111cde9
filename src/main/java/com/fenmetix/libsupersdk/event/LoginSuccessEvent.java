package com.fenmetix.libsupersdk.event;

/**
 * Posted when a login is verified.
 */
public class LoginSuccessEvent {
    private String supersdkUid;

    public void setSupersdkUid(String supersdkUid) {
        this.supersdkUid = supersdkUid;
    }
}
