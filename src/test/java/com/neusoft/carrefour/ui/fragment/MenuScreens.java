package com.neusoft.carrefour.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.preferences.MyDefaultSharePreferences;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.ui.LoadingActivity;
import com.neusoft.carrefour.ui.MainActivity;
import com.neusoft.push.PushClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The app started as a returning user of device aa:bb:cc:dd:ee:01 (U1 in the stand-in's data), up to the slide-menu screen. */
public class MenuScreens {
	public static final String MAC = "aa:bb:cc:dd:ee:01";

	/** Loading logs in against the stand-in and starts MainActivity, which is built with that intent. */
	public static MainActivity startMain() {
		return startMainController().get();
	}

	/** As startMain on another device of the stand-in's data (U2 is aa:bb:cc:dd:ee:02). */
	public static MainActivity startMain(String mac) {
		prepareDevice(mac);
		return startMainAfterLogin().get();
	}

	/** As startMain, for tests that go on to drive MainActivity's life cycle. */
	public static ActivityController<MainActivity> startMainController() {
		prepareDevice();
		return startMainAfterLogin();
	}

	private static ActivityController<MainActivity> startMainAfterLogin() {
		// LoadingActivity must start MainActivity, not the profile; prepareDevice's
		// setNoNeedUserInfo(true) sees to that.
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Intent next = nextStarted(loading);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// setup() runs create, start and resume on MainActivity built with Loading's intent.
		return Robolectric.buildActivity(MainActivity.class, next).setup();
	}

	/** The app pointed at the stand-in, on this device, as after an earlier run (profile already given). */
	public static void prepareDevice() {
		prepareDevice(MAC);
	}

	public static void prepareDevice(String mac) {
		Application app = RuntimeEnvironment.getApplication();
		StubServer.pointApp(app);
		StubServer.reset();
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The app reads the device MAC from the Wi-Fi connection info.
		shadowOf(info).setMacAddress(mac);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		MyDefaultSharePreferences.load(app);
		MyDefaultSharePreferences.setNoNeedUserInfo(true);
	}

	/** The next activity the given one starts (LoadingActivity, for one, waits for the login and then 1 s). */
	public static Intent nextStarted(final Activity from) {
		// A one-element array lets the anonymous Callable hand the intent out.
		final Intent[] next = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The call removes the intent from the queue, so it is stored at once.
				next[0] = shadowOf(from).getNextStartedActivity();
				return next[0] != null;
			}
		});
		// Null if nothing was started within idleUntil's 30 s.
		return next[0];
	}

	/** A tap on the slide-menu row; returns the content frame holding the fragment shown. */
	public static View openMenuEntry(MainActivity main, int position) {
		ListView menu = (ListView) main.findViewById(R.id.slidemenu_list);
		// This fires only the row's own click listener, not the ListView's item click, so the
		// adapter's rows must carry one.
		menu.getAdapter().getView(position, null, menu).performClick();
		// Lets the fragment transaction commit before the content frame is read.
		shadowOf(Looper.getMainLooper()).idle();
		return main.findViewById(R.id.content_frame);
	}

	/**
	 * Clears static fields an earlier test's Application left in a helper that keeps only the first
	 * context it is given (the test JVM reuses the app's classes, a real process would not).
	 */
	public static void forgetStatics(Class<?> c, String... fields) {
		try {
			for (String f : fields) {
				Field oField = c.getDeclaredField(f);
				oField.setAccessible(true);
				// Only static reference fields can be cleared; a primitive or instance field
				// throws, reported as IllegalStateException.
				oField.set(null, null);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The push service as MainActivity starts it: the start broadcast set a repeating alarm, whose
	 * firing makes AlarmReceiver start PushClientService; returned once it has logged in to prosody.
	 */
	public static ServiceController<PushClientService> startPushService() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm repeats every 60 000 ms, one minute.
		assertEquals(60000, alarm.getIntervalMs());
		try {
			// The shadow AlarmManager never fires by itself, so the PendingIntent is sent by hand.
			alarm.operation.send();
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
		// Delivers the broadcast, and AlarmReceiver starts the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PushClientService.class.getName(), started.getComponent().getClassName());

		// The started service is only recorded, so it is built from that intent: flags 0, start id
		// 1.
		final ServiceController<PushClientService> service = Robolectric.buildService(PushClientService.class, started)
				.create().startCommand(0, 1);
		// logged in and listening for chats (the listeners are added after login)
		assertTrue(idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// ilistener is private and read by name; it must reach 1 as well as the login
				// succeeding.
				Field f = PushClientService.class.getDeclaredField("ilistener");
				f.setAccessible(true);
				return service.get().isAuthenticated() && f.getInt(service.get()) == 1;
			}
		}));
		return service;
	}

	/** Runs the main looper (clock included, for delayed messages) until the condition holds, at most 30 s. */
	public static boolean idleUntil(Callable<Boolean> condition) {
		// About 10 rounds cover LoadingActivity's 1 s wait, since each round moves the looper
		// clock 100 ms.
		long end = System.currentTimeMillis() + 30000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				if (condition.call()) {
					return true;
				}
				// Real time for background threads, which the looper clock does not drive.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// A condition that throws fails the test instead of being retried.
			throw new IllegalStateException(e);
		}
		return false;
	}
}
