/*
 * Keeps a repeating heartbeat on the main looper. startHeart cancels any earlier runnable and
 * schedules a new one; at each interval it posts the current supersdk_uid and a millisecond
 * timestamp to the submit config's anti_addiction_url through HttpManager, then reschedules
 * itself. The uid is read from DataManager at each beat, so after logout it is sent as an empty
 * string.
 */
package com.fenmetix.libsupersdk.manager;

import android.os.Handler;
import android.os.Looper;

import com.fenmetix.libsupersdk.manager.i.IHttpListener;
import com.fenmetix.libsupersdk.util.DataHelper;
import com.fenmetix.libsupersdk.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The anti-addiction heartbeat: while logged in, reports the player to the server at a fixed
 * interval.
 */
public class AntiAddictionManager {
    private static final AntiAddictionManager INSTANCE = new AntiAddictionManager();
    /**
     * Bound to the main looper, so every beat runs on the main thread whichever thread calls
     * startHeart.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable heart;

    public static AntiAddictionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Submits supersdk_uid and timestamp every intervalMs, the first after one interval. A new
     * start replaces the running heartbeat.
     */
    public void startHeart(final long intervalMs) {
        if (heart != null) {
            handler.removeCallbacks(heart);
        }
        heart = new Runnable() {
            @Override
            public void run() {
                submitHeart();
                // Rescheduling happens even when submitHeart returned early for lack of config;
                // the request itself runs on its own thread, so it does not delay the next beat.
                handler.postDelayed(this, intervalMs);
            }
        };
        // The first beat waits a full interval: with 1000 ms, beats run at 1 s, 2 s, 3 s and so
        // on.
        handler.postDelayed(heart, intervalMs);
    }

    private void submitHeart() {
        Map<String, String> config = DataHelper.instance().getSubmitConfig();
        // With no config this beat is skipped, but the heartbeat keeps running.
        if (config == null) {
            LogUtil.d("防沉迷心跳：未获取到配置");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("supersdk_uid", DataManager.getInstance().getCurUID());
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        HttpManager.doSubmitRequest(DataManager.getInstance().getActivity(), config.get("anti_addiction_url"),
                params, null, new IHttpListener() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.d("防沉迷心跳返回: " + response);
                    }

                    @Override
                    public void onCancelled() {
                        LogUtil.d("防沉迷心跳失败");
                    }
                });
    }
}
