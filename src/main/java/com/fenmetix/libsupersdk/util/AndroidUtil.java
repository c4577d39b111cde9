package com.fenmetix.libsupersdk.util;

import android.content.Context;

/**
 * Finds the app's resources by name, so the SDK's code does not depend on the app's R.
 */
public class AndroidUtil {
    public static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getIdentifier(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayoutIdentifier(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }
}
