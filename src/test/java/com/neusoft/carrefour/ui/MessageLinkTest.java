/*
 * Follows an SMS link through the app's start-up screens. WelcomeActivity receives the VIEW intent
 * and starts LoadingActivity with type 25, which leads to MainActivity. MainActivity opens
 * ProductDetailActivity with the link's object and msg_id. Along the way the message is stored as
 * already read and the server receives its read flag. A second MainActivity, given a link without
 * a type, checks that no further message is stored.
 */
package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.neusoft.carrefour.data.PushMessageData;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.ui.fragment.MenuScreens;
import com.neusoft.push.PushMessageEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** A getSmsMessageContent.do link opened from an SMS stores the message, opens its product and marks it read. */
@RunWith(RobolectricTestRunner.class)
public class MessageLinkTest {

	@Test
	public void messageLinkOpensItsProduct() {
		MenuScreens.prepareDevice();
		// The link is built on StubServer's share address and interface path, with message text,
		// type, product object and message id as query parameters.
		Uri link = Uri.parse(StubServer.start().getShareAddress() + StubServer.start().getInterface()
				+ "/getSmsMessageContent.do?msg=%E6%96%B0%E5%93%81&type=3&object=P1001&msg_id=901");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
		// nextStarted returns the intent the given activity started, so the chain is replayed one
		// screen at a time.
		Intent loading = MenuScreens.nextStarted(welcome);
		assertEquals(25, loading.getIntExtra("StartActivityType", -1));
		Intent main = MenuScreens.nextStarted(Robolectric.buildActivity(LoadingActivity.class, loading).setup().get());
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

		MainActivity opened = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		Intent product = shadowOf(opened).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("P1001", product.getStringExtra("PushAdvId"));
		assertEquals("901", product.getStringExtra("PushMsgId"));

		ArrayList<PushMessageEntity> stored = PushMessageData.getMessage(false);
		assertEquals(1, stored.size());
		assertEquals("新品", stored.get(0).message);
		assertFalse(stored.get(0).isNew);
		// The read flag reaches the server asynchronously; the trailing newline stops msg_id=901
		// from matching a longer id.
		assertTrue(MenuScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return StubServer.admin("received", "kind", "readFlag").contains("msg_id=901\n");
			}
		}));

		// a link without a type still opens the main screen, and the message is not kept
		Intent untyped = new Intent(main).putExtra("SMSUri", link.toString().replace("&type=3", "").replace("901", "902"));
		Robolectric.buildActivity(MainActivity.class, untyped).setup();
		// Still one stored message, so the untyped link added nothing.
		assertEquals(1, PushMessageData.getMessage(false).size());
	}
}
