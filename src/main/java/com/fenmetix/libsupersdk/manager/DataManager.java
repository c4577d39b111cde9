package com.fenmetix.libsupersdk.manager;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.fenmetix.libsupersdk.model.UserInfo;

/**
 * The SDK's session: the game's activity, the logged-in user and facts about the app and device.
 */
public class DataManager {
    private static final DataManager INSTANCE = new DataManager();
    private Activity activity;
    private UserInfo userInfo;
    private String pi;

    public static DataManager getInstance() {
        return INSTANCE;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public boolean isLogin() {
        return userInfo != null;
    }

    public String getCurUID() {
        return userInfo == null ? "" : userInfo.getSuperSDKUid();
    }

    /**
     * Null logs the user out.
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public String getAppId() {
        return getMetaData("supersdk_app_id");
    }

    public String getAppChannelId() {
        return getMetaData("supersdk_channel_id");
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * This build has no ReYun SDK, so the device id stands for its id.
     */
    public String getRyDeviceId() {
        return getDeviceId();
    }

    public String getAppVersionCode() {
        return String.valueOf(getPackageInfo().versionCode);
    }

    public String getAppVersionName() {
        return getPackageInfo().versionName;
    }

    // A numeric meta-data value is stored as a number, so it is read as an object.
    private String getMetaData(String key) {
        try {
            ApplicationInfo info = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? "" : String.valueOf(info.metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private PackageInfo getPackageInfo() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
