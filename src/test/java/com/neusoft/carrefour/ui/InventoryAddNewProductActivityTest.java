/*
 * Covers the add-item search reached from the shopping-list pager. One test runs a keyword search,
 * picks a matching product and adds it from its detail page, then checks the upload. The other
 * shows that a page request which failed is made again on the next scroll. Both start from
 * ShoppingListTestSupport.freshStart and a list uploaded to StubServer. They open
 * InventoryListActivity, tap its add button through the static mPager, and build the search screen
 * from the intent that tap started.
 */
package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.ui.fragment.MenuScreens;
import com.neusoft.carrefour.ui.view.MyListView;
import com.neusoft.carrefour.util.AddressUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;

/** From a list page a keyword search finds a product, whose detail page adds it to the list. */
@RunWith(RobolectricTestRunner.class)
public class InventoryAddNewProductActivityTest {
	private static final String MAC = "aa:bb:cc:00:07:23";
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		ShoppingListTestSupport.freshStart(mContext, MAC);
	}

	@Test
	public void searchedProductIsAddedToTheList() {
		final ShoppingListEntity oList = ShoppingListTestSupport.uploadList("周末采购",
				new String[] { "P001", "红富士苹果", "12.80", "2", "千克" });
		InventoryListActivity oLists = Robolectric.buildActivity(InventoryListActivity.class,
				new Intent(mContext, InventoryListActivity.class)).setup().get();
		// mPager is static, so the pager of the activity just built is reached through the class.
		InventoryListActivity.mPager.findViewById(R.id.invent_add_layout).performClick();
		Intent oToSearch = shadowOf(oLists).getNextStartedActivity();
		assertEquals(InventoryAddNewProductActivity.class.getName(), oToSearch.getComponent().getClassName());

		InventoryAddNewProductActivity oSearch = Robolectric.buildActivity(InventoryAddNewProductActivity.class, oToSearch)
				.setup().get();
		EditText oText = (EditText) oSearch.findViewById(R.id.main_product_search);
		// the search starts 2 s after the last keystroke
		oText.setText("牛奶");
		final ListView oResults = (ListView) oSearch.findViewById(R.id.searchresult_list_view);
		// The adapter must hold more than one row before the shown rows are counted.
		assertTrue(MenuScreens.idleUntil(() -> oResults.getAdapter().getCount() > 1));
		// the rows: a keyword (a custom item), then the products that match
		assertTrue(MenuScreens.idleUntil(() -> oResults.getChildCount() == 4));
		assertEquals("牛奶", nameOf(oResults, 1));
		assertEquals("纯牛奶", nameOf(oResults, 2));
		// With the list at the top, position 2 is child 2, the first product.
		oResults.performItemClick(oResults.getChildAt(2), 2, 0);
		Intent oToDetail = shadowOf(oSearch).getNextStartedActivity();
		assertEquals(ShoppingListProductDetailActivity.class.getName(), oToDetail.getComponent().getClassName());
		// The list id passes from the list page through the search to the detail.
		assertEquals(oList.id, oToDetail.getStringExtra("listId"));

		final ShoppingListProductDetailActivity oDetail = Robolectric.buildActivity(ShoppingListProductDetailActivity.class,
				oToDetail).setup().get();
		final TextView oName = (TextView) oDetail.findViewById(R.id.product_detail_name);
		assertTrue(MenuScreens.idleUntil(() -> "纯牛奶".equals(oName.getText().toString())));
		oDetail.findViewById(R.id.product_detail_add_shoppinglist).performClick();
		// The expected toast is the add tip filled in with the list's name.
		final String sTip = String.format(oDetail.getString(R.string.product_detail_tips_add_shoppinglist), "周末采购");
		assertTrue(MenuScreens.idleUntil(() -> sTip.equals(ShadowToast.getTextOfLatestToast())));
		// The list now holds its first item and the added one.
		assertEquals(2, oList.productList.size());
		// Status 24 is what the tests wait for before reading the server's copy.
		assertTrue(MenuScreens.idleUntil(() -> oList.status == 24));
		// The server's record of the device's lists now carries the product with a count of 1.
		assertTrue(StubServer.admin("lists", "mac", MAC).contains("product=P004,纯牛奶,1"));
	}

	@Test
	public void pageThatFailedToLoadComesOnTheNextScroll() throws Exception {
		ShoppingListTestSupport.uploadList("周末采购");
		Robolectric.buildActivity(InventoryListActivity.class, new Intent(mContext, InventoryListActivity.class)).setup();
		InventoryListActivity.mPager.findViewById(R.id.invent_add_layout).performClick();
		InventoryAddNewProductActivity oSearch = Robolectric.buildActivity(InventoryAddNewProductActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		// 12 products carry "6900" in their number, 10 a page
		((EditText) oSearch.findViewById(R.id.main_product_search)).setText("6900");
		final MyListView oResults = (MyListView) oSearch.findViewById(R.id.searchresult_list_view);
		assertTrue(MenuScreens.idleUntil(() -> oResults.getAdapter().getCount() == 10));

		// the server can't be reached while the next page is asked for
		int iClosed;
		// A port is taken and freed at once, so nothing is listening on it and requests there
		// fail.
		try (ServerSocket oSocket = new ServerSocket(0)) {
			iClosed = oSocket.getLocalPort();
		}
		// Both the inside and the outside address are pointed at that port, so neither reaches the
		// server.
		AddressUtil.setNormalInsideAddress("https://127.0.0.1", iClosed);
		AddressUtil.setNormalOutsideAddress("https://127.0.0.1", iClosed);
		scrollToEnd(oResults);
		// until the request has failed
		assertTrue(MenuScreens.idleUntil(() -> !(Boolean) ReflectionHelpers.getField(oSearch, "m_bMoreLoading")));
		assertEquals(10, oResults.getAdapter().getCount());

		// back online, the next scroll to the end brings that page
		StubServer.pointApp(mContext);
		scrollToEnd(oResults);
		// 10 + 2 = 12 once the retried page arrives.
		assertTrue(MenuScreens.idleUntil(() -> oResults.getAdapter().getCount() == 12));
	}

	/** A user's scroll of the list: the scroll starts, the last row comes into view. */
	private static void scrollToEnd(MyListView oList) {
		oList.onScrollStateChanged(oList, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// Going to the top first makes the move to the last row a real scroll, even when a
		// previous call left the list at its end.
		oList.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// Ten results plus one footer: 11 - 1 - 1 = 9, the last result.
		oList.setSelection(oList.getCount() - 1 - oList.getFooterViewsCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		oList.onScrollStateChanged(oList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static String nameOf(ListView oList, int i) {
		// Reads by child index, so only rows that are laid out can be read.
		return ((TextView) oList.getChildAt(i).findViewById(R.id.search_result_name)).getText().toString();
	}
}
