/*
 * Taps the single account row's button twice, idling the main looper after each tap, then reads
 * ACCESS_TOKEN from the default shared preferences and the button's label. The first tap must
 * store a non-empty token and switch the label to the unbind text; the second must leave an empty
 * token and the bind label.
 */
package com.neusoft.carrefour.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Slide entry 6 binds a Sina Weibo account (token kept in ACCESS_TOKEN) and unbinds it. */
@RunWith(RobolectricTestRunner.class)
public class SocialNetworkFragmentTest {

	@Test
	public void bindStoresTheTokenAndUnbindClearsIt() {
		MainActivity main = MenuScreens.startMain();
		View content = MenuScreens.openMenuEntry(main, 6);
		ListView list = (ListView) content.findViewById(R.id.social_network_list_view);
		assertEquals(1, list.getChildCount());
		Button button = (Button) list.getChildAt(0).findViewById(R.id.social_network_btn);
		assertEquals(main.getString(R.string.share_sina_weibo),
				((android.widget.TextView) list.getChildAt(0).findViewById(R.id.social_network_title)).getText().toString());
		assertEquals(main.getString(R.string.bundling), button.getText().toString());

		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String token = PreferenceManager.getDefaultSharedPreferences(main).getString("ACCESS_TOKEN", "");
		assertTrue(token.length() > 0);
		// Looked up again after binding; the second tap and the final label check use this
		// reference.
		button = (Button) list.getChildAt(0).findViewById(R.id.social_network_btn);
		assertEquals(main.getString(R.string.unbundling), button.getText().toString());

		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Default null tells a removed key from one reset to empty: the unbind must leave empty
		// text, not remove the key.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("ACCESS_TOKEN", null));
		assertEquals(main.getString(R.string.bundling), button.getText().toString());
	}
}
