/*
 * Starts the package's launch activity when the broadcast arrives, adding NEW_TASK because a
 * receiver's context is not an activity; it does nothing when the package has no launch intent.
 */
package com.belbetra.studydemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tapping the download notification opens the app's launch activity.
 */
public class ClickReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null) {
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
		}
	}
}
