package com.fenmetix.libsupersdk.event;

import android.content.Context;

/**
 * Posted by the activity when it is created; the plugins take it as their activity.
 */
public class CreateEvent {
    private final Context context;

    public CreateEvent(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
