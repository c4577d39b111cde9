/*
 * Holds one shared instance with two jobs: it keeps the submit config map the game sets, stored by
 * reference in a volatile field so other threads see the newest map, and it reads single strings
 * from the "supersdk" shared preferences.
 */
package com.fenmetix.libsupersdk.util;

import android.content.Context;

import com.fenmetix.libsupersdk.manager.DataManager;

import java.util.Map;

/**
 * The SDK's config, which the game sets at init, and its stored values.
 */
public class DataHelper {
    private static final DataHelper INSTANCE = new DataHelper();
    private volatile Map<String, String> submitConfig;

    public static DataHelper instance() {
        return INSTANCE;
    }

    public Map<String, String> getSubmitConfig() {
        return submitConfig;
    }

    public void setSubmitConfig(Map<String, String> submitConfig) {
        this.submitConfig = submitConfig;
    }

    /**
     * The preferences are opened through the activity that DataManager holds, so DataManager must
     * have one by then. A missing key gives an empty string, not null.
     */
    public String getDataByKey(String key) {
        return DataManager.getInstance().getActivity()
                .getSharedPreferences("supersdk", Context.MODE_PRIVATE).getString(key, "");
    }
}
