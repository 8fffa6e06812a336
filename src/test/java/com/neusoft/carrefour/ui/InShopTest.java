/*
 * Checks how the app reacts to Wi-Fi changes while the map screen is open. Each test starts the
 * app for one device in setUp and stops it in tearDown. joinWifi logs in on the new network,
 * broadcasts the app's network-changed action and idles the main looper, so the enter-shop prompt
 * window or the leave toast is already up when the test checks for it. One test covers the prompt,
 * the leave toast and the do-not-ask-again box. The other places the device in a shop other than
 * its home shop and accepts the change dialog, checking both local preferences and what the server
 * recorded.
 */
package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.preferences.MyDefaultSharePreferences;
import com.neusoft.carrefour.preferences.MyUserInfoSettingPreferences;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.testsupport.TaskRunner;

/**
 * Joining a shop's Wi-Fi shows the enter-shop prompt, leaving it a toast. In another shop
 * than the home shop, the dialog makes it the home shop.
 */
@RunWith(RobolectricTestRunner.class)
public class InShopTest {
	/**
	 * The device address the app starts with, also used as the key for StubServer's admin calls in
	 * the second test.
	 */
	private static final String MAC = "aa:bb:cc:dd:ee:01";

	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		StoresTestSupport.startApp(mContext, MAC);
	}

	/** A Wi-Fi change as CarrefourApplication handles it: log in again, then tell the screens. */
	private void joinWifi(String sSsid) {
		StoresTestSupport.connectWifiAndLogin(mContext, sSsid);
		mContext.sendBroadcast(new Intent("NetWorkChangedActionMsg"));
		// Idling runs the receivers and any windows or toasts they post before the caller checks
		// for them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		StoresTestSupport.stopApp();
	}

	@Test
	public void shopWifiShowsTheEnterPromptAndLeavingItTheLeaveToast() {
		StoresTestSupport.open(Robolectric.buildActivity(MapActivity.class));

		// 中关村店的无线网络（登录回答所列的门店 SSID）
		joinWifi("SHOP-10");
		assertNotNull(StoresTestSupport.shownWindowWith(R.id.confirm_enter_shop_prompt));

		joinWifi("HomeNet");
		// HomeNet is not a shop SSID, so the device counts as having left the shop.
		assertNull(StoresTestSupport.shownWindowWith(R.id.confirm_enter_shop_prompt));
		assertEquals(mContext.getString(R.string.leave_shop_prompt), ShadowToast.getTextOfLatestToast());

		// 配置的店内 SSID；勾选"不再提示"后确认
		joinWifi("STORE_WIFI");
		View oPrompt = StoresTestSupport.shownWindowWith(R.id.confirm_enter_shop_prompt);
		((CheckBox) oPrompt.findViewById(R.id.check_enter_shop_prompt)).setChecked(true);
		// The confirm button is found inside the prompt window by the same id that located the
		// window.
		oPrompt.findViewById(R.id.confirm_enter_shop_prompt).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(StoresTestSupport.shownWindowWith(R.id.confirm_enter_shop_prompt));
		// load reads the stored values again, so getEnterShopPrompt reflects what the checked box
		// caused to be saved.
		MyDefaultSharePreferences.load(mContext);
		assertFalse(MyDefaultSharePreferences.getEnterShopPrompt());

		joinWifi("HomeNet");
		joinWifi("SHOP-10");
		// With the flag off, entering a shop SSID again shows no prompt, even after leaving first.
		assertNull(StoresTestSupport.shownWindowWith(R.id.confirm_enter_shop_prompt));
	}

	@Test
	public void inAnotherShopTheDialogMakesItTheHomeShop() {
		// 常去门店是中关村店的用户，现在在古北店
		StubServer.admin("position", "mac", MAC, "mapid", "M121", "x", "60", "y", "40");
		StoresTestSupport.open(Robolectric.buildActivity(MapActivity.class));

		joinWifi("SHOP-12");
		AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(oDialog.isShowing());
		assertEquals(String.format(mContext.getString(R.string.change_store_dialog), "古北店"),
				shadowOf(oDialog).getMessage().toString());

		// The negative button is the one that accepts the change here; the home shop is saved
		// asynchronously, so the test waits for it.
		oDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		MyUserInfoSettingPreferences.load(mContext, 0);
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "12".equals(MyUserInfoSettingPreferences.getMyShopId());
			}
		}));
		assertEquals("古北店", MyUserInfoSettingPreferences.getMyShopName());
		// The server's user record must show the new home shop id as well, not only the local
		// preferences.
		assertTrue(StubServer.admin("user", "mac", MAC).contains("my_shop_id=12"));
	}
}
