/*
 * Checks the message centre from two starting points. On device U2, which no push client serves,
 * messages queued at StubServer must be fetched when the centre opens and counted in the menu
 * badge, and opening one must report its read flag. On the default device with PushClientService
 * running, a pushed message must be notified and lose its notification once opened from the list.
 * The helpers read a message id from StubServer's key=value reply, the badge of slide row 3, a
 * laid-out list row by title, and whether any notification carries a text.
 */
package com.neusoft.carrefour.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.ui.MainActivity;
import com.neusoft.carrefour.ui.ProductDetailActivity;
import com.neusoft.push.PushClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

/** The message centre (slide entry 3) pulls the messages missed while offline, and opening one marks it read at the stand-in, lowers the badge and takes its notification away. */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {
	private static final String U2 = "aa:bb:cc:dd:ee:02";

	/**
	 * Returns what follows the 7-character prefix msg_id= on the first matching line; a reply
	 * without one fails the test with the reply as its message.
	 */
	private static String msgId(String pushed) {
		for (String line : pushed.split("\n")) {
			if (line.startsWith("msg_id=")) {
				return line.substring(7);
			}
		}
		throw new AssertionError(pushed);
	}

	/**
	 * The row view is built afresh from the adapter, so it shows current data; a hidden count
	 * reads as empty text, not as its last number.
	 */
	private static String badge(MainActivity main) {
		ListView menu = (ListView) main.findViewById(R.id.slidemenu_list);
		TextView num = (TextView) menu.getAdapter().getView(3, null, menu).findViewById(R.id.num_slidemenu);
		return num.getVisibility() == View.VISIBLE ? num.getText().toString() : "";
	}

	/** The list's row with this title, or null. */
	private static View row(ListView list, String title) {
		// Only rows the ListView has laid out are searched, so a row outside the visible area
		// reads as missing.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.more_title)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * String.valueOf turns a null content text into the text null, so a notification without text
	 * never matches.
	 */
	private static boolean notified(ShadowNotificationManager notifications, String text) {
		for (Notification n : notifications.getAllNotifications()) {
			if (text.equals(String.valueOf(shadowOf(n).getContentText()))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void missedMessagesAreListedAndOpeningOneMarksItRead() {
		// device U2: the pushes below wait at the push server for it, and no test runs its push client
		final MainActivity main = MenuScreens.startMain(U2);
		// The reply carries the id StubServer gave this message; it is kept to match the read flag
		// sent later.
		String product = msgId(StubServer.admin("push", "mac", U2, "type", "3", "object", "P1001", "msg", "新品上市"));
		StubServer.admin("push", "mac", U2, "type", "2", "object", "MC1", "msg", "周末特卖");

		View content = MenuScreens.openMenuEntry(main, 3);
		final ListView list = (ListView) content.findViewById(R.id.message_list_view);
		// Two messages were queued, so the list must fill to exactly two rows, and the badge reads
		// 2 while both are unread.
		assertTrue(MenuScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 2;
			}
		}));
		assertEquals("2", badge(main));

		row(list, "新品上市").performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("P1001", opened.getStringExtra("PushAdvId"));
		// The read flag is sent asynchronously; once StubServer has it, one unread message remains
		// and the badge must drop to 1.
		final String expected = "msg_id=" + product + "\n";
		assertTrue(MenuScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return StubServer.admin("received", "kind", "readFlag").contains(expected);
			}
		}));
		assertEquals("1", badge(main));
	}

	@Test
	public void pushedMessageOpenedHereLeavesNoNotification() {
		MainActivity main = MenuScreens.startMain();
		// startPushService returns only once the service is authenticated and listening, so the
		// push below can arrive live.
		ServiceController<PushClientService> service = MenuScreens.startPushService();
		try {
			StubServer.admin("push", "mac", MenuScreens.MAC, "type", "3", "object", "P1002", "msg", "会员日特价");
			final ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
			assertTrue(MenuScreens.idleUntil(() -> notified(notifications, "会员日特价")));

			final ListView list = (ListView) MenuScreens.openMenuEntry(main, 3).findViewById(R.id.message_list_view);
			assertTrue(MenuScreens.idleUntil(() -> row(list, "会员日特价") != null));
			row(list, "会员日特价").performClick();
			// Checked straight after the click with no idling, so the click itself must have
			// cancelled the notification.
			assertFalse(notified(notifications, "会员日特价"));
		} finally {
			// In finally, so a failing assert does not leave the service running into later tests.
			service.destroy();
		}
	}
}
