/*
 * Tests the pager of InventoryListActivity, where page 0 is the overview of lists with a search
 * and page 1 shows one list's items through InventoryListAndAFragment's static adapters. Each test
 * resets local state for its own device MAC with freshStart and uploads lists to StubServer. It
 * then opens the activity and reads the static mPager, mDetailPosition and mInventoryAdapters.
 * Server effects are checked with StubServer.admin, or by deleting the local lists file after
 * ShoppingListTestSupport.restart and downloading again.
 */
package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.ui.fragment.InventoryListAndAFragment;
import com.neusoft.carrefour.ui.fragment.MenuScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lists kept on the server show in the pager; ticking an item off reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class InventoryListActivityTest {
	private static final String MAC = "aa:bb:cc:00:07:20";
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		ShoppingListTestSupport.freshStart(mContext, MAC);
	}

	@Test
	public void listsFromTheServerShowInThePager() throws Exception {
		ShoppingListEntity oList = ShoppingListTestSupport.uploadList("周末采购",
				new String[] { "P001", "红富士苹果", "12.80", "2", "千克" },
				new String[] { "P004", "纯牛奶", "59.90", "1", "箱" });
		// the same device after a reinstall: nothing local, the lists come from the server
		ShoppingListTestSupport.restart();
		// Removing the local lists file leaves nothing on the device, as the next check confirms.
		new java.io.File(com.neusoft.carrefour.util.AddressUtil.getShoppingListsDirectoryPath(),
				"shoppinglists_mac=aabbcc000720").delete();
		assertEquals(0, ShoppingData.Instance().getShoppingListsDataFromLocal().size());

		final InventoryListActivity oActivity = Robolectric.buildActivity(InventoryListActivity.class,
				new Intent(mContext, InventoryListActivity.class)).setup().get();
		// Opening the pager downloads the server's list into local data.
		assertTrue(MenuScreens.idleUntil(() -> ShoppingData.Instance().getShoppingListsDataFromLocal().size() == 1));

		// overview page: one row, the list's name
		ListView oOverview = (ListView) InventoryListActivity.mPager.findViewById(R.id.product_list_view);
		assertTrue(MenuScreens.idleUntil(() -> oOverview.getChildCount() == 1));
		assertEquals("周末采购", ((TextView) oOverview.getChildAt(0).findViewById(R.id.inventlist_productlistcontent)).getText().toString());

		// the row opens the list's page with its items
		oOverview.performItemClick(oOverview.getChildAt(0), 0, 0);
		assertTrue(MenuScreens.idleUntil(() -> InventoryListAndAFragment.mInventoryAdapters.get(0) != null
				&& InventoryListAndAFragment.mInventoryAdapters.get(0).getCount() == 2));
		assertEquals(1, InventoryListActivity.mPager.getCurrentItem());
		// The page shown is the uploaded list.
		assertEquals(oList.id, InventoryListAndAFragment.getCurrentInventID(InventoryListActivity.mDetailPosition));
	}

	@Test
	public void overviewFindsAnItemAndMakesANewList() {
		final ShoppingListEntity oList = ShoppingListTestSupport.uploadList("周末采购",
				new String[] { "P001", "红富士苹果", "12.80", "2", "千克" },
				new String[] { "P004", "纯牛奶", "59.90", "1", "箱" });
		// the overview page remembered from the last visit
		com.neusoft.carrefour.preferences.MyRememberInfoPreferences.load();
		com.neusoft.carrefour.preferences.MyRememberInfoPreferences.setCurrentShoppingList("ShoppingListPager");
		com.neusoft.carrefour.preferences.MyRememberInfoPreferences.unload();
		Robolectric.buildActivity(InventoryListActivity.class, new Intent(mContext, InventoryListActivity.class)).setup();
		assertEquals(0, InventoryListActivity.mPager.getCurrentItem());
		final ListView oOverview = (ListView) InventoryListActivity.mPager.findViewById(R.id.product_list_view);

		// a search finds the item and the list it is on; the row opens that list with the item marked
		((android.widget.EditText) InventoryListActivity.mPager.findViewById(R.id.inventlist_search_text)).setText("牛奶");
		assertTrue(MenuScreens.idleUntil(() -> oOverview.getChildCount() == 1 && "纯牛奶".equals(
				((TextView) oOverview.getChildAt(0).findViewById(R.id.inventlist_productlistcontent1)).getText().toString())));
		assertEquals("周末采购", ((TextView) oOverview.getChildAt(0).findViewById(R.id.product_belong_invent_name)).getText().toString());
		oOverview.performItemClick(oOverview.getChildAt(0), 0, 0);
		assertTrue(MenuScreens.idleUntil(() -> InventoryListActivity.mPager.getCurrentItem() == 1));
		// The tapped result marks the item on the list by setting isChangeColor to 1.
		assertEquals(1, oList.productList.get(0).isChangeColor);

		// back on the overview, a new list under the default name
		InventoryListActivity.mPager.setCurrentItem(0);
		assertTrue(MenuScreens.idleUntil(() -> oOverview.getChildCount() == 1));
		InventoryListActivity.mPager.findViewById(R.id.create_shop_invent).performClick();
		// The new list is first among the lists not deleted.
		assertEquals(2, ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete().size());
		final ShoppingListEntity oNew = ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete().get(0);
		// A new list takes the default name inventlist_default_invent.
		assertEquals(mContext.getString(R.string.inventlist_default_invent), oNew.rename);
		assertTrue(MenuScreens.idleUntil(() -> oNew.status == 24));
		// Once uploaded, the server's record holds the new list's name.
		assertTrue(com.neusoft.carrefour.testsupport.StubServer.admin("lists", "mac", MAC).contains("name=" + oNew.rename));
	}

	@Test
	public void tickedItemMovesDownAndReachesTheServer() throws Exception {
		final ShoppingListEntity oList = ShoppingListTestSupport.uploadList("周末采购",
				new String[] { "P001", "红富士苹果", "12.80", "2", "千克" },
				new String[] { "P004", "纯牛奶", "59.90", "1", "箱" });
		Robolectric.buildActivity(InventoryListActivity.class, new Intent(mContext, InventoryListActivity.class)).setup();
		assertEquals(1, InventoryListActivity.mPager.getCurrentItem());
		final ListView oItems = listOf(InventoryListAndAFragment.mInventoryAdapters.get(0));
		assertTrue(MenuScreens.idleUntil(() -> oItems.getChildCount() == 2));
		// the newest item is on top
		assertEquals("纯牛奶", ((TextView) oItems.getChildAt(0).findViewById(R.id.invent_productdetailcontent)).getText().toString());

		// Ticking the top item moves it below the other.
		oItems.getChildAt(0).findViewById(R.id.invent_checkbox).performClick();
		assertTrue(MenuScreens.idleUntil(() -> oItems.getChildCount() == 2 && "红富士苹果".equals(
				((TextView) oItems.getChildAt(0).findViewById(R.id.invent_productdetailcontent)).getText().toString())));
		// productList keeps upload order, so index 1 is P004, now selected.
		assertEquals("1", oList.productList.get(1).productIsSelected);
		// uploaded after the 4 s pause for further edits
		assertTrue(MenuScreens.idleUntil(() -> oList.status == 24));

		// what the server kept: downloaded again on a fresh install
		ShoppingListTestSupport.restart();
		new java.io.File(com.neusoft.carrefour.util.AddressUtil.getShoppingListsDirectoryPath(),
				"shoppinglists_mac=aabbcc000720").delete();
		// With a forced update and an empty timestamp, every list is fetched again whatever the
		// local copy holds.
		com.neusoft.carrefour.logic.GetShoppingListArrayLogic oGet = new com.neusoft.carrefour.logic.GetShoppingListArrayLogic();
		oGet.setForceUpdate(true);
		oGet.setShoppingLists(ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete());
		oGet.setTimestamp("");
		com.neusoft.carrefour.testsupport.TaskRunner.run(oGet);
		ShoppingListEntity oServer = ShoppingData.Instance().getShoppingListDataFromLocalById(oList.id);
		for (com.neusoft.carrefour.entity.ShoppingListProductEntity p : oServer.productList) {
			// Only P004 is ticked on the server; the product name labels any failure.
			assertEquals(p.productName, "P004".equals(p.productId) ? "1" : "0", p.productIsSelected);
		}
	}

	@Test
	public void lockPushForAnotherListLeavesTheShownListEditable() {
		ShoppingListEntity oOther = ShoppingListTestSupport.uploadList("聚会采购");
		ShoppingListEntity oShown = ShoppingListTestSupport.uploadList("周末采购");
		InventoryListActivity oActivity = Robolectric.buildActivity(InventoryListActivity.class,
				new Intent(mContext, InventoryListActivity.class)).setup().get();
		// With two lists, the page shows 周末采购, the one uploaded last.
		assertEquals(oShown.id, InventoryListAndAFragment.getCurrentInventID(InventoryListActivity.mDetailPosition));

		// the friend starts editing the other list: the push that locks it, as the push service sends it
		com.neusoft.push.PushMessageEntity oPush = new com.neusoft.push.PushMessageEntity();
		oPush.messageType = "10";
		// The object is the list id, the editor's name and the list's server time, joined by
		// commas.
		oPush.object = oOther.id + ",朋友," + oOther.serverModifyTime;
		mContext.sendBroadcast(new Intent("NewPushMessageCome").putExtra("StartActivityType", 24).putExtra("PushEntity", oPush));
		// Idling delivers the broadcast to the activity's receiver.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(ShoppingListEntity.LIST_STATUS_LOCKED, oOther.syncStatus);
		// The other list is now locked, while the edit control of the list on screen stays
		// enabled.
		assertTrue(oActivity.findViewById(R.id.edit).isEnabled());
	}

	/** The page's list view that shows this adapter. */
	private static ListView listOf(android.widget.BaseAdapter oAdapter) {
		return find(InventoryListActivity.mPager, oAdapter);
	}

	/**
	 * Searches the view tree depth first and returns the first ListView whose adapter is this very
	 * instance, or null when none is found.
	 */
	private static ListView find(View v, android.widget.BaseAdapter oAdapter) {
		if (v instanceof ListView && ((ListView) v).getAdapter() == oAdapter) {
			return (ListView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				ListView l = find(g.getChildAt(i), oAdapter);
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}
}
