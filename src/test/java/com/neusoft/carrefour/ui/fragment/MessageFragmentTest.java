package com.neusoft.carrefour.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.ui.MainActivity;
import com.neusoft.carrefour.ui.ProductDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** J37: the message centre (slide entry 3) pulls the messages missed while offline, and opening one marks it read at the stand-in and lowers the badge. */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {
	private static final String U2 = "aa:bb:cc:dd:ee:02";

	private static String msgId(String pushed) {
		for (String line : pushed.split("\n")) {
			if (line.startsWith("msg_id=")) {
				return line.substring(7);
			}
		}
		throw new AssertionError(pushed);
	}

	private static String badge(MainActivity main) {
		ListView menu = (ListView) main.findViewById(R.id.slidemenu_list);
		TextView num = (TextView) menu.getAdapter().getView(3, null, menu).findViewById(R.id.num_slidemenu);
		return num.getVisibility() == View.VISIBLE ? num.getText().toString() : "";
	}

	@Test
	public void missedMessagesAreListedAndOpeningOneMarksItRead() {
		// device U2: the pushes below wait at the push server for it, and no test runs its push client
		final MainActivity main = MenuScreens.startMain(U2);
		String product = msgId(StubServer.admin("push", "mac", U2, "type", "3", "object", "P1001", "msg", "新品上市"));
		StubServer.admin("push", "mac", U2, "type", "2", "object", "MC1", "msg", "周末特卖");

		View content = MenuScreens.openMenuEntry(main, 3);
		final ListView list = (ListView) content.findViewById(R.id.message_list_view);
		assertTrue(MenuScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 2;
			}
		}));
		assertEquals("2", badge(main));
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			if ("新品上市".equals(((TextView) list.getChildAt(i).findViewById(R.id.more_title)).getText().toString())) {
				row = list.getChildAt(i);
			}
		}

		row.performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("P1001", opened.getStringExtra("PushAdvId"));
		final String expected = "msg_id=" + product + "\n";
		assertTrue(MenuScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return StubServer.admin("received", "kind", "readFlag").contains(expected);
			}
		}));
		assertEquals("1", badge(main));
	}
}
