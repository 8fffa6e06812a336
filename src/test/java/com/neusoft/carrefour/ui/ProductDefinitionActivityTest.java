/*
 * Covers creating and then editing a custom shopping-list item. After a fresh start with one
 * uploaded list, a keyword search's keyword row opens ProductDefinitionActivity with that keyword.
 * A price and two increments give quantity 3, and adding shows a tip naming the list, stores the
 * item as custom and uploads it. The list page is then reopened, and its row opens the same
 * activity for editing. One decrement and the back button save quantity 2 both locally and on the
 * server. MenuScreens.idleUntil waits wherever a result arrives asynchronously.
 */
package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

/** A searched keyword becomes a custom item with price and quantity; opened from the list page it is edited. */
@RunWith(RobolectricTestRunner.class)
public class ProductDefinitionActivityTest {
	/**
	 * The device address the app starts with, and under which StubServer's lists are queried.
	 */
	private static final String MAC = "aa:bb:cc:00:07:24";
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		// Runs before each test, so every test begins from a freshly started app for this device.
		ShoppingListTestSupport.freshStart(mContext, MAC);
	}

	@Test
	public void customItemIsAddedThenEdited() {
		// This same entity is read later, so the checks on productList and status depend on the
		// app updating this instance.
		final ShoppingListEntity oList = ShoppingListTestSupport.uploadList("周末采购");
		Robolectric.buildActivity(InventoryListActivity.class, new Intent(mContext, InventoryListActivity.class)).setup();

		// the keyword row of a search
		InventoryAddNewProductActivity oSearch = Robolectric.buildActivity(InventoryAddNewProductActivity.class,
				new Intent(mContext, InventoryAddNewProductActivity.class)).setup().get();
		((EditText) oSearch.findViewById(R.id.main_product_search)).setText("牛奶");
		final ListView oResults = (ListView) oSearch.findViewById(R.id.searchresult_list_view);
		// The keyword row is child 1, so at least two rows must be laid out before it is read.
		assertTrue(MenuScreens.idleUntil(() -> oResults.getChildCount() > 1));
		assertEquals("牛奶", ((TextView) oResults.getChildAt(1).findViewById(R.id.search_result_name)).getText().toString());
		oResults.performItemClick(oResults.getChildAt(1), 1, 0);
		Intent oToDefinition = shadowOf(oSearch).getNextStartedActivity();
		assertEquals(ProductDefinitionActivity.class.getName(), oToDefinition.getComponent().getClassName());
		assertEquals("牛奶", oToDefinition.getStringExtra("KeyWordName"));

		ProductDefinitionActivity oAdd = Robolectric.buildActivity(ProductDefinitionActivity.class, oToDefinition).setup().get();
		assertEquals("牛奶", ((TextView) oAdd.findViewById(R.id.product_definition_name)).getText().toString());
		((EditText) oAdd.findViewById(R.id.product_definition_price_edit)).setText("25.50");
		// Quantity starts at 1 and each add click raises it by one: 1 + 2 = 3, as checked below.
		oAdd.findViewById(R.id.product_definition_add_number_img).performClick();
		oAdd.findViewById(R.id.product_definition_add_number_img).performClick();
		oAdd.findViewById(R.id.product_definition_list_btn).performClick();
		final String sTip = String.format(oAdd.getString(R.string.product_detail_tips_add_shoppinglist), "周末采购");
		// The add finishes asynchronously; the toast names the list the item went into.
		assertTrue(MenuScreens.idleUntil(() -> sTip.equals(ShadowToast.getTextOfLatestToast())));
		ShoppingListProductEntity oItem = oList.productList.get(0);
		// A user-defined item has productIsCustom set to the string 1.
		assertEquals("1", oItem.productIsCustom);
		assertEquals("25.50", oItem.productPrice);
		assertEquals(3, oItem.productQuantity);
		// The server's copy is checked only after the list status has changed to 24.
		assertTrue(MenuScreens.idleUntil(() -> oList.status == 24));
		// Server lines hold a comma, the name, a comma and the quantity, so one match checks name
		// and quantity together.
		assertTrue(StubServer.admin("lists", "mac", MAC).contains("," + "牛奶,3"));

		// opened again from its row on the list page: one less, then back
		InventoryListActivity oLists = Robolectric.buildActivity(InventoryListActivity.class,
				new Intent(mContext, InventoryListActivity.class)).setup().get();
		// The first pager adapter is filled asynchronously; the test waits until it exists and
		// holds the single item.
		assertTrue(MenuScreens.idleUntil(() -> InventoryListAndAFragment.mInventoryAdapters.get(0) != null
				&& InventoryListAndAFragment.mInventoryAdapters.get(0).getCount() == 1));
		InventoryListActivity.mPager.findViewById(R.id.productdetail_listview_item).performClick();
		Intent oToEdit = shadowOf(oLists).getNextStartedActivity();
		assertEquals(ProductDefinitionActivity.class.getName(), oToEdit.getComponent().getClassName());
		// The default of true makes a missing extra fail, so only an explicit false passes.
		assertTrue(!oToEdit.getBooleanExtra("byShoppingType", true));

		ProductDefinitionActivity oEdit = Robolectric.buildActivity(ProductDefinitionActivity.class, oToEdit).setup().get();
		EditText oCount = (EditText) oEdit.findViewById(R.id.product_definition_number_edit);
		assertEquals("3", oCount.getText().toString());
		// 3 - 1 = 2; the back button saves the edit as the screen closes.
		oEdit.findViewById(R.id.product_definition_subtract_number_img).performClick();
		oEdit.findViewById(R.id.product_definition_title_left_button).performClick();
		assertTrue(oEdit.isFinishing());
		assertEquals(2, oItem.productQuantity);
		// The edited quantity reaches the server asynchronously.
		assertTrue(MenuScreens.idleUntil(() -> StubServer.admin("lists", "mac", MAC).contains("," + "牛奶,2")));
	}
}
