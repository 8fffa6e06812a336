/*
 * Runs the app through whole starts under Robolectric. Each test launches the launcher intent or a
 * VIEW intent, then follows each intent a screen starts into the next screen. launch() records
 * every controller so that tearDown closes the screens, newest first. setUp starts and resets
 * StubServer and sets the Wi-Fi MAC the app reports. It also clears the static login and
 * download-helper state that Robolectric keeps between tests. Background work is awaited by
 * helpers that idle the main looper in small steps until a wall-clock deadline, so tasks on other
 * threads get real time to finish.
 */
package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.ADVEntity;
import com.neusoft.carrefour.preferences.MyDefaultSharePreferences;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.testsupport.TaskRunner;
import com.neusoft.carrefour.ui.adapter.MainScreenAdvGalleryAdapter;
import com.neusoft.carrefour.ui.fragment.SettingFragment;
import com.neusoft.carrefour.ui.view.MainScreenAdvGallery;
import com.neusoft.carrefour.upgrade.DownloadManagerHelper;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.util.DefaultHandler;
import com.neusoft.carrefour.util.FileUtil;

/**
 * The app started from the launcher (or a link), as the
 * data set's device aa:bb:cc:dd:ee:01 (user 张三, home shop 10), against the shop server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceProcessApplication.class)
public class StartTest {
	/**
	 * The MAC of the data set's returning user, reported by setUp; the new-device test replaces it
	 * with one the server knows no home shop for.
	 */
	private static final String DEVICE_MAC = "aa:bb:cc:dd:ee:01";

	private Application mApp;
	/**
	 * Index 0 holds the newest controller because launch() inserts at the front, so tearDown
	 * destroys a screen before the one that started it.
	 */
	private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		StubServer.start();
		StubServer.reset();
		deviceMac(DEVICE_MAC);
		// each test is a new start of the app, but Robolectric keeps the app's static state between
		// tests: nothing is logged in, and the download helper is not bound to an earlier test's
		// application (whose receivers are gone)
		UserData.Logout();
		// Both fields are static, so set(null, null) clears them without an instance;
		// getDeclaredField throws NoSuchFieldException and fails setUp if either field is missing.
		for (String sField : new String[] { "m_oContext", "m_oDownloadManager" }) {
			Field oField = DownloadManagerHelper.class.getDeclaredField(sField);
			oField.setAccessible(true);
			oField.set(null, null);
		}
	}

	@After
	public void tearDown() {
		// the user leaves: the screens close (the main screen stops its statistics upload timer,
		// which would otherwise run on into later tests)
		for (ActivityController<? extends Activity> oController : mControllers) {
			try {
				// The calls follow the platform's lifecycle order; pausing a screen that already
				// finished itself throws, which the catch ignores.
				oController.pause().stop().destroy();
			} catch (RuntimeException e) {
				// a screen that finished itself is already gone
			}
		}
		// Cleared so the next test's list starts empty, since JUnit builds a new instance per test
		// but the list must not hold stale screens.
		mControllers.clear();
		// the settings a test changed (the forced-update version) go back to the data set's
		StubServer.reset();
	}

	@Test
	public void firstStartWritesDefaultAddressesAndPassesLinksOn() throws Exception {
		// The first start runs with empty preferences, and launch() takes WelcomeActivity through
		// create, start and resume.
		Activity oWelcome = launch(launcherIntent());

		// empty settings get the app's built-in addresses, which the next starts load
		MyDefaultSharePreferences.load(mApp);
		// The stored values must equal AddressUtil's built-in addresses, read back through a fresh
		// load.
		assertEquals(AddressUtil.getNormalInsideAddress(), MyDefaultSharePreferences.getNormalInsideIp());
		assertEquals(AddressUtil.getPushInsideAddress(), MyDefaultSharePreferences.getPushInsideIp());
		assertTrue(MyDefaultSharePreferences.getIpInterface().length() > 0);
		Intent oNext = shadowOf(oWelcome).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), oNext.getComponent().getClassName());
		// A plain launcher start puts no StartActivityType extra on the intent, so the default -1
		// comes back.
		assertEquals(-1, oNext.getIntExtra("StartActivityType", -1));
		assertTrue(oWelcome.isFinishing());

		// a share link opened with the app goes on as type 25 with the link
		String sLink = "http://127.0.0.1/shareURL.do?type=2&id=L1&mac_from=M";
		// setClass gives the VIEW intent an explicit component, which launch() needs to resolve
		// the activity class.
		Intent oView = new Intent(Intent.ACTION_VIEW, Uri.parse(sLink)).setClass(mApp, WelcomeActivity.class);
		oNext = shadowOf(launch(oView)).getNextStartedActivity();
		assertEquals(25, oNext.getIntExtra("StartActivityType", -1));
		assertEquals(sLink, oNext.getStringExtra("SMSUri"));
	}

	@Test
	public void launcherReachesMainWithMenuFlyersAndAdsAndBackAsksToQuit() throws Exception {
		// pointApp aims the app's requests at StubServer; returningDevice marks the profile as
		// done, so LoadingActivity goes on to MainActivity.
		StubServer.pointApp(mApp);
		returningDevice();

		// follow() waits for the intent the screen starts, checks its target class and launches
		// it.
		Activity oLoading = follow(launch(launcherIntent()), LoadingActivity.class);
		final MainActivity oMain = (MainActivity) follow(oLoading, MainActivity.class);
		assertTrue(UserData.isLogin());
		assertEquals("张三", UserData.getUserInfo().username);

		ListView oMenu = (ListView) oMain.findViewById(R.id.slidemenu_list);
		// Each menu item is a string resource id, hence the Integer cast and getString; 8 entries
		// are expected, index 7 being the last.
		assertEquals(8, oMenu.getAdapter().getCount());
		assertEquals("促销海报", oMain.getString((Integer) oMenu.getAdapter().getItem(0)));
		assertEquals("版本信息", oMain.getString((Integer) oMenu.getAdapter().getItem(7)));

		final ListView oFlyers = (ListView) oMain.findViewById(R.id.home_listView);
		// Flyers load in the background, so the test waits until the adapter holds both of the
		// data set's flyers; a false result means the wait ran out.
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return oFlyers.getAdapter().getCount() == 2;
			}
		}));
		// rowText builds each row through the adapter, so no layout pass is needed to read it.
		assertEquals("周末特惠", rowText(oFlyers, 0, R.id.dm_list_item_name));
		assertEquals("家电节", rowText(oFlyers, 1, R.id.dm_list_item_name));

		MainScreenAdvGallery oGallery = (MainScreenAdvGallery) oMain.findViewById(R.id.home_gallery);
		final MainScreenAdvGalleryAdapter oAds = (MainScreenAdvGalleryAdapter) oGallery.getAdapter();
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// More than one available ad shows the server's ads have replaced whatever the
				// gallery held first.
				return oAds.getAvailCount() > 1;
			}
		}));
		List<String> oTitles = new ArrayList<String>();
		for (int i = 0; i < oAds.getAvailCount(); i++) {
			oTitles.add(((ADVEntity) oAds.getItem(i)).advTitle);
		}
		// The list of titles is the failure message, so a failing run shows what actually loaded.
		assertTrue(oTitles.toString(), oTitles.contains("牛奶节") && oTitles.contains("电水壶直降"));

		// the title's menu button opens the slide menu; an entry shows its screen and closes it
		oMain.findViewById(R.id.back_btn).performClick();
		assertTrue(oMain.getSlidingMenu().isMenuShowing());
		// Entry 5 is the one the test expects to show SettingFragment; a freshly built row is
		// clicked, not a laid-out child.
		oMenu.getAdapter().getView(5, null, oMenu).performClick();
		// Idling runs the posted fragment transaction and menu close before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(oMain.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingFragment);
		assertTrue(!oMain.getSlidingMenu().isMenuShowing());
		// the pick is counted for the statistics under e1 with the entry's name
		boolean bCounted = false;
		for (ShadowLog.LogItem oItem : ShadowLog.getLogsForTag("MobclickAgent")) {
			// The |= keeps the flag once any log entry matches, so other events logged under the
			// tag do no harm.
			bCounted |= "onEvent e1 设置".equals(oItem.msg);
		}
		assertTrue(bCounted);
		// the entry whose page shows only closes the menu again, and the page stays
		oMain.getSlidingMenu().showMenu();
		// The same entry is picked again while its page is already shown.
		oMenu.getAdapter().getView(5, null, oMenu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(oMain.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingFragment);
		assertTrue(!oMain.getSlidingMenu().isMenuShowing());

		// back on the main screen asks before quitting
		oMain.onBackPressed();
		// The dialog shown last is the quit confirmation from onBackPressed.
		AlertDialog oQuit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(oQuit.isShowing());
		assertEquals("确定要退出应用吗？", shadowOf(oQuit).getMessage().toString());
	}

	@Test
	public void homeOpensAFlyerTheSearchAndAllProducts() throws Exception {
		StubServer.pointApp(mApp);
		returningDevice();
		MainActivity oMain = (MainActivity) follow(follow(launch(launcherIntent()), LoadingActivity.class),
				MainActivity.class);
		final ListView oFlyers = (ListView) oMain.findViewById(R.id.home_listView);
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return oFlyers.getAdapter().getCount() > 0;
			}
		}));

		// a flyer opens its categories
		oFlyers.getChildAt(0).performClick();
		// The clicked row is the first flyer, so its id and title must come through as extras.
		Intent oNext = waitNextStarted(oMain);
		assertEquals(ProductCategoryActivity.class.getName(), oNext.getComponent().getClassName());
		assertEquals("D1", oNext.getStringExtra("dmId"));
		assertEquals("周末特惠", oNext.getStringExtra("title"));

		// the search box: nothing typed is refused, a word goes to the search results
		oMain.findViewById(R.id.search_title_left_icon).performClick();
		// A click with an empty box only toasts; the next check shows it started nothing, because
		// waitNextStarted returns the next intent that is still pending.
		assertEquals(oMain.getString(R.string.dmbrowser_search_text_empty), ShadowToast.getTextOfLatestToast());
		((TextView) oMain.findViewById(R.id.main_product_search)).setText(" 牛奶 ");
		oMain.findViewById(R.id.search_title_left_icon).performClick();
		oNext = waitNextStarted(oMain);
		assertEquals(SearchResultActivity.class.getName(), oNext.getComponent().getClassName());
		assertEquals("牛奶", oNext.getStringExtra("SearchText"));

		oMain.findViewById(R.id.browser_all_product).performClick();
		assertEquals(AllProductCategoryAvtivity.class.getName(), waitNextStarted(oMain).getComponent().getClassName());
	}

	@Test
	public void forcedUpgradeAnswerShowsDialogThenDownloadsAndInstallsTheApk() throws Exception {
		StubServer.pointApp(mApp);
		returningDevice();
		// The setting makes the version check answer with a forced update; tearDown's reset puts
		// it back.
		StubServer.admin("setting", "key", "forceBelowVersion", "value", "9.9");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// LoadingActivity is launched straight from the welcome screen's next intent, without
		// follow's class check.
		final Activity oLoading = launch(shadowOf(launch(launcherIntent())).getNextStartedActivity());
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
				return oDialog != null && oDialog.isShowing();
			}
		}));
		AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(oLoading.getString(R.string.update_force_text), shadowOf(oDialog).getMessage().toString());
		// Idling 1.5 s gives the start time to move on, so the null check below shows the dialog
		// really holds it.
		idle(1500);
		assertEquals("the forced update stops the start", null, shadowOf(oLoading).getNextStartedActivity());

		// "OK" downloads the APK the answer names, through DownloadManager (whose ids start at 1 on
		// a device; Robolectric's queue starts at 0, so one earlier download is made and removed)
		DownloadManager oDm = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
		oDm.remove(oDm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/earlier"))));
		// In this dialog the negative button is the one that starts the download.
		oDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDownloadManager oShadowDm = shadowOf(oDm);
		// The earlier request was removed, so the only request counted is the update's.
		assertEquals(1, oShadowDm.getRequestCount());
		// The dummy request took id 0, so the update's request is 1.
		long lId = 1;
		Uri oApk = shadowOf(oShadowDm.getRequest(lId)).getUri();
		assertEquals("127.0.0.1", oApk.getHost());
		assertTrue(oApk.getPath(), oApk.getPath().endsWith(".apk"));

		// when the download completes, the installer is opened on it
		shadowOf(oShadowDm.getRequest(lId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(
				DownloadManager.EXTRA_DOWNLOAD_ID, lId));
		shadowOf(Looper.getMainLooper()).idle();
		// The installer intent is started from the loading screen, which is still open.
		Intent oInstall = shadowOf(oLoading).getNextStartedActivity();
		assertNotNull(oInstall);
		assertEquals(Intent.ACTION_VIEW, oInstall.getAction());
		assertEquals("application/vnd.android.package-archive", oInstall.getType());
	}

	@Test
	public void crashOnAnyThreadIsLoggedThenHandedToTheSystem() throws Exception {
		StubServer.pointApp(mApp);
		returningDevice();
		final Throwable[] oHandedOn = new Throwable[1];
		// Stands in for the platform's handler and records what the app passes on to it.
		Thread.UncaughtExceptionHandler oSystem = new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				oHandedOn[0] = e;
			}
		};
		// The previous handler is kept and restored in finally, so later tests keep their own
		// crash handling.
		Thread.UncaughtExceptionHandler oBefore = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(oSystem);
		try {
			// Reaching the main screen installs the app's handler as the default, in front of
			// oSystem.
			follow(follow(launch(launcherIntent()), LoadingActivity.class), MainActivity.class);
			// nanoTime makes the message unique, so the log check cannot match a crash written by
			// an earlier run.
			RuntimeException oCrash = new RuntimeException("crash " + System.nanoTime());
			Thread oThread = new Thread(new Runnable() {
				public void run() {
				}
			});
			// Calls whatever handler is now the default, without throwing on a real thread.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(oThread, oCrash);

			assertEquals(oCrash, oHandedOn[0]);
			String sLog = FileUtil.readFile(DefaultHandler.getCrashLogPath());
			assertTrue(sLog.contains(oCrash.getMessage()));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(oBefore);
		}
	}

	@Test
	public void optionalUpdateOnlyToastsAndTheStartGoesOn() throws Exception {
		StubServer.pointApp(mApp);
		returningDevice();
		// Only the latest version is raised, not the forced bound, so the start goes on to
		// MainActivity with a toast.
		StubServer.admin("setting", "key", "latestVersion", "value", "9.9");

		Activity oLoading = follow(launch(launcherIntent()), LoadingActivity.class);
		follow(oLoading, MainActivity.class);
		assertTrue(ShadowToast.showedToast(mApp.getString(R.string.update_unforce_text)));
	}

	@Test
	public void startedOfflineThenNetworkChangeLogsInAgain() throws Exception {
		StubServer.pointApp(mApp);
		returningDevice();
		ConnectivityManager oCm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept here so it can be restored later.
		NetworkInfo oWifi = oCm.getActiveNetworkInfo();
		// A null active network is how the app sees it is offline.
		shadowOf(oCm).setActiveNetworkInfo(null);

		// started without network: no login, the main screen says so
		Activity oLoading = follow(launch(launcherIntent()), LoadingActivity.class);
		follow(oLoading, MainActivity.class);
		assertTrue(!UserData.isLogin());
		assertEquals(mApp.getString(R.string.netwrok_error), ShadowToast.getTextOfLatestToast());

		// the network comes back; the first broadcast after registration is skipped
		shadowOf(oCm).setActiveNetworkInfo(oWifi);
		Callable<Boolean> oAnnounced = new Callable<Boolean>() {
			public Boolean call() {
				for (Intent oIntent : shadowOf(mApp).getBroadcastIntents()) {
					if ("NetWorkChangedActionMsg".equals(oIntent.getAction())) {
						return true;
					}
				}
				return false;
			}
		};
		// At most two connectivity broadcasts are sent, stopping once the app announces the
		// change; the first wait is short because the app may skip the first broadcast.
		for (int i = 0; i < 2 && !oAnnounced.call(); i++) {
			mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			// the app acts on a change 2 s after the last broadcast
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
			// The first wait is 5 s and the second 30 s; waitFor does not assert, so the check
			// after the loop decides.
			waitFor(oAnnounced, i == 0 ? 5000 : 30000);
		}
		assertTrue(oAnnounced.call());
		assertTrue(UserData.isLogin());
		assertEquals("张三", UserData.getUserInfo().username);
	}

	@Test
	public void newDeviceWithoutHomeShopIsAskedForItsProfile() throws Exception {
		StubServer.pointApp(mApp);
		// A MAC the data set has no home shop for.
		deviceMac("aa:bb:cc:dd:ee:99");

		Intent oNext = waitNextStarted(follow(launch(launcherIntent()), LoadingActivity.class));
		assertEquals(UserInfoActivity.class.getName(), oNext.getComponent().getClassName());
		// 23 is the StartActivityType the profile screen gets for a new device; the login still
		// succeeds, with an empty shop id.
		assertEquals(23, oNext.getIntExtra("StartActivityType", -1));
		assertTrue(UserData.isLogin());
		assertEquals("", UserData.getUserInfo().my_shop_id);
	}

	@Test
	public void syncLinkAsksToAcceptAndAcceptOpensTheListsWithTheShare() throws Exception {
		StubServer.pointApp(mApp);
		returningDevice();
		// The link uses StubServer's share address and names a second device as the sender.
		String sLink = StubServer.start().getShareAddress() + "/shareURL.do?type=2&id=L1&mac_from=aa:bb:cc:dd:ee:02";
		Intent oView = new Intent(Intent.ACTION_VIEW, Uri.parse(sLink)).setClass(mApp, WelcomeActivity.class);

		MainActivity oMain = (MainActivity) follow(follow(launch(oView), LoadingActivity.class), MainActivity.class);
		AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(oMain.getString(R.string.syn_shopping_by_friend), shadowOf(oDialog).getMessage().toString());
		// The positive button accepts the friend's list.
		oDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent oNext = waitNextStarted(oMain);
		assertEquals(InventoryListActivity.class.getName(), oNext.getComponent().getClassName());
		assertEquals("L1", oNext.getStringExtra("ShareId"));
		assertEquals("2", oNext.getStringExtra("ShareType"));
		assertEquals("aa:bb:cc:dd:ee:02", oNext.getStringExtra("ShareMacFrom"));
	}

	/** A device that has started the app before (LoadingActivity writes this on the first start). */
	private void returningDevice() {
		// load() comes first so the flag is written into the loaded preferences.
		MyDefaultSharePreferences.load(mApp);
		MyDefaultSharePreferences.setNoNeedUserInfo(true);
	}

	/** The device's Wi-Fi MAC, which the app sends as its identity. */
	private void deviceMac(String sMac) {
		// The MAC reaches the app through WifiManager's connection info.
		WifiInfo oInfo = ShadowWifiInfo.newInstance();
		shadowOf(oInfo).setMacAddress(sMac);
		shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(oInfo);
	}

	private Intent launcherIntent() {
		// Resolves the manifest's launcher activity for this package.
		return mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
	}

	@SuppressWarnings("unchecked")
	private Activity launch(Intent oIntent) throws ClassNotFoundException {
		// Needs an explicit component on the intent; an unknown class name throws
		// ClassNotFoundException to the test.
		Class<? extends Activity> oClass = (Class<? extends Activity>) Class.forName(oIntent.getComponent()
				.getClassName());
		// setup() runs create, start, postCreate, resume and makes the window visible.
		ActivityController<? extends Activity> oController = Robolectric.buildActivity(oClass, oIntent).setup();
		mControllers.add(0, oController);
		return oController.get();
	}

	/** Waits for the activity to start the expected next screen, and starts it. */
	private Activity follow(Activity oFrom, Class<? extends Activity> oExpected) throws Exception {
		// The next intent is checked against the expected screen before that screen is launched.
		Intent oNext = waitNextStarted(oFrom);
		assertEquals(oExpected.getName(), oNext.getComponent().getClassName());
		return launch(oNext);
	}

	private static Intent waitNextStarted(Activity oFrom) throws Exception {
		Intent oNext = null;
		// A 30 s wall-clock limit; each round idles 100 ms before reading the next started intent.
		long lEnd = System.currentTimeMillis() + 30000;
		while (oNext == null && System.currentTimeMillis() < lEnd) {
			idle(100);
			oNext = shadowOf(oFrom).getNextStartedActivity();
		}
		// The failure message names the screen that started nothing.
		assertNotNull(oFrom.getClass().getSimpleName() + " started nothing", oNext);
		return oNext;
	}

	private static void waitFor(Callable<Boolean> oCondition, long lMillis) throws Exception {
		long lEnd = System.currentTimeMillis() + lMillis;
		// The condition is checked before each round, so a condition that is already true returns
		// at once without idling.
		while (!oCondition.call() && System.currentTimeMillis() < lEnd) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static String rowText(ListView oList, int iRow, int iId) {
		// A null convertView makes the adapter inflate and bind a new row.
		View oRow = oList.getAdapter().getView(iRow, null, oList);
		return ((TextView) oRow.findViewById(iId)).getText().toString();
	}

	private static void idle(long lMillis) throws InterruptedException {
		long lEnd = System.currentTimeMillis() + lMillis;
		do {
			// Each round advances the looper clock by up to 100 ms and then sleeps 10 ms of real
			// time for other threads. The do-while runs at least once, even for 0. For idle(1500),
			// rounds repeat until 1.5 s of real time has passed, so the looper clock moves on by
			// at least 1500 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, lMillis)));
			Thread.sleep(10);
		} while (System.currentTimeMillis() < lEnd);
	}
}
