package com.fenmetix.libsupersdk.constants;

/**
 * Error numbers the SDK gives the game.
 */
public enum ErrorAction {
    SDK_LOGIN_VERIFY_FAILED(1003);

    public final int errorNo;

    ErrorAction(int errorNo) {
        this.errorNo = errorNo;
    }
}
