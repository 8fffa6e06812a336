package com.neusoft.carrefour.ui;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.neusoft.carrefour.preferences.MyDefaultSharePreferences;
import com.neusoft.carrefour.slidemenu.SlidingActivity;

/**
 * The README's start command (not a test: it asserts nothing): starts the shop server stand-in,
 * points the app's own address settings at it (as IpConfigActivity saves them), launches the app
 * under Robolectric from the manifest's MAIN/LAUNCHER intent and follows the screens the app starts
 * (WelcomeActivity, LoadingActivity, MainActivity...), printing each one: its activity name and the
 * texts its visible views show. On the main screen it then opens the slide menu and prints it too.
 * The device is the data set's aa:bb:cc:dd:ee:01, which has started the app before: the address
 * settings are there when the app's process starts.
 *
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CarrefourApplicationTest.StoredAddressesApplication.class)
public class StartApp {
	/**
	 * Set as the Wi-Fi MAC, which the app sends as the device's identity.
	 */
	private static final String DEVICE_MAC = "aa:bb:cc:dd:ee:01";
	/**
	 * How long the walk waits for a screen that finishes itself to start the next one.
	 */
	private static final long SCREEN_TIMEOUT_MS = 20000;
	/**
	 * A screen still open after this long is taken to be one that stays.
	 */
	private static final long STAY_TIMEOUT_MS = 8000;

	@Test
	public void start() throws Exception {
		Application oApp = RuntimeEnvironment.getApplication();
		// the data set's device aa:bb:cc:dd:ee:01 (user 张三, home shop 10), which has started the
		// app before (LoadingActivity records that on a first start and then asks for the profile)
		WifiInfo oInfo = ShadowWifiInfo.newInstance();
		shadowOf(oInfo).setMacAddress(DEVICE_MAC);
		shadowOf((WifiManager) oApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(oInfo);
		MyDefaultSharePreferences.load(oApp);
		MyDefaultSharePreferences.setNoNeedUserInfo(true);

		Intent oIntent = oApp.getPackageManager().getLaunchIntentForPackage(oApp.getPackageName());
		System.out.println("launcher intent: " + oIntent);
		Activity oActivity = launch(oIntent);
		// At most 6 screens, so screens that keep starting one another still end the walk.
		for (int i = 0; i < 6 && oActivity != null; i++) {
			settle(oActivity);
			printScreen(oActivity.getClass().getSimpleName(), oActivity.getWindow().getDecorView());
			// Only a SlidingActivity has the slide menu. It is opened without animation, printed
			// after 300 ms of idling, and closed again before the wait for the next screen.
			if (oActivity instanceof SlidingActivity) {
				((SlidingActivity) oActivity).getSlidingMenu().showMenu(false);
				idle(300);
				printScreen(oActivity.getClass().getSimpleName() + " (slide menu open)",
						((SlidingActivity) oActivity).getSlidingMenu().getMenu());
				((SlidingActivity) oActivity).getSlidingMenu().showContent(false);
			}
			Intent oNext = waitNextStarted(oActivity);
			// No next screen: the walk ends here.
			if (oNext == null) {
				break;
			}
			System.out.println("  -> starts " + oNext);
			oActivity = launch(oNext);
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent oIntent) throws ClassNotFoundException {
		// The intent must name its component; the class is loaded from that name.
		Class<? extends Activity> oClass = (Class<? extends Activity>) Class.forName(oIntent.getComponent()
				.getClassName());
		return Robolectric.buildActivity(oClass, oIntent).setup().get();
	}

	/** Lets the screen's requests come back and be shown (a few seconds at most). */
	private static void settle(Activity oActivity) throws InterruptedException {
		// Up to 3 s, stopping early once the screen finishes itself.
		long lEnd = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < lEnd && !oActivity.isFinishing()) {
			idle(100);
		}
	}

	/**
	 * The next screen the app starts: a screen that finishes itself gets the whole timeout, one
	 * that stays (the main screen) a few seconds.
	 */
	private static Intent waitNextStarted(Activity oActivity) throws InterruptedException {
		long lStart = System.currentTimeMillis();
		while (System.currentTimeMillis() < lStart + SCREEN_TIMEOUT_MS) {
			Intent oNext = shadowOf(oActivity).getNextStartedActivity();
			if (oNext != null && oNext.getComponent() != null) {
				return oNext;
			}
			// A screen that hasn't finished after 8 s is taken as staying. One that finishes gets
			// up to the full 20 s.
			if (!oActivity.isFinishing() && System.currentTimeMillis() > lStart + STAY_TIMEOUT_MS) {
				return null;
			}
			idle(100);
		}
		return null;
	}

	private static void idle(long lMillis) throws InterruptedException {
		// idleFor moves the looper's clock forward; the real sleep gives work off the main looper
		// (the server's answers) time to come back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lMillis));
		Thread.sleep(20);
	}

	private static void printScreen(String sName, View oRoot) {
		System.out.println("== " + sName);
		StringBuilder oTexts = new StringBuilder();
		collectTexts(oRoot, oTexts);
		System.out.print(oTexts);
	}

	private static void collectTexts(View oView, StringBuilder oTexts) {
		// isShown is false when the view or any ancestor is hidden, so hidden subtrees print
		// nothing.
		if (oView == null || !oView.isShown()) {
			return;
		}
		if (oView instanceof TextView) {
			CharSequence sText = ((TextView) oView).getText();
			if (sText != null && sText.toString().trim().length() > 0) {
				// One line per text: trimmed, with newlines turned into spaces, and blank texts
				// left out.
				oTexts.append("   ").append(sText.toString().trim().replace('\n', ' ')).append('\n');
			}
		}
		if (oView instanceof ViewGroup) {
			ViewGroup oGroup = (ViewGroup) oView;
			for (int i = 0; i < oGroup.getChildCount(); i++) {
				collectTexts(oGroup.getChildAt(i), oTexts);
			}
		}
	}
}
