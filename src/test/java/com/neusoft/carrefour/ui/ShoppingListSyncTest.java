/*
 * Checks that lists changed locally but not yet sent get uploaded when MainActivity starts and
 * when the "NetWorkChangedActionMsg" broadcast arrives. madeOffline adds a list to memory without
 * starting an upload, which leaves it pending. serverHas polls StubServer's dump for a piece of
 * text. Further tests check that back-to-back upload requests for two lists both reach the server
 * and that a start with no lists makes and uploads the default list.
 */
package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.ui.fragment.MenuScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Lists changed while the server was out of reach are sent when MainActivity starts and when the network changes. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListSyncTest {
	/**
	 * The address gives this class its own server records.
	 */
	private static final String MAC = "aa:bb:cc:00:07:26";
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		ShoppingListTestSupport.freshStart(mContext, MAC);
	}

	/**
	 * Adds a list at the front like uploadList does, but never calls startUploadTask, so the list
	 * waits for a later send.
	 */
	private static ShoppingListEntity madeOffline(String sName) {
		ShoppingListEntity oList = ShoppingData.Instance().createShoppingData(sName);
		ShoppingData.Instance().getShoppingListsDataFromLocal().add(0, oList);
		return oList;
	}

	private static boolean serverHas(String sText) {
		// Returns false if the text does not show up before idleUntil gives up, so callers assert
		// on the result.
		return MenuScreens.idleUntil(() -> StubServer.admin("lists", "mac", MAC).contains(sText));
	}

	@Test
	public void pendingChangesAreSentAtStartAndOnNetworkChange() {
		// deleted in the edit screen, not yet on the server; made while the server was out of reach
		ShoppingListEntity oOld = ShoppingListTestSupport.uploadList("旧清单");
		// Status 25 with listMode "delete" is how the delete test's list ends up, here never sent
		// to the server.
		oOld.status = 25;
		oOld.listMode = "delete";
		ShoppingListEntity oNew = madeOffline("周末采购");

		// Starting MainActivity sends both pending lists.
		ActivityController<MainActivity> oController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity oMain = oController.get();
		// The deleted list's record stays on the server, marked deleted.
		assertTrue(serverHas("id=" + oOld.id + "\nowner=" + MAC + "\npartner=\ndeleted=true"));
		assertTrue(serverHas("id=" + oNew.id + "\nowner=" + MAC + "\npartner=\ndeleted=false\nname=周末采购"));
		// The new list reaches status 24, the status uploadList waits for after an upload.
		assertTrue(MenuScreens.idleUntil(() -> oNew.status == 24));

		ShoppingListEntity oLater = madeOffline("晚餐");
		// The app reacts to this broadcast action by sending the lists that are still pending,
		// oLater among them.
		oMain.sendBroadcast(new Intent("NetWorkChangedActionMsg"));
		assertTrue(serverHas("name=晚餐"));
		// leaving the app stops MainActivity's statistics timer
		oController.pause().stop().destroy();
	}

	@Test
	public void listsEditedOneAfterAnotherAreAllSent() {
		// a new list's edit waits 4 s for more; the next list is edited twice within that time
		ShoppingListEntity oFirst = madeOffline("早餐");
		ShoppingListEntity oSecond = madeOffline("午餐");
		// The first list is sent once and the second twice right after it; both must still reach
		// the server.
		ShoppingData.Instance().startUploadTask(oFirst, null);
		ShoppingData.Instance().startUploadTask(oSecond, null);
		ShoppingData.Instance().startUploadTask(oSecond, null);
		// Moves the main looper 5 s ahead, past the 4 s pause the comment above describes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(serverHas("name=午餐"));
		assertTrue(serverHas("name=早餐"));
	}

	@Test
	public void firstStartMakesTheDefaultList() {
		ActivityController<MainActivity> oController = Robolectric.buildActivity(MainActivity.class).setup();
		String sName = mContext.getString(R.string.inventlist_default_invent);
		// On a first start MainActivity creates exactly one list.
		assertTrue(MenuScreens.idleUntil(() -> ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete().size() == 1));
		// The default list takes its name from the inventlist_default_invent string.
		assertEquals(sName, ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete().get(0).rename);
		assertTrue(serverHas("name=" + sName));
		oController.pause().stop().destroy();
	}
}
