/*
 * Drives the feedback screen and checks both outcomes against StubServer's record of received
 * requests: whitespace-only text gives the refusal toast and no feedback request, while real text
 * gives the success toast and a request with the description, this device's MAC and shop id 10.
 */
package com.neusoft.carrefour.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Feedback from slide entry 2 reaches the stand-in; an empty text is refused with the code's message. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {

	@Test
	public void feedbackReachesTheServerAndEmptyTextIsRefused() {
		final MainActivity main = MenuScreens.startMain();
		View content = MenuScreens.openMenuEntry(main, 2);
		EditText msg = (EditText) content.findViewById(R.id.feedback_msg);
		View send = content.findViewById(R.id.prompt_btn);

		// Only spaces: the test expects this to count as empty, so nothing may reach StubServer.
		msg.setText("  ");
		send.performClick();
		assertEquals(main.getString(R.string.feedback_toast), ShadowToast.getTextOfLatestToast());
		assertEquals("", StubServer.admin("received", "kind", "feedback"));

		msg.setText("希望增加夜间模式");
		send.performClick();
		// The send is asynchronous, so the looper runs until the success toast shows; idleUntil's
		// result is ignored, and the assert below fails if 30 s pass first.
		MenuScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return main.getString(R.string.feed_back_send_success).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(main.getString(R.string.feed_back_send_success), ShadowToast.getTextOfLatestToast());
		String received = StubServer.admin("received", "kind", "feedback");
		// The record is key=value lines, each ending in a newline, so the trailing newline pins
		// the whole value.
		assertTrue(received, received.contains("description=希望增加夜间模式\n"));
		assertTrue(received, received.contains("mac=" + MenuScreens.MAC + "\n"));
		assertTrue(received, received.contains("shop_id=10\n"));
	}
}
