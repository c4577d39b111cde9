/*
 * Reads and changes screen brightness as a 0 to 100 percentage, converting it to the system
 * setting's 0 to 255 range and to the window's 0.0 to 1.0 override. The first setBrightness call
 * caches the current system level in mBrightness. Each valid call then switches the system to
 * manual mode, writes the system level and sets the window override. restoreBrightness writes the
 * cached level back, clears the window override and turns automatic mode on, all through the
 * Activity held by DataManager.
 */
package com.fenmetix.supersdk.plugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.fenmetix.libsupersdk.manager.DataManager;
import com.fenmetix.libsupersdk.util.TypeCheckUtil;

public class ScreenBrightness {

    private final static String TAG = "SuperSDK";
    /**
     * Empty until the first setBrightness call and never cleared afterwards, so later calls keep
     * the first captured value and restoreBrightness can run more than once.
     */
    private String mBrightness = "";

    public String getBrightness() {
        int currentBrightness = getScreenBrightness(DataManager.getInstance().getActivity());
        Log.d(TAG, "currentBrightness is " + currentBrightness);
        return String.valueOf(currentBrightness);
    }

    public void setBrightness(String brightness) {
        if (TextUtils.isEmpty(mBrightness)) {
            mBrightness = getBrightness();
            Log.d(TAG, "default brightness " + mBrightness);
        }

        if (TextUtils.isEmpty(brightness) || !TypeCheckUtil.checkIsInt(brightness)) {
            Log.d(TAG, "brightness must be integer");
            return;
        }

        int screenBrightness = Integer.valueOf(brightness);

        if (screenBrightness < 0 || screenBrightness > 100) {
            Log.d(TAG, "brightness must 0~100");
            return;
        }

        // Manual mode is set before the new level is written to the system setting and to the
        // window.
        stopAutoBrightness();

        saveBrightness(screenBrightness);
        setBrightness(DataManager.getInstance().getActivity(), screenBrightness);
    }

    public void restoreBrightness() {
        if (!TextUtils.isEmpty(mBrightness)) {
            // Always ends in automatic mode, even if the device was manual before; the window
            // drops its override (-100 gives BRIGHTNESS_OVERRIDE_NONE) so that mode applies to it.
            setBrightness(mBrightness);
            setBrightness(DataManager.getInstance().getActivity(), -100);
            startAutoBrightness();
        }
    }


    private int getScreenBrightness(Activity activity) {
        ContentResolver contentResolver = activity.getContentResolver();
        // 亮度取值范围在0-255之间
        float deviceBrightness = 0;
        try {
            // If the read fails, deviceBrightness stays 0 and the method returns 0.
            deviceBrightness = Settings.System.getInt(contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception localException) {
            localException.printStackTrace();
        }

        Log.d(TAG, "currentBrightness: " + deviceBrightness);
        // Example: a system value of 128 gives 128 * 100 / 255 = 50.2, which rounds to 50.
        return Math.round(deviceBrightness * 100 / 255); // 转换到0-100
    }

    private void setBrightness(final Activity activity, final int brightness) {
        // runOnUiThread posts the work to the UI thread, or runs it at once when already on that
        // thread, so this can be called from any thread; a brightness of 50 becomes 0.5 on the
        // window.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 获取当前窗口属性
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // 重新设置亮度值
                lp.screenBrightness = brightness * 0.01f;
                Log.d(TAG, "set  lp.screenBrightness == " + lp.screenBrightness);
                // 应用修改后的属性
                activity.getWindow().setAttributes(lp);
            }
        });
    }

    public void stopAutoBrightness() {
        stopAutoBrightness(DataManager.getInstance().getActivity());
    }

    private void stopAutoBrightness(Activity activity) {
        Log.d(TAG, "stopAutoBrightness");
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    public void startAutoBrightness() {
        startAutoBrightness(DataManager.getInstance().getActivity());

    }

    private void startAutoBrightness(Activity activity) {
        Log.d(TAG, "startAutoBrightness");
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    public void saveBrightness(int brightness) {
        // Integer division truncates: 50 gives 12750 / 100 = 127, which getScreenBrightness reads
        // back as 49.8 and rounds to 50.
        int realBrightness = (brightness * 255) / 100;
        ContentResolver resolver = DataManager.getInstance().getActivity().getContentResolver();
        Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, realBrightness);
        // Notifies observers registered on the SCREEN_BRIGHTNESS URI of the new value.
        resolver.notifyChange(uri, null);
    }

    public boolean isAutoBrightness(ContentResolver aContentResolver) {
        boolean automaticBrightness = false;
        try {
            // Returns false when the mode setting cannot be found.
            automaticBrightness = Settings.System.getInt(aContentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return automaticBrightness;
    }
}
