/*
 * Turns off the only settings row of slide entry 5, checks that the switch was written to the
 * setting preferences file as push_prompt false, then starts the push service and pushes a type 2
 * message. The test waits until PushMessageData holds an entry with object MC1 and only then
 * expects no notification, so storing and notifying are checked as separate effects.
 */
package com.neusoft.carrefour.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.PushMessageData;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.ui.MainActivity;
import com.neusoft.push.PushClientService;
import com.neusoft.push.PushMessageEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

/** Push prompts switched off in slide entry 5 are saved, and a pushed message is then stored without a notification. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	@Test
	public void pushPromptsOffStoresMessagesWithoutNotifying() {
		MainActivity main = MenuScreens.startMain();
		View content = MenuScreens.openMenuEntry(main, 5);
		ListView list = (ListView) content.findViewById(R.id.setting_list_view);
		// Exactly one row, the push-notification switch, is expected.
		assertEquals(1, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals(main.getString(R.string.setting_push_notification),
				((android.widget.TextView) row.findViewById(R.id.setting_title)).getText().toString());

		row.findViewById(R.id.setting_choice_view).performClick();
		// With default true, a key that was never written fails the check, so the click must have
		// stored false.
		assertFalse(main.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("push_prompt", true));

		ServiceController<PushClientService> service = MenuScreens.startPushService();
		try {
			StubServer.admin("push", "mac", MenuScreens.MAC, "type", "2", "object", "MC1", "msg", "周末特卖");
			// Storage proves the message arrived; without this wait the zero-notification check
			// could pass just because nothing had come in yet.
			assertTrue(MenuScreens.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					for (PushMessageEntity e : PushMessageData.getMessage(false)) {
						if ("MC1".equals(e.object)) {
							return true;
						}
					}
					return false;
				}
			}));
			NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(0, shadowOf(nm).size());
		} finally {
			service.destroy();
		}
	}
}
