/*
 * Follows one item from the list page into ShoppingListProductDetailActivity and back. Clicking
 * the item's row only records an intent, so the test builds the detail activity from that intent,
 * keeping the extras set by the list page. The test presses plus, types a remark and presses the
 * title's left button, then checks that the same in-memory entity holds both changes and that
 * StubServer's dump shows the new quantity.
 */
package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.ui.fragment.InventoryListAndAFragment;
import com.neusoft.carrefour.ui.fragment.MenuScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An item opened from its list page gets one more and a remark; going back saves and uploads them. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListProductDetailActivityTest {
	/**
	 * The address gives this class its own server records.
	 */
	private static final String MAC = "aa:bb:cc:00:07:25";
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		ShoppingListTestSupport.freshStart(mContext, MAC);
	}

	@Test
	public void quantityAndRemarkAreSavedOnBack() {
		final ShoppingListEntity oList = ShoppingListTestSupport.uploadList("周末采购",
				new String[] { "P004", "纯牛奶", "59.90", "2", "箱" });
		InventoryListActivity oLists = Robolectric.buildActivity(InventoryListActivity.class,
				new Intent(mContext, InventoryListActivity.class)).setup().get();
		// The list page's first adapter is created asynchronously, so the test waits until it
		// exists and holds the one item.
		assertTrue(MenuScreens.idleUntil(() -> InventoryListAndAFragment.mInventoryAdapters.get(0) != null
				&& InventoryListAndAFragment.mInventoryAdapters.get(0).getCount() == 1));
		// The item row is found in the pager's current page.
		InventoryListActivity.mPager.findViewById(R.id.productdetail_listview_item).performClick();
		Intent oToDetail = shadowOf(oLists).getNextStartedActivity();
		assertEquals(ShoppingListProductDetailActivity.class.getName(), oToDetail.getComponent().getClassName());

		ShoppingListProductDetailActivity oDetail = Robolectric.buildActivity(ShoppingListProductDetailActivity.class,
				oToDetail).setup().get();
		final TextView oName = (TextView) oDetail.findViewById(R.id.product_detail_name);
		// The item's details load after setup, so the name is polled.
		assertTrue(MenuScreens.idleUntil(() -> "纯牛奶".equals(oName.getText().toString())));
		EditText oCount = (EditText) oDetail.findViewById(R.id.product_detail_number_edit);
		assertEquals("2", oCount.getText().toString());
		// The plus button raises the quantity by one: 2 becomes 3.
		oDetail.findViewById(R.id.product_detail_add_number_bt).performClick();
		assertEquals("3", oCount.getText().toString());
		((EditText) oDetail.findViewById(R.id.product_detail_remark)).setText("要低脂的");
		// The title's left button goes back; it saves and closes the screen.
		oDetail.findViewById(R.id.title_left_button).performClick();
		assertTrue(oDetail.isFinishing());

		// oList is the object held in ShoppingData, so the saved values show up on it directly.
		ShoppingListProductEntity oItem = oList.productList.get(0);
		assertEquals(3, oItem.productQuantity);
		assertEquals("要低脂的", oItem.productRemark);
		// The server's product line lists id, name and quantity in that order, so the match checks
		// the new quantity 3.
		assertTrue(MenuScreens.idleUntil(() -> StubServer.admin("lists", "mac", MAC).contains("product=P004,纯牛奶,3")));
	}
}
