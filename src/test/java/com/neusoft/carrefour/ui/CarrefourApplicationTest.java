package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.ui.fragment.MenuScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A start of the app's main process fetches the log settings (getConfig.do) from the server that the stored addresses name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CarrefourApplicationTest.StoredAddressesApplication.class)
public class CarrefourApplicationTest {

	/** The main process of a device whose server-address screen was set to the stand-in on an earlier run. */
	public static class StoredAddressesApplication extends DeviceProcessApplication {
		@Override
		public void onCreate() {
			// Must run before super.onCreate, so that the start already finds the addresses.
			StubServer.storeAddresses(this);
			super.onCreate();
		}
	}

	@Test
	public void mainProcessStartStoresTheServersLogSettings() {
		// the stand-in's settings.tsv: every 10 minutes, 100 rows an upload, 500 rows kept
		final SharedPreferences oConfig = RuntimeEnvironment.getApplication().getSharedPreferences("ServerConfig", 0);
		// The fetch is asynchronous, so the test polls. The −1 default means the value is not
		// written yet.
		assertTrue(MenuScreens.idleUntil(() -> oConfig.getInt("UploadMax", -1) == 100));
		// 600000 ms is 10 minutes.
		assertEquals(600000, oConfig.getInt("LogtimeInterval", 0));
		assertEquals(500, oConfig.getInt("DatabaseMax", 0));
	}
}
