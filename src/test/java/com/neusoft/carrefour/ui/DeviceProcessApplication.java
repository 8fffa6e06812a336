package com.neusoft.carrefour.ui;

import java.util.Collections;

import org.robolectric.shadows.ShadowProcess;

import android.app.ActivityManager;
import android.content.Context;

import static org.robolectric.Shadows.shadowOf;

/**
 * CarrefourApplication started as in its own process on a device. Under Robolectric the process id
 * is 0 and the running-process list holds pid 0, so ProcessUtils finds no process name and the app
 * skips what it does only in its main process (the network listener that logs in again, the config
 * request). This gives the process a pid and lists it under the package name before the app starts.
 */
public class DeviceProcessApplication extends CarrefourApplication {
	private static final int PID = 4242;

	@Override
	public void onCreate() {
		// Both the pid and the process list are set before super.onCreate, where the app looks up
		// its process name.
		ShadowProcess.setPid(PID);
		ActivityManager.RunningAppProcessInfo oInfo = new ActivityManager.RunningAppProcessInfo(getPackageName(), PID,
				new String[] { getPackageName() });
		// The list holds only this entry, so the lookup by pid finds exactly the package name.
		shadowOf((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(oInfo));
		super.onCreate();
	}
}
