package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;

import com.neusoft.carrefour.R;

@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {

	@Test
	public void appStartsWithResourcesUnderCheckedInIds() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof CarrefourApplication);
		assertEquals("购物助手", app.getString(R.string.app_name));
		assertEquals("app_name", app.getResources().getResourceEntryName(0x7f090008));
	}
}
