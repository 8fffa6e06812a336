package com.neusoft.carrefour.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.preferences.MyServerConfigPreferences;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.testsupport.TaskRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each endpoint family: a Logic run as the app runs it, against the shop server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerLogicTest {
	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		StubServer.start();
		StubServer.reset();
		StubServer.pointApp(mContext);
		DeviceInfo.setNetworkAaviable(true);
		DeviceInfo.setMacAddress("aa:bb:cc:dd:ee:01");
	}

	private LoginLogic login() {
		LoginLogic oLogin = new LoginLogic();
		oLogin.setContext(mContext);
		return TaskRunner.run(oLogin);
	}

	@Test
	public void loginKnownDeviceAndNewDevice() {
		login();
		assertTrue(UserData.isLogin());
		assertEquals("U1", UserData.getUserInfo().userId);

		DeviceInfo.setMacAddress("aa:bb:cc:dd:ee:77");
		login();
		assertTrue(UserData.isLogin());
		assertTrue(UserData.getUserInfo().userId.startsWith("U1"));
		assertTrue(!"U1".equals(UserData.getUserInfo().userId));
	}

	@Test
	public void configIsSaved() {
		GetConfigLogic oLogic = new GetConfigLogic();
		oLogic.setContext(mContext);
		TaskRunner.run(oLogic);
		assertEquals("200", oLogic.getResponseStatus());
		MyServerConfigPreferences.load(mContext, 0);
		assertEquals(100, MyServerConfigPreferences.getUploadMax());
	}
}
