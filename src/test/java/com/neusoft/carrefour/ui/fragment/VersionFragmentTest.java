/*
 * Sets StubServer's latestVersion to 2.0 before slide entry 7 opens, so the screen's version check
 * sees a version newer than the installed 1.0. The test waits for the update button layout to
 * show, checks the offer text, taps it and reads back the single DownloadManager request, whose
 * URI must be StubServer's apk path for 2.0.
 */
package com.neusoft.carrefour.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.ui.MainActivity;
import com.neusoft.carrefour.upgrade.DownloadManagerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;

/** Slide entry 7 shows the app's version and, when the stand-in has a newer one, offers it and starts its download. */
@RunWith(RobolectricTestRunner.class)
public class VersionFragmentTest {

	@Test
	public void newerVersionIsOfferedAndDownloaded() {
		// DownloadManagerHelper keeps the first context it gets in static fields; clearing them
		// makes it bind to this test's application, whose DownloadManager is queried below.
		MenuScreens.forgetStatics(DownloadManagerHelper.class, "m_oContext", "m_oDownloadManager");
		// Set before the app starts, so any storage-state check in the app sees storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final MainActivity main = MenuScreens.startMain();
		StubServer.admin("setting", "key", "latestVersion", "value", "2.0");
		final View content = MenuScreens.openMenuEntry(main, 7);

		// The installed version shows without waiting for the check, so it is asserted before the
		// wait.
		assertEquals(main.getString(R.string.current_version, "1.0"),
				((TextView) content.findViewById(R.id.version_update_current_version)).getText().toString());
		// The result is ignored; if the layout never shows, the visibility assert below fails
		// instead.
		MenuScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return content.findViewById(R.id.update_btn_layout).getVisibility() == View.VISIBLE;
			}
		});
		TextView update = (TextView) content.findViewById(R.id.version_update_update_btn);
		assertEquals(View.VISIBLE, content.findViewById(R.id.update_btn_layout).getVisibility());
		assertEquals(View.GONE, content.findViewById(R.id.version_newest_text).getVisibility());
		assertEquals(main.getString(R.string.has_new_version, "2.0"), update.getText().toString());

		update.performClick();
		DownloadManager dm = (DownloadManager) main.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		Cursor c = dm.query(new DownloadManager.Query());
		c.moveToFirst();
		// The expected URL uses StubServer's HTTP port, so no fixed port is assumed; the file name
		// carries the offered version.
		assertEquals("http://127.0.0.1:" + StubServer.start().getHttpPort() + "/apk/shopping_2.0.apk",
				c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
	}
}
