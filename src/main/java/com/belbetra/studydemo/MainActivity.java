package com.belbetra.studydemo;

import android.app.Activity;
import android.os.Bundle;

import com.fenmetix.libsupersdk.bus.BusProvider;
import com.fenmetix.libsupersdk.event.CreateEvent;
import com.fenmetix.libsupersdk.event.DestroyEvent;
import com.fenmetix.libsupersdk.manager.DataManager;
import com.fenmetix.supersdk.plugin.AndCaptcha;
import com.fenmetix.supersdk.plugin.AndReport;

/**
 * The app's start: hands itself to the SDK and creates the plugins, which register on the bus.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DataManager.getInstance().setActivity(this);
		new AndCaptcha();
		new AndReport();
		BusProvider.getInstance().post(new CreateEvent(this));
	}

	@Override
	protected void onDestroy() {
		BusProvider.getInstance().post(new DestroyEvent());
		super.onDestroy();
	}
}
