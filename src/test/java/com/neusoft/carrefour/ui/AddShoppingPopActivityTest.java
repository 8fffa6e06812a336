package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.EditText;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.ShoppingData;

/** J17: the add-to-list popup refuses a blank new-list name and an empty choice. */
@RunWith(RobolectricTestRunner.class)
public class AddShoppingPopActivityTest {

	@Test
	public void blankNameOrNoChoiceShowsTheCodesMessageAndAddsNoList() {
		int iLists = ShoppingData.Instance().getShoppingListsDataFromLocal().size();
		Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), AddShoppingPopActivity.class);
		oIntent.putExtra("productId", "P1001");
		AddShoppingPopActivity oPop = Robolectric.buildActivity(AddShoppingPopActivity.class, oIntent).setup().get();
		EditText oName = (EditText) oPop.findViewById(R.id.add_edt_shopping_name);

		oName.setText("   ");
		oPop.findViewById(R.id.add_shopping_sure).performClick();
		assertEquals(oPop.getString(R.string.add_shopping_blank_tips), ShadowToast.getTextOfLatestToast());
		assertFalse(oPop.isFinishing());

		oName.setText("");
		oPop.findViewById(R.id.add_shopping_sure).performClick();
		assertEquals(oPop.getString(R.string.add_shopping_no_choice_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(oPop.isFinishing());
		assertEquals(iLists, ShoppingData.Instance().getShoppingListsDataFromLocal().size());
	}
}
