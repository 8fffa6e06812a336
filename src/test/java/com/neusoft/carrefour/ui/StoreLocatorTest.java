/*
 * Checks the store locator end to end. StoresTestSupport sets up the app state the start screens
 * would leave, and a fixed position is reported through LocationClient. MapActivity is then
 * opened, and the test waits until its list holds the two shops of the located city with distances
 * filled in. It checks the order and the metre and kilometre distance texts, the map's shop
 * markers and my-position overlay, the detail screen a row opens, and the in-store map intent.
 * tearDown closes the screens and restores the shared session through stopApp.
 */
package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Overlay;
import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.StoreEntity;
import com.neusoft.carrefour.testsupport.TaskRunner;

/** The store locator lists the located city's shops nearest first; a row opens the store's detail. */
@RunWith(RobolectricTestRunner.class)
public class StoreLocatorTest {

	private static String text(View oView, int iId) {
		return ((TextView) oView.findViewById(iId)).getText().toString();
	}

	@After
	public void tearDown() {
		// stopApp closes every screen opened through open(), waits for background requests and
		// restores the data set's logged-in user for later tests.
		StoresTestSupport.stopApp();
	}

	@Test
	public void listsTheCitysShopsNearestFirstAndOpensTheDetail() {
		Context oContext = RuntimeEnvironment.getApplication();
		// Sets up the app state and the MAC the requests report, in place of the start screens.
		StoresTestSupport.startApp(oContext, "aa:bb:cc:dd:ee:01");
		// 定位在北京望京店以西约 850 米
		LocationClient.setLocation(new BDLocation(40.0, 116.46, "北京"));

		// open() records the controller for stopApp and returns the resumed screen.
		MapActivity oMap = StoresTestSupport.open(Robolectric.buildActivity(MapActivity.class));
		final ListView oList = (ListView) oMap.findViewById(R.id.list);
		// The list can fill before the position arrives; a positive first distance shows the
		// stores were re-sorted after locating.
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// 定位到达后按距离列出
				return oList.getAdapter() != null && oList.getAdapter().getCount() == 2
						&& ((StoreEntity) oList.getAdapter().getItem(0)).getDistance() > 0;
			}
		}));
		View oFirst = oList.getAdapter().getView(0, null, oList);
		View oSecond = oList.getAdapter().getView(1, null, oList);
		assertEquals("望京店", text(oFirst, R.id.store_name));
		assertEquals("北京市朝阳区望京街11号", text(oFirst, R.id.store_address));
		// Under a kilometre the distance shows in metres; above it, in kilometres with one
		// decimal.
		assertEquals("851米", text(oFirst, R.id.distance));
		assertEquals("中关村店", text(oSecond, R.id.store_name));
		assertEquals("12.4公里", text(oSecond, R.id.distance));

		// 地图：我的位置和两个门店标记
		int iMarkers = 0;
		// Shop markers are counted over every itemized overlay; the my-location overlay must carry
		// the reported longitude.
		for (Overlay o : ((MapView) oMap.findViewById(R.id.bmapView)).getOverlays()) {
			if (o instanceof ItemizedOverlay) {
				iMarkers += ((ItemizedOverlay) o).size();
			} else if (o instanceof MyLocationOverlay) {
				assertEquals(116.46, ((MyLocationOverlay) o).getMyLocation().longitude, 1e-9);
			}
		}
		assertEquals(2, iMarkers);

		// Clicking the first row opens the store detail for that shop.
		oFirst.performClick();
		Intent oDetailIntent = shadowOf(oMap).getNextStartedActivity();
		StoreActivity oDetail = StoresTestSupport.open(Robolectric.buildActivity(StoreActivity.class, oDetailIntent));
		assertEquals("望京店", text(oDetail.getWindow().getDecorView(), R.id.store_detail_name));
		assertEquals("北京市朝阳区望京街11号", text(oDetail.getWindow().getDecorView(), R.id.store_detail_place));
		assertEquals("010-64700011", text(oDetail.getWindow().getDecorView(), R.id.store_detail_tel));
		// The detail screen shows the same distance text as the list row.
		assertEquals("851米", text(oDetail.getWindow().getDecorView(), R.id.store_detail_distance));

		oDetail.findViewById(R.id.inner_map_btn).performClick();
		Intent oInside = shadowOf(oDetail).getNextStartedActivity();
		assertEquals(GPSInsideActivity.class.getName(), oInside.getComponent().getClassName());
		// The in-store map gets the shop id as a string and opens in simple mode.
		assertEquals("11", oInside.getStringExtra("shopId"));
		assertTrue(oInside.getBooleanExtra("SimpleMode", false));
	}
}
