package com.fenmetix.supersdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public class NetworkUtil {
    /**
     * The active network's type name in lower case ("wifi", "mobile"), or "none" without one.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null || info.getTypeName() == null ? "none" : info.getTypeName().toLowerCase(Locale.ROOT);
    }
}
