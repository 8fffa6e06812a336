/*
 * Drives AddShoppingPopActivity with lists held in the ShoppingData singleton. setUp empties
 * memory and deletes this device's list file, so each test sees only the lists it adds itself. One
 * test checks the rows, checks that a list already holding the product is shown in the disabled
 * colour, and checks the result intent sent on confirm. The other checks the two toasts that
 * refuse a confirm and that neither attempt creates a list.
 */
package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.util.AddressUtil;

/** The add-to-list popup refuses a blank new-list name and an empty choice, and returns a chosen list. */
@RunWith(RobolectricTestRunner.class)
public class AddShoppingPopActivityTest {
	private static final String MAC = "aa:bb:cc:dd:ee:17";

	/** No lists in memory or on file, as for a new device. */
	@Before
	public void setUp() throws Exception {
		DeviceInfo.setMacAddress(MAC);
		ShoppingListTestSupport.restart();
		// Deleting the list file named for this device stops lists saved by an earlier run from
		// being loaded back in.
		new File(AddressUtil.getShoppingListsDirectoryPath(), "shoppinglists_mac=" + DeviceInfo.getDeviceIdSimple()).delete();
	}

	private AddShoppingPopActivity open(String sProductId) {
		Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), AddShoppingPopActivity.class);
		// The popup compares each list's products against this product id to decide which rows to
		// grey out.
		oIntent.putExtra("productId", sProductId);
		return Robolectric.buildActivity(AddShoppingPopActivity.class, oIntent).setup().get();
	}

	@Test
	public void choosingAListReturnsItsIdAndNameAndOneHoldingTheProductIsGrey() {
		ShoppingData oData = ShoppingData.Instance();
		// createShoppingData only builds the entity; each list is added to the local list by hand
		// so the popup can show it.
		ShoppingListEntity oHome = oData.createShoppingData("家用");
		oData.getShoppingListsDataFromLocal().add(oHome);
		// Only the first list holds P1001, so row 0 should be disabled and row 1 should stay
		// black.
		oData.addShoppingListProdcutData(oHome.id, oData.getShoppingListProductentity(oHome.id, "P1001", "纯牛奶", "59.90", 1, "箱"));
		ShoppingListEntity oParty = oData.createShoppingData("聚会");
		oData.getShoppingListsDataFromLocal().add(oParty);

		AddShoppingPopActivity oPop = open("P1001");
		ListView oList = (ListView) oPop.findViewById(R.id.add_shopping_pop_list);
		assertEquals(2, oList.getAdapter().getCount());
		CheckedTextView oHomeRow = (CheckedTextView) oList.getAdapter().getView(0, null, oList);
		CheckedTextView oPartyRow = (CheckedTextView) oList.getAdapter().getView(1, null, oList);
		assertEquals("家用", oHomeRow.getText().toString());
		assertEquals(oPop.getResources().getColor(R.color.all_desabled_text_color), oHomeRow.getCurrentTextColor());
		assertEquals(Color.BLACK, oPartyRow.getCurrentTextColor());

		// Checking row 1 and confirming finishes with RESULT_OK and that list's id and name. The
		// size check afterwards shows that choosing an existing list creates no new one.
		oList.performItemClick(oPartyRow, 1, 0);
		oPop.findViewById(R.id.add_shopping_sure).performClick();
		assertTrue(oPop.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(oPop).getResultCode());
		assertEquals(oParty.id, shadowOf(oPop).getResultIntent().getStringExtra("id"));
		assertEquals("聚会", shadowOf(oPop).getResultIntent().getStringExtra("name"));
		assertEquals(2, oData.getShoppingListsDataFromLocal().size());
	}

	@Test
	public void blankNameOrNoChoiceShowsTheCodesMessageAndAddsNoList() {
		AddShoppingPopActivity oPop = open("P1001");
		EditText oName = (EditText) oPop.findViewById(R.id.add_edt_shopping_name);

		// A name of spaces only counts as blank, so the blank-name toast shows and the popup stays
		// open.
		oName.setText("   ");
		oPop.findViewById(R.id.add_shopping_sure).performClick();
		assertEquals(oPop.getString(R.string.add_shopping_blank_tips), ShadowToast.getTextOfLatestToast());
		assertFalse(oPop.isFinishing());

		// With the name empty and no row checked, the no-choice toast shows instead.
		oName.setText("");
		oPop.findViewById(R.id.add_shopping_sure).performClick();
		assertEquals(oPop.getString(R.string.add_shopping_no_choice_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(oPop.isFinishing());
		// Neither refused attempt leaves a list in memory.
		assertEquals(0, ShoppingData.Instance().getShoppingListsDataFromLocal().size());
	}
}
