/*
 * Drives ShoppingListEditActivity in both of the modes that the ShoppingEditType extra selects: 2
 * edits one list's name and item order, and 1 shows every list for sorting and deletion. The main
 * test has the OK button refuse a blank name and then a taken one (shown by toasts), drags an
 * item, saves the list and checks the upload in StubServer's text dump. It then deletes the same
 * list in sequence mode and waits for the server to mark its record deleted. drag sends a press,
 * two moves and a release in the list's own coordinates, starting on a row's sort handle. The
 * second test picks from the category dialog and checks that the app goes back to the lists.
 */
package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.ui.fragment.MenuScreens;
import com.neusoft.carrefour.ui.view.TouchInterceptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A list is renamed (a blank or taken name refused), its items reordered by dragging, then the list deleted; the server's copy follows. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListEditActivityTest {
	/**
	 * The address gives this class its own server records.
	 */
	private static final String MAC = "aa:bb:cc:00:07:22";
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		// Each test starts with no lists and logged in as MAC.
		ShoppingListTestSupport.freshStart(mContext, MAC);
	}

	@Test
	public void renameReorderAndDeleteReachTheServer() {
		// Two items are needed for a drag; the test expects P004 on top before the drag, though
		// P001 was added first.
		final ShoppingListEntity oList = ShoppingListTestSupport.uploadList("周末采购",
				new String[] { "P001", "红富士苹果", "12.80", "2", "千克" },
				new String[] { "P004", "纯牛奶", "59.90", "1", "箱" });
		// A second list whose name is used below to test the duplicate check.
		ShoppingListTestSupport.uploadList("晚餐");

		// edit mode: one list
		Intent oIntent = new Intent(mContext, ShoppingListEditActivity.class).putExtra("ShoppingEditType", 2)
				.putExtra("ShoppingListId", oList.id);
		// Extra 2 with the list's id opens that one list for editing.
		ShoppingListEditActivity oEdit = Robolectric.buildActivity(ShoppingListEditActivity.class, oIntent).setup().get();
		EditText oName = (EditText) oEdit.findViewById(R.id.sequence_product_title_name);
		assertEquals("周末采购", oName.getText().toString());
		// Two spaces are refused like an empty name, as the toast check shows.
		oName.setText("  ");
		oEdit.findViewById(R.id.sequence_bottom_ok).performClick();
		assertEquals(oEdit.getString(R.string.add_shopping_blank_tips), ShadowToast.getTextOfLatestToast());
		oName.setText("晚餐");
		oEdit.findViewById(R.id.sequence_bottom_ok).performClick();
		// The name of the other list is refused as a duplicate.
		assertEquals(oEdit.getString(R.string.shopping_name_duplicate), ShadowToast.getTextOfLatestToast());
		// Neither refusal changes the stored name, and the screen stays open.
		assertEquals("周末采购", oList.rename);
		assertFalse(oEdit.isFinishing());

		// the top item dragged by its handle below the second
		TouchInterceptor oRows = (TouchInterceptor) oEdit.findViewById(R.id.sequence_product_listview);
		// drag reads the row views' positions, so both rows must be laid out first.
		assertTrue(MenuScreens.idleUntil(() -> oRows.getChildCount() == 2));
		assertEquals("P004", oList.productList.get(0).productId);
		// The drag moves row 0 below row 1; the entity's product list has the new order straight
		// away, with no idling.
		drag(oRows, 0, 1);
		assertEquals("P001", oList.productList.get(0).productId);
		// The row views are rebound later, so their text is polled.
		assertTrue(MenuScreens.idleUntil(() -> "红富士苹果".equals(
				((TextView) oRows.getChildAt(0).findViewById(R.id.invent_productdetailcontent)).getText().toString())));

		oName.setText("家庭聚餐");
		oEdit.findViewById(R.id.sequence_bottom_ok).performClick();
		// A valid, free name saves the list and closes the screen.
		assertTrue(oEdit.isFinishing());
		assertEquals("家庭聚餐", oList.rename);
		// 24 is the status uploadList waits for after an upload, so here it shows that the edited
		// list has been sent.
		assertTrue(MenuScreens.idleUntil(() -> oList.status == 24));
		String sServer = StubServer.admin("lists", "mac", MAC);
		assertTrue(sServer, sServer.contains("name=家庭聚餐"));
		// In the server's text P001 now comes before P004, so the new order was uploaded.
		assertTrue(sServer, sServer.indexOf("product=P001") < sServer.indexOf("product=P004"));

		// sequence mode: all lists; delete this one
		oIntent = new Intent(mContext, ShoppingListEditActivity.class).putExtra("ShoppingEditType", 1)
				.putExtra("ShoppingListId", "");
		// Extra 1 with an empty id shows all lists in sorting mode.
		ShoppingListEditActivity oSequence = Robolectric.buildActivity(ShoppingListEditActivity.class, oIntent).setup().get();
		TouchInterceptor oLists = (TouchInterceptor) oSequence.findViewById(R.id.sequence_product_listview);
		// Both lists are shown: the edited one and 晚餐.
		assertTrue(MenuScreens.idleUntil(() -> oLists.getChildCount() == 2));
		View oRow = null;
		// The row order is not relied on; the row is found by the list's name.
		for (int i = 0; i < oLists.getChildCount(); i++) {
			if ("家庭聚餐".equals(((TextView) oLists.getChildAt(i).findViewById(R.id.invent_productdetailcontent)).getText().toString())) {
				oRow = oLists.getChildAt(i);
			}
		}
		// The row's edit button selects it and shows the delete bar checked next.
		oRow.findViewById(R.id.shoppinglist_edit_imagebtn).performClick();
		assertEquals(View.VISIBLE, oSequence.findViewById(R.id.sequence_delete_relativelayout).getVisibility());
		oSequence.findViewById(R.id.sequence_delete_relativelayout).performClick();
		// The click marks the list with status 25 at once; the upload follows.
		assertEquals(25, oList.status);
		// The deleted list's row leaves the view.
		assertTrue(MenuScreens.idleUntil(() -> oLists.getChildCount() == 1));
		// The server keeps the record, with owner and empty partner, and marks it deleted.
		assertTrue(MenuScreens.idleUntil(() -> StubServer.admin("lists", "mac", MAC)
				.contains("id=" + oList.id + "\nowner=" + MAC + "\npartner=\ndeleted=true")));
	}

	@Test
	public void categoryDialogLeadsBackToTheLists() {
		ShoppingListEntity oList = ShoppingListTestSupport.uploadList("周末采购");
		Intent oIntent = new Intent(mContext, ShoppingListEditActivity.class).putExtra("ShoppingEditType", 2)
				.putExtra("ShoppingListId", oList.id);
		ShoppingListEditActivity oEdit = Robolectric.buildActivity(ShoppingListEditActivity.class, oIntent).setup().get();
		oEdit.findViewById(R.id.sequence_product_title_category).performClick();
		// the one-choice dialog, its choice marked
		android.widget.ListView oChoices = null;
		// The dialog is shown as its own window during the click, so its views are searched in the
		// window manager without idling.
		org.robolectric.shadows.ShadowWindowManagerImpl wm = org.robolectric.shadow.api.Shadow.extract(oEdit.getWindowManager());
		for (View v : wm.getViews()) {
			if (v.findViewById(R.id.vertical_list_dialog_list_layout) != null) {
				oChoices = (android.widget.ListView) v.findViewById(R.id.vertical_list_dialog_list_layout);
				// The dialog's title string is checked against the expected resource.
				assertEquals(oEdit.getString(R.string.userinfo_store_dialog_title), ((TextView) v.findViewById(R.id.title)).getText().toString());
			}
		}
		// A final copy is needed for the lambda, since oChoices is reassigned in the loop.
		final android.widget.ListView oRows = oChoices;
		assertTrue(MenuScreens.idleUntil(() -> oRows.getChildCount() == 1));
		// The visible icon marks the current choice.
		assertEquals(View.VISIBLE, oRows.getChildAt(0).findViewById(R.id.icon).getVisibility());
		// Choosing the entry starts InventoryListActivity and finishes the edit screen.
		oRows.getChildAt(0).performClick();
		assertEquals(InventoryListActivity.class.getName(),
				org.robolectric.Shadows.shadowOf(oEdit).getNextStartedActivity().getComponent().getClassName());
		assertTrue(oEdit.isFinishing());
	}

	/** Presses row from's drag handle and lets go over row to. */
	private static void drag(TouchInterceptor oList, int from, int to) {
		// The press has to land on the row's sort handle.
		View oHandle = oList.getChildAt(from).findViewById(R.id.shoppinglist_image_sort);
		int[] aList = new int[2];
		int[] aHandle = new int[2];
		oList.getLocationInWindow(aList);
		oHandle.getLocationInWindow(aHandle);
		// dispatchTouchEvent on the list takes the list's own coordinates, so the handle's window
		// position minus the list's, plus half the handle's size, gives the handle's centre; for
		// example a list at y 100 and a 40-pixel handle at y 160 give y = 60 + 20 = 80.
		float x = aHandle[0] - aList[0] + oHandle.getWidth() / 2f;
		float y = aHandle[1] - aList[1] + oHandle.getHeight() / 2f;
		View oTarget = oList.getChildAt(to);
		// getTop is already relative to the list, so the target row's centre needs no conversion.
		float yTo = oTarget.getTop() + oTarget.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Every event carries the same down time t, so the list reads them as one gesture.
		oList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A move halfway there comes first, so the list sees the drag in two steps before the
		// drop.
		oList.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (y + yTo) / 2, 0));
		oList.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, yTo, 0));
		// Releasing over the target row drops the item there.
		oList.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, yTo, 0));
	}
}
