/*
 * Tests the server-address settings screen. The first test sets AddressUtil to known defaults,
 * finds the screen among the launcher entries by its label, and fills every field with
 * StubServer's addresses before submitting. It then checks the success toast, the saved preference
 * and the push and share addresses built from it. It also checks that a GetLatestVersionLogic
 * request run afterwards goes to the typed address. The second test submits push addresses whose
 * port is not numeric or is missing, and checks that the screen stays open with the failure toast.
 */
package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.logic.GetLatestVersionLogic;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.testsupport.TaskRunner;
import com.neusoft.carrefour.util.AddressUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The server-address screen; what is typed there is where the next request goes. */
@RunWith(RobolectricTestRunner.class)
public class IpConfigActivityTest {

	@Test
	public void typedAddressesAreSavedAndTheNextRequestGoesThere() {
		StubServer s = StubServer.start();
		// the app's own default addresses, as before any setting
		AddressUtil.setNormalInsideAddress("https://shop.example", 8024);
		AddressUtil.setNormalOutsideAddress("https://shop.example", 8024);
		AddressUtil.setIpInterface("/v20/interface");

		// the launcher lists the screen as an entry of its own, under the screen's title
		Context oApp = RuntimeEnvironment.getApplication();
		Intent oLauncher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(oApp.getPackageName());
		Intent oEntry = null;
		// Scans every launcher activity of this package and keeps the one whose label matches;
		// with no match oEntry stays null and the next line fails.
		for (ResolveInfo oInfo : oApp.getPackageManager().queryIntentActivities(oLauncher, 0)) {
			if ("服务器地址设置".equals(oInfo.loadLabel(oApp.getPackageManager()).toString())) {
				oEntry = new Intent(oLauncher).setClassName(oApp, oInfo.activityInfo.name);
			}
		}
		assertEquals(IpConfigActivity.class.getName(), oEntry.getComponent().getClassName());
		// setup takes the activity through create, start and resume, so the fields exist before
		// they are filled.
		IpConfigActivity oActivity = Robolectric.buildActivity(IpConfigActivity.class, oEntry).setup().get();
		((EditText) oActivity.findViewById(R.id.ip_normal_inside)).setText(s.getNormalAddress());
		((EditText) oActivity.findViewById(R.id.ip_normal_outside)).setText(s.getNormalAddress());
		((EditText) oActivity.findViewById(R.id.ip_push_inside)).setText("10.0.0.1:5223");
		((EditText) oActivity.findViewById(R.id.ip_push_outside)).setText("127.0.0.1:5333");
		((EditText) oActivity.findViewById(R.id.ip_share_address)).setText(s.getShareAddress());
		((EditText) oActivity.findViewById(R.id.ip_interface)).setText(s.getInterface());
		oActivity.findViewById(R.id.ip_submit_btn).performClick();

		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertTrue(oActivity.isFinishing());
		// The field's text is stored under its own key as typed, host and port together.
		assertEquals("127.0.0.1:5333", PreferenceManager.getDefaultSharedPreferences(oActivity).getString("ip_push_outside", ""));
		// the device is outside a shop here, so the outside push address is the one used
		assertEquals("127.0.0.1", AddressUtil.getXmppAddr());
		assertEquals(5333, AddressUtil.getXmppPort());
		assertEquals("10.0.0.1:5223", AddressUtil.getPushInsideAddress());
		// The share address is built as share host, then interface path, then a trailing slash.
		assertEquals(s.getShareAddress() + s.getInterface() + "/", AddressUtil.getShareHttpAddr());

		DeviceInfo.setNetworkAaviable(true);
		GetLatestVersionLogic oVersion = new GetLatestVersionLogic();
		TaskRunner.run(oVersion);
		// The request URL is the normal address, then the interface, then the action name, which
		// shows that the submitted values are the ones in use.
		assertEquals(s.getNormalAddress() + s.getInterface() + "/getLatestVersion.do", oVersion.getUrl());
		assertEquals("200", oVersion.getResponseStatus());
		assertTrue(oVersion.isResponseParseOk());
	}

	@Test
	public void pushAddressWithoutNumericPortIsRefused() {
		// Only the outside push field is set; its port part is letters, which the submit rejects.
		IpConfigActivity oActivity = Robolectric.buildActivity(IpConfigActivity.class).setup().get();
		((EditText) oActivity.findViewById(R.id.ip_push_outside)).setText("127.0.0.1:push");
		oActivity.findViewById(R.id.ip_submit_btn).performClick();

		assertEquals("修改失败，请稍后再试", ShadowToast.getTextOfLatestToast());
		// On failure the screen stays open so the field can be corrected.
		assertFalse(oActivity.isFinishing());

		// nor is one without a port at all
		ShadowToast.reset();
		((EditText) oActivity.findViewById(R.id.ip_push_outside)).setText("127.0.0.1");
		oActivity.findViewById(R.id.ip_submit_btn).performClick();
		// The toast was reset just before, so this one can only come from the second submit.
		assertEquals("修改失败，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertFalse(oActivity.isFinishing());
	}
}
