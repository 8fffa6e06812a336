package com.neusoft.carrefour.uploadlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.neusoft.carrefour.databasehelper.DatabaseHelper;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.ui.fragment.MenuScreens;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Share events logged into the database are uploaded by MainActivity's timer in one batch and then removed, also after MainActivity was recreated. */
@RunWith(RobolectricTestRunner.class)
public class UploadStatisticsHelperTest {

	@Test
	public void loggedEventsAreUploadedInOneBatchAndRemoved() throws Exception {
		MenuScreens.forgetStatics(DatabaseHelper.class, "m_oContext", "m_oDatabaseHelper");
		MenuScreens.forgetStatics(UploadStatisticsHelper.class, "m_oContext", "m_oDatabaseHelper");
		// MainActivity initialises the database and the helper and starts the upload timer (first run
		// after 10 s); turning the phone makes a new MainActivity, which must start it again
		MenuScreens.startMainController().recreate();
		// as the share sheets log a product share and a list share
		UploadStatisticsHelper.saveOneStatisticsLog(1, "{\"cl\":1,\"pId\":\"P1001\",\"isC\":\"0\"}");
		UploadStatisticsHelper.saveOneStatisticsLog(1, "{\"cl\":3,\"pId\":\"P1002\",\"isC\":\"0\"}");
		UploadStatisticsHelper.saveOneStatisticsLog(2, "{\"sId\":\"L1\",\"nm\":\"周末\",\"ty\":\"2\"}");
		final DatabaseHelper db = DatabaseHelper.getInstance();
		// the helper's count closes the shared connection unlocked and reads 0 when another thread's
		// close overlaps it, so the test counts under the lock that the insert and the delete take
		final Field lock = DatabaseHelper.class.getDeclaredField("m_oSemphore");
		lock.setAccessible(true);
		synchronized (lock.get(null)) {
			assertEquals(3, db.getUploadTableCount());
		}

		assertTrue(MenuScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return StubServer.admin("received", "kind", "log").contains("log=");
			}
		}));
		assertTrue(MenuScreens.idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				synchronized (lock.get(null)) {
					return db.getUploadTableCount() == 0;
				}
			}
		}));
		String received = StubServer.admin("received", "kind", "log");
		String log = null;
		int batches = 0;
		for (String line : received.split("\n")) {
			if (line.startsWith("log=")) {
				log = line.substring(4);
				batches++;
			}
		}
		assertEquals(1, batches);
		JSONArray rows = new JSONArray(log);
		assertEquals(3, rows.length());
		assertEquals("U1", rows.getJSONObject(0).getString("uId"));
		assertEquals(1, rows.getJSONObject(0).getInt("ty"));
		assertEquals("P1001", rows.getJSONObject(0).getJSONObject("inf").getString("pId"));
		assertEquals(2, rows.getJSONObject(2).getInt("ty"));
		assertEquals("L1", rows.getJSONObject(2).getJSONObject("inf").getString("sId"));
	}
}
