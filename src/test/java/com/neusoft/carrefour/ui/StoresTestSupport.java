package com.neusoft.carrefour.ui;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.baidu.location.LocationClient;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.logic.LoginLogic;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTask;
import com.neusoft.carrefour.networkstatus.WifiConnectivityInfo;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.testsupport.TaskRunner;
import com.neusoft.carrefour.util.ScreenUtils;

/** Set-up shared by the store, in-store map, compass and in-shop tests. */
class StoresTestSupport {
	/**
	 * Static, so it outlives each test; stopApp closes every controller and clears the list.
	 */
	private static final List<ActivityController<?>> sOpened = new ArrayList<ActivityController<?>>();

	/** Starts and resumes a screen; stopApp() closes it. */
	static <T extends Activity> T open(ActivityController<T> oController) {
		// Added before setup(), so a screen whose setup throws is still closed by stopApp.
		sOpened.add(oController);
		return oController.setup().get();
	}

	/**
	 * Points the app at the stand-in and does what WelcomeActivity and LoadingActivity do before
	 * the screens under test open: screen size, Wi-Fi info context, network flag, device MAC.
	 */
	static void startApp(Context oContext, String sMac) {
		// requests an earlier test left running post their results (and broadcasts) into this one
		TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Only running tasks count; a request that is still running could post its result
				// into this test.
				return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		StubServer.reset();
		StubServer.pointApp(oContext);
		CarrefourApplication.setNormalStarted();
		ScreenUtils.init((WindowManager) oContext.getSystemService(Context.WINDOW_SERVICE));
		WifiConnectivityInfo.instance().setContext(oContext);
		DeviceInfo.setNetworkAaviable(true);
		DeviceInfo.setMacAddress(sMac);
		DeviceInfo.setKeepTerminalLocation(0);
		// raw/reach_zone_tips is played with MediaPlayer; Robolectric's player needs to know its length
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(250, 0));
	}

	/**
	 * Closes the screens, drops the Wi-Fi info context and the reported position, and leaves the
	 * data set's user of aa:bb:cc:dd:ee:01 logged in with its home shop (10), as the other tests
	 * find the session; a test here may have moved the device or changed its home shop.
	 */
	static void stopApp() {
		// closing the screens stops their polling, sensors and wake locks
		for (ActivityController<?> c : sOpened) {
			try {
				// Lifecycle order; a screen that has already finished itself can throw here, which
				// is ignored.
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already closed by the app
			}
		}
		// Otherwise the next stopApp would try to close these screens again.
		sOpened.clear();
		// let started requests and image downloads (map images) finish here, not in a later test
		TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// m_iActiveSum is read by name through reflection; renaming that field in
				// CarrefourImageTask breaks this wait.
				return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
						&& ReflectionHelpers.<Integer>getStaticField(CarrefourImageTask.class, "m_iActiveSum") == 0;
			}
		});
		WifiConnectivityInfo.instance().setContext(null);
		DeviceInfo.setKeepTerminalLocation(0);
		// The next test has no position until it sets one.
		LocationClient.setLocation(null);
		StubServer.reset();
		// Restores this MAC first, so the login below signs in the user the other tests expect.
		DeviceInfo.setMacAddress("aa:bb:cc:dd:ee:01");
		LoginLogic oLogin = new LoginLogic();
		oLogin.setContext(RuntimeEnvironment.getApplication());
		// Runs the login to completion here, so the next test starts already signed in.
		TaskRunner.run(oLogin);
	}

	/** Connects the device to a Wi-Fi network and logs in, as CarrefourApplication does after a change. */
	static void connectWifiAndLogin(Context oContext, String sSsid) {
		ConnectivityManager cm = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo oWifi = ShadowWifiInfo.newInstance();
		// The name is set in double quotes, the form WifiInfo.getSSID returns for a UTF-8 network
		// name.
		shadowOf(oWifi).setSSID("\"" + sSsid + "\"");
		shadowOf((WifiManager) oContext.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(oWifi);
		LoginLogic oLogin = new LoginLogic();
		oLogin.setContext(oContext);
		TaskRunner.run(oLogin);
	}

	/** The shown window (PopupWindow, PopupDialog) holding a view with this id, or null. */
	static View shownWindowWith(int iId) {
		// Reads the platform's private list of attached window roots, popups included; this
		// depends on the field being named mViews.
		List<View> lViews = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		for (View v : lViews) {
			View oFound = v.findViewById(iId);
			// isShown leaves out windows that are still attached but hidden.
			if (oFound != null && oFound.isShown()) {
				return v;
			}
		}
		return null;
	}
}
