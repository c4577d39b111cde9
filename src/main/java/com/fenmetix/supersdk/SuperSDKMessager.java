package com.fenmetix.supersdk;

import com.fenmetix.libsupersdk.util.LogUtil;
import com.unity3d.player.UnityPlayer;

/**
 * Sends SDK results to the game's objects through Unity.
 */
public class SuperSDKMessager {
    /**
     * kind tells which part sent it (1 user, 3 plugin); it is logged only.
     */
    public static void sendMessage(int kind, String unityObj, String method, String msg) {
        LogUtil.d("sendMessage kind:" + kind + " " + unityObj + "." + method);
        UnityPlayer.UnitySendMessage(unityObj, method, msg);
    }
}
