/*
 * Tests sharing a list between two device addresses through StubServer. setUp uploads a one-item
 * list as FRIEND and then switches to MAC, so each test acts as the phone that receives the share.
 * accept opens InventoryListActivity with the share extras: ShareType "1" imports a copy, and "2"
 * makes a list the server links to the friend's. shown finds popup sheets, which live in their own
 * windows and not in the activity's content. The tests read static state (ShoppingData.Instance(),
 * InventoryListActivity.mPager), which freshStart and switchDevice reset before each test.
 */
package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/** A list shared by link, accepted as a copy or as a list synced with the friend, and sync turned off. */
@RunWith(RobolectricTestRunner.class)
public class SharedShoppingListTest {
	/**
	 * The receiving phone. Each test class in this document uses its own address, so their server
	 * records never mix.
	 */
	private static final String MAC = "aa:bb:cc:00:07:29";
	/**
	 * The phone that owns the shared list and sends the link.
	 */
	private static final String FRIEND = "aa:bb:cc:00:07:30";
	private Context mContext;
	/**
	 * Kept from the friend's session so that its id can go into the share link's extras.
	 */
	private ShoppingListEntity mFriendList;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		// Started as FRIEND, so the upload below is stored under the friend's address.
		ShoppingListTestSupport.freshStart(mContext, FRIEND);
		// uploadList returns only after the upload has finished, so the server already holds the
		// list when MAC asks for it.
		mFriendList = ShoppingListTestSupport.uploadList("聚会采购", new String[] { "P004", "纯牛奶", "59.90", "2", "箱" });
		// switchDevice resets ShoppingData and deletes MAC's list file, so this phone starts with
		// no lists while mFriendList stays in memory.
		ShoppingListTestSupport.switchDevice(mContext, MAC);
	}

	/** InventoryListActivity as MainActivity starts it when the user accepts a share link. */
	private InventoryListActivity accept(String sType) {
		// The extras name the list and the device that shared it; ShareType chooses how it is
		// accepted, "1" for a copy and "2" for a synced list in these tests.
		Intent oIntent = new Intent(mContext, InventoryListActivity.class).putExtra("StartActivityType", 25)
				.putExtra("ShareId", mFriendList.id).putExtra("ShareMacFrom", FRIEND).putExtra("ShareType", sType);
		// The import runs asynchronously after setup, so callers poll with idleUntil.
		return Robolectric.buildActivity(InventoryListActivity.class, oIntent).setup().get();
	}

	@Test
	public void sharedCopyIsImportedUnderAFreeName() {
		// This phone already has a list with the friend's name, so the imported copy has to take a
		// free one.
		ShoppingListTestSupport.uploadList("聚会采购");
		accept("1");
		// Two lists: the one made above plus the copy.
		assertTrue(MenuScreens.idleUntil(() -> ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete().size() == 2));
		// The copy is expected first, ahead of the list that already existed.
		ShoppingListEntity oCopy = ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete().get(0);
		// The taken name gets "(1)" appended.
		assertEquals("聚会采购(1)", oCopy.rename);
		// The friend's quantity of 2 comes across with the item.
		assertEquals(2, oCopy.productList.get(0).productQuantity);
		assertTrue(MenuScreens.idleUntil(() -> InventoryListActivity.mPager.getCurrentItem() == 1));
	}

	@Test
	public void syncedListIsSharedWithTheFriendUntilTurnedOff() {
		// ShareType "2" accepts the list as one kept in sync with the friend.
		InventoryListActivity oActivity = accept("2");
		assertTrue(MenuScreens.idleUntil(() -> ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete().size() == 1));
		final ShoppingListEntity oSynced = ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete().get(0);
		// 32 is the syncStatus the app gives a synced list; cancelling later changes it to 31.
		assertEquals(32, oSynced.syncStatus);
		// The friend's server record now names this phone as its partner.
		assertTrue(StubServer.admin("lists", "mac", FRIEND).contains("partner=" + MAC));

		// the list page's switch offers to cancel the sync
		assertTrue(MenuScreens.idleUntil(() -> InventoryListActivity.mPager.getCurrentItem() == 1
				&& InventoryListActivity.mPager.findViewById(R.id.on_off) != null));
		// The switch is looked up in the pager's current page, which the wait above ensured is
		// item 1.
		InventoryListActivity.mPager.findViewById(R.id.on_off).performClick();
		// The switch opens a sheet in its own window, and shown waits until that sheet is there.
		View oSheet = shown(oActivity, R.id.cancel_sync);
		oSheet.findViewById(R.id.cancel_sync).performClick();
		// oSynced is the object held in ShoppingData, so the status change made by the cancel is
		// visible here.
		assertTrue(MenuScreens.idleUntil(() -> oSynced.syncStatus == 31));
		assertEquals(mContext.getString(R.string.shopping_list_no_sync),
				((TextView) InventoryListActivity.mPager.findViewById(R.id.person_name)).getText().toString());
		// The partner field is now empty: the line ends right after "partner=".
		assertTrue(StubServer.admin("lists", "mac", FRIEND).contains("partner=\n"));

		// each phone keeps its own copy: this phone's next change reaches its copy only
		ShoppingData.Instance().addShoppingListProdcutData(oSynced.id, ShoppingData.Instance()
				.getShoppingListProductentity(oSynced.id, "P001", "红富士苹果", "12.80", 1, "千克"));
		ShoppingData.Instance().startUploadTask(oSynced, null);
		// The trailing comma makes the match hit the P001 product field and not a longer id that
		// starts with P001.
		assertTrue(MenuScreens.idleUntil(() -> StubServer.admin("lists", "mac", MAC).contains("product=P001,")));
		String sFriends = StubServer.admin("lists", "mac", FRIEND);
		// The friend still owns its record and does not get the new item; sFriends is the failure
		// message, so a failure prints the server's text.
		assertTrue(sFriends, sFriends.contains("owner=" + FRIEND) && !sFriends.contains("product=P001,"));
	}

	@Test
	public void shareSheetSendsTheShortLinkBySms() {
		// The share button needs a list on the page to share.
		ShoppingListTestSupport.uploadList("周末采购", new String[] { "P001", "红富士苹果", "12.80", "2", "千克" });
		// No extras here, so the activity opens on the lists as they are.
		InventoryListActivity oActivity = Robolectric.buildActivity(InventoryListActivity.class,
				new Intent(mContext, InventoryListActivity.class)).setup().get();
		InventoryListActivity.mPager.findViewById(R.id.share_button).performClick();
		View oSheet = shown(oActivity, R.id.vshare_gridview);
		final GridView oChannels = (GridView) oSheet.findViewById(R.id.vshare_gridview);
		// The sheet offers four channels; the rows are laid out later, so the next line waits for
		// them.
		assertEquals(4, oChannels.getAdapter().getCount());
		assertTrue(MenuScreens.idleUntil(() -> oChannels.getChildCount() == 4));
		// Channel 0 is expected to be SMS, and performItemClick needs the row's view, hence the
		// wait above.
		oChannels.performItemClick(oChannels.getChildAt(0), 0, 0);
		// Robolectric records the intent without starting the SMS app.
		Intent oSms = shadowOf(oActivity).getNextStartedActivity();
		String sBody = oSms.getStringExtra("sms_body");
		assertTrue(sBody, sBody.contains("周末采购"));
		assertTrue(sBody, sBody.matches("(?s).*http://127\\.0\\.0\\.1:\\d+/t\\.cn/\\S+$"));
	}

	/** The popup sheet now shown that holds this view. */
	private static View shown(InventoryListActivity oActivity, int iId) {
		// Popup sheets are added to the window manager as their own root views, so its shadow's
		// view list is searched.
		ShadowWindowManagerImpl wm = Shadow.extract(oActivity.getWindowManager());
		// Gives up after 20 s of wall-clock time.
		long lEnd = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < lEnd) {
			// Each pass moves the main looper on by 100 ms, so posted and delayed UI work runs
			// before the windows are checked.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The whole root of the first window that holds the id is returned, so callers look up
			// the sheet's views from it.
			for (View v : wm.getViews()) {
				if (v.findViewById(iId) != null) {
					return v;
				}
			}
		}
		// Fails the test when no window holds the id before the time runs out.
		throw new AssertionError("no sheet shown");
	}
}
