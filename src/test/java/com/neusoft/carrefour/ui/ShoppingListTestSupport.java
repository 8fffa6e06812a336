package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.WindowManager;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.databasehelper.DatabaseHelper;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.logic.LoginLogic;
import com.neusoft.carrefour.preferences.MyRememberInfoPreferences;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.testsupport.TaskRunner;
import com.neusoft.carrefour.ui.fragment.MenuScreens;
import com.neusoft.carrefour.uploadlog.UploadStatisticsHelper;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.util.ScreenUtils;

import java.io.File;
import java.lang.reflect.Field;

/** What the shopping-list tests share: a fresh process on a device of its own, logged in to the stand-in. */
class ShoppingListTestSupport {

	/** A fresh process for this device: no lists in memory or on file, the stand-in back to its data, logged in. */
	static void freshStart(Context oContext, String sMac) throws Exception {
		// Runs before anything writes a file, so every file of this run goes under its own folder.
		ownCachePath();
		// The server's data is reset before the app's addresses are pointed at it.
		StubServer.reset();
		StubServer.pointApp(oContext);
		CarrefourApplication.setNormalStarted();
		// as WelcomeActivity does at the app's start
		ScreenUtils.init((WindowManager) oContext.getSystemService(Context.WINDOW_SERVICE));
		// the helpers keep the first context they get: a new process gives them this one, as
		// CarrefourApplication and MainActivity do
		UploadStatisticsHelper.uninitalize();
		// The two statics are cleared so that initalize below takes this context.
		for (String sName : new String[] { "m_oContext", "m_oDatabaseHelper" }) {
			Field f = DatabaseHelper.class.getDeclaredField(sName);
			f.setAccessible(true);
			f.set(null, null);
		}
		MyRememberInfoPreferences.uninitalize();
		// uninitalize comes first, so initalize starts again from this context.
		MyRememberInfoPreferences.initalize(oContext, 0);
		DatabaseHelper.initalize(oContext);
		UploadStatisticsHelper.initalize(oContext);
		// The network is marked up, so uploads are attempted.
		DeviceInfo.setNetworkAaviable(true);
		switchDevice(oContext, sMac);
	}

	/**
	 * The app keeps its files under a fixed path, one folder per app on a phone but one for every test
	 * run on this machine; this run gets a folder of its own so that other runs clearing theirs leave it be.
	 */
	private static void ownCachePath() throws Exception {
		Field f = AddressUtil.class.getDeclaredField("CACHE_PATH");
		f.setAccessible(true);
		// The pid makes the folder differ between JVMs. Example: pid 4120 gives
		// target/app-data-4120/tmp.
		String sOwn = new File("target/app-data-" + ProcessHandle.current().pid() + "/tmp").getAbsolutePath();
		// Set once per run; later calls find the path already in place.
		if (!sOwn.equals(f.get(null))) {
			f.set(null, sOwn);
		}
	}

	/** Another phone: its own (empty) lists, logged in. */
	static void switchDevice(Context oContext, String sMac) throws Exception {
		// The MAC is set first, because the lists file below is named from the device id.
		DeviceInfo.setMacAddress(sMac);
		restart();
		// Removing the device's lists file leaves it empty lists. delete just returns false when
		// there is no file.
		new File(AddressUtil.getShoppingListsDirectoryPath(), "shoppinglists_mac=" + DeviceInfo.getDeviceIdSimple()).delete();
		login(oContext, sMac);
	}

	static void login(Context oContext, String sMac) {
		// Sets the MAC again, so login can also be called on its own.
		DeviceInfo.setMacAddress(sMac);
		LoginLogic oLogin = new LoginLogic();
		oLogin.setContext(oContext);
		// The login task runs to its end; after that the user must be logged in.
		TaskRunner.run(oLogin);
		assertTrue(UserData.isLogin());
	}

	/** The shopping data singleton starts over, as after a restart of the process. */
	static void restart() throws Exception {
		for (String sName : new String[] { "mSelf", "isNeedReadFromLocalFile" }) {
			Field f = ShoppingData.class.getDeclaredField(sName);
			f.setAccessible(true);
			// mSelf goes to null and isNeedReadFromLocalFile to FALSE, so the next Instance()
			// builds afresh.
			f.set(null, "mSelf".equals(sName) ? null : Boolean.FALSE);
		}
	}

	/** A list made and uploaded as AddShoppingPop does; waits for the stand-in's answer. */
	static ShoppingListEntity uploadList(String sName, String[]... products) {
		// Each product is { id, name, price, quantity, unit }. The quantity goes through
		// Integer.parseInt, so it must be a whole number such as "2".
		ShoppingListEntity oList = ShoppingData.Instance().createShoppingData(sName);
		ShoppingData.Instance().getShoppingListsDataFromLocal().add(0, oList);
		for (String[] p : products) {
			ShoppingData.Instance().addShoppingListProdcutData(oList.id, ShoppingData.Instance()
					.getShoppingListProductentity(oList.id, p[0], p[1], p[2], Integer.parseInt(p[3]), p[4]));
		}
		final ShoppingListEntity oSent = oList;
		ShoppingData.Instance().startUploadTask(oList, null);
		// uploaded at once, or after the 4 s pause for further edits; 24 = saved on the server
		assertTrue(MenuScreens.idleUntil(() -> oSent.status == 24));
		return oList;
	}
}
