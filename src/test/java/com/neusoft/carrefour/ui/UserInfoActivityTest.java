/*
 * Covers the profile screen a new device has to pass. setUp starts and resets StubServer, points
 * the app at it, and clears the static user and city lists so each test begins like a fresh
 * process. The first test follows LoadingActivity to UserInfoActivity, picks a city and a shop
 * from the pickers, submits, and checks that MainActivity is started and the choices are saved.
 * The second submits with no shop and expects only a toast. The helpers idle the main looper in
 * 100 ms steps with a 20 s wall-clock limit, sleeping briefly between rounds so background
 * requests can finish.
 */
package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.testsupport.StubServer;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * A new device is sent from LoadingActivity to the profile, where the current city comes
 * from the location stand-in, and must pick a home shop before it reaches MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

	/**
	 * The application context, used to point the app at the server and to read the saved
	 * preferences.
	 */
	private Context mContext;

	@Before
	public void setUp() {
		StubServer.start();
		StubServer.reset();
		mContext = RuntimeEnvironment.getApplication();
		StubServer.pointApp(mContext);
		// the session state is static: start each test as a fresh process would
		UserData.setUserInfo(null);
		UserData.setCityList(null);
	}

	@Test
	public void newDevicePicksCityAndShopThenReachesMain() {
		// CarrefourApplication.initLocation's request is still queued: it reports this position
		LocationClient.setLocation(new BDLocation(39.9, 116.4, "北京"));

		// Built without an intent, as a plain start; no returning-device flag is set, so the
		// profile is expected next.
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Intent toProfile = waitForStarted(loading);
		assertEquals(UserInfoActivity.class.getName(), toProfile.getComponent().getClassName());
		// Here the extra defaults to 0, so a missing extra fails the check instead of matching.
		assertEquals(23, toProfile.getIntExtra("StartActivityType", 0));

		UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class, toProfile).setup().get();
		TextView city = (TextView)profile.findViewById(R.id.userinfo_city_name);
		assertEquals("北京", city.getText().toString());
		// The must-pick marker shows while no home shop is chosen.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.userinfo_store_mustbe).getVisibility());

		// the city picker lists the stand-in's cities; take the last one
		profile.findViewById(R.id.userinfo_city_bt).performClick();
		// The picker opens in its own window, so it is found through the window manager rather
		// than the activity's views.
		ListView cities = waitForPicker(profile);
		// The last row is taken so the pick differs from the located city when the list holds more
		// than one city.
		View lastCity = cities.getChildAt(cities.getChildCount() - 1);
		String sCity = ((TextView)lastCity.findViewById(R.id.name)).getText().toString();
		lastCity.performClick();
		assertEquals(sCity, city.getText().toString());

		profile.findViewById(R.id.userinfo_store_bt).performClick();
		ListView shops = waitForPicker(profile);
		// The shop list follows the chosen city; its first row is picked.
		String sShop = ((TextView)shops.getChildAt(0).findViewById(R.id.name)).getText().toString();
		shops.getChildAt(0).performClick();
		assertEquals(sShop, ((TextView)profile.findViewById(R.id.userinfo_store_name)).getText().toString());

		profile.findViewById(R.id.user_info_submit_btn).performClick();
		Intent toMain = waitForStarted(profile);
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		// Submitting finishes the profile screen as it starts MainActivity.
		assertTrue(profile.isFinishing());

		// Mode 0 is MODE_PRIVATE; the saved name, city and a non-empty id show the choices were
		// stored.
		SharedPreferences prefs = mContext.getSharedPreferences("UserInfo", 0);
		assertEquals(sShop, prefs.getString("MyShopName", ""));
		assertEquals(sCity, prefs.getString("MyCity", ""));
		assertTrue(!prefs.getString("MyShopID", "").equals(""));
	}

	@Test
	public void submitWithoutShopIsRefused() {
		// Marks the app as started normally, because the profile screen is built here without
		// going through the start screens.
		CarrefourApplication.setNormalStarted();
		Intent intent = new Intent(mContext, UserInfoActivity.class).putExtra("StartActivityType", 23);
		UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
		profile.findViewById(R.id.user_info_submit_btn).performClick();
		assertEquals(mContext.getString(R.string.userinfo_store_toast), ShadowToast.getTextOfLatestToast());
		// Nothing is started while no shop is chosen.
		assertEquals(null, shadowOf(profile).getNextStartedActivity());
	}

	static ListView waitForPicker(Activity activity) {
		// The shadow window manager lists every view added to the activity's windows, pickers
		// included.
		ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			List<View> views = wm.getViews();
			for (View v : views) {
				ListView list = (ListView)v.findViewById(R.id.vertical_list_dialog_list_layout);
				// A list with laid-out rows means the picker has loaded and is shown; an empty
				// list keeps the wait going.
				if (list != null && list.getChildCount() > 0) {
					return list;
				}
			}
			sleep();
		}
		// Thrown once 20 s pass with no filled picker.
		throw new AssertionError("no picker shown");
	}

	static Intent waitForStarted(Activity activity) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Returns the first intent the activity started; it is consumed, so a second call sees
			// the next one.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			sleep();
		}
		throw new AssertionError("nothing started");
	}

	/**
	 * Gives other threads real time between rounds; an interrupt becomes an AssertionError so
	 * callers need no throws clause.
	 */
	static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
