/*
 * Follows one type 3 push through the app. The running PushClientService must store it in
 * PushMessageData and post a notification whose tap intent targets LoadingActivity; a screen
 * opened afterwards must show it in its banner and mark it shown once the banner is closed;
 * replaying the tap intent must lead through LoadingActivity and MainActivity to the product
 * detail screen. The service is started before the push and destroyed in finally.
 */
package com.neusoft.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.PushMessageData;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.ui.AllProductCategoryAvtivity;
import com.neusoft.carrefour.ui.LoadingActivity;
import com.neusoft.carrefour.ui.MainActivity;
import com.neusoft.carrefour.ui.ProductDetailActivity;
import com.neusoft.carrefour.ui.fragment.MenuScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

/** A message the stand-in pushes reaches the running service, is stored, notified and shown in a screen's banner; opening it shows the product. */
@RunWith(RobolectricTestRunner.class)
public class PushClientServiceTest {

	@Test
	public void pushedProductMessageIsStoredNotifiedAndOpensTheProduct() {
		final MainActivity main = MenuScreens.startMain();
		ServiceController<PushClientService> service = MenuScreens.startPushService();
		try {
			StubServer.admin("push", "mac", MenuScreens.MAC, "type", "3", "object", "P1001", "msg", "新品上市");
			NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			final ShadowNotificationManager notifications = shadowOf(nm);
			// messages pushed to this device while it was offline may come first; ours is the one with our text
			final Notification[] ours = new Notification[1];
			// Every notification is scanned on each pass and the last one with this text is kept;
			// the wait ends once one is found.
			assertTrue(MenuScreens.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					for (Notification n : notifications.getAllNotifications()) {
						if ("新品上市".equals(String.valueOf(shadowOf(n).getContentText()))) {
							ours[0] = n;
						}
					}
					return ours[0] != null;
				}
			}));

			// The last stored entry for P1001 wins; if none matches, stored stays null and the
			// next line fails with a NullPointerException.
			PushMessageEntity stored = null;
			for (PushMessageEntity e : PushMessageData.getMessage(false)) {
				if ("P1001".equals(e.object)) {
					stored = e;
				}
			}
			assertEquals("3", stored.messageType);
			assertEquals("新品上市", stored.message);
			assertTrue(stored.isNew);

			assertEquals(main.getString(R.string.carrefour_notify), shadowOf(ours[0]).getContentTitle().toString());
			// getSavedIntent gives the intent inside the notification's PendingIntent, so the tap
			// can be replayed below.
			Intent tap = shadowOf(ours[0].contentIntent).getSavedIntent();
			assertEquals(LoadingActivity.class.getName(), tap.getComponent().getClassName());
			// The same start type 24 must reach the product screen at the end.
			assertEquals(24, tap.getIntExtra("StartActivityType", -1));

			// a screen opened now shows it in its banner; closing the banner marks it shown
			main.findViewById(R.id.browser_all_product).performClick();
			// The click only records the start request; the test builds the screen itself from the
			// intent MainActivity started.
			AllProductCategoryAvtivity screen = Robolectric.buildActivity(AllProductCategoryAvtivity.class,
					shadowOf(main).getNextStartedActivity()).setup().get();
			TextView banner = (TextView) screen.findViewById(R.id.push_text);
			assertEquals(View.VISIBLE, screen.findViewById(R.id.push_view).getVisibility());
			assertEquals("新品上市", banner.getText().toString());
			screen.findViewById(R.id.push_btn).performClick();
			// Passes if the banner text changed or the banner is no longer shown, so either way of
			// closing it is accepted.
			assertFalse("新品上市".equals(banner.getText().toString()) && banner.isShown());
			// Every stored entry for P1001 must now be marked as shown in a banner.
			for (PushMessageEntity e : PushMessageData.getMessage(false)) {
				if ("P1001".equals(e.object)) {
					assertTrue(e.isFloatShowed);
				}
			}

			// the tap: Loading logs in and hands the message to Main, which opens the product
			Intent next = MenuScreens.nextStarted(Robolectric.buildActivity(LoadingActivity.class, tap).setup().get());
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
			MainActivity opened = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			// Read without idling, so MainActivity must start the product screen during setup.
			Intent product = shadowOf(opened).getNextStartedActivity();
			assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
			assertEquals("P1001", product.getStringExtra("PushAdvId"));
			assertEquals(24, product.getIntExtra("StartActivityType", -1));
		} finally {
			service.destroy();
		}
	}
}
