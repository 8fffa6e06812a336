/*
 * Walks through the in-store map screen for a device logged in on a shop's Wi-Fi. After
 * GPSInsideActivity opens, the test waits for the area labels to be added to the map's content
 * layout. It then requests the device's place, checks the scaled coordinates and that a marker
 * image was added, and draws the GPS view. Finally it taps one area's label and presses the arrow
 * in the area bar that opens, which starts the route. Results that arrive asynchronously are
 * awaited with TaskRunner.idleUntil, and texts reads the label strings.
 */
package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.testsupport.TaskRunner;
import com.neusoft.carrefour.ui.view.GPSView;

/**
 * In the shop, the in-store map loads the default floor and its areas, shows "my place" from
 * the position answer, and a tapped area's bar starts the route to it.
 */
@RunWith(RobolectricTestRunner.class)
public class InStoreMapTest {

	/**
	 * Collects the text of direct TextView children only, in child order; nested views and other
	 * children are skipped, and an empty group gives an empty list.
	 */
	private static List<String> texts(ViewGroup oGroup) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < oGroup.getChildCount(); i++) {
			if (oGroup.getChildAt(i) instanceof TextView) {
				l.add(((TextView) oGroup.getChildAt(i)).getText().toString());
			}
		}
		return l;
	}

	@After
	public void tearDown() {
		StoresTestSupport.stopApp();
	}

	@Test
	public void floorAreasMyPlaceAndRouteToATappedArea() {
		Context oContext = RuntimeEnvironment.getApplication();
		// 设备在中关村店一层 (50,20)
		StoresTestSupport.startApp(oContext, "aa:bb:cc:dd:ee:01");
		StoresTestSupport.connectWifiAndLogin(oContext, "SHOP-10");

		// 店内时底部菜单的地图按钮打开的画面（无参数）
		GPSInsideActivity oActivity = StoresTestSupport.open(Robolectric.buildActivity(GPSInsideActivity.class));
		final ViewGroup oContent = (ViewGroup) oActivity.findViewById(R.id.gps_content_layout);
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return texts(oContent).contains("饮料区");
			}
		}));
		assertEquals(oContext.getString(R.string.f) + "1", ((TextView) oActivity.findViewById(R.id.floor_tv)).getText().toString());
		// Exactly two labels are expected, so any other direct TextView child of the content
		// layout would break this count.
		assertEquals(2, texts(oContent).size());
		assertTrue(texts(oContent).contains("生鲜区"));

		final GPSView oGps = (GPSView) oActivity.findViewById(R.id.gps_view);
		oActivity.findViewById(R.id.my_place).performClick();
		// The place is set asynchronously after the click, so the test waits until the GPS view
		// holds one.
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return oGps.getMyPlace() != null;
			}
		}));
		// 地图 100x60 显示为 200x120 像素：(50,20) 在 (100,40)
		assertEquals(100f, oGps.getMyPlace()[0], 0.01f);
		assertEquals(40f, oGps.getMyPlace()[1], 0.01f);
		// A marker is any direct ImageView child other than the map image itself; OR-ing over
		// every child makes its position in the layout irrelevant.
		boolean bMarker = false;
		for (int i = 0; i < oContent.getChildCount(); i++) {
			bMarker |= oContent.getChildAt(i) instanceof ImageView && oContent.getChildAt(i) != oActivity.findViewById(R.id.gps_image);
		}
		assertTrue(bMarker);

		// 画出地图后点"生鲜区"的名字
		FrameLayout.LayoutParams oGpsLp = (FrameLayout.LayoutParams) oGps.getLayoutParams();
		// The tap below aims at the bubble's layout margins, so the view is first drawn onto a
		// bitmap the size of its own layout params.
		oGps.draw(new Canvas(Bitmap.createBitmap(oGpsLp.width, oGpsLp.height, Bitmap.Config.ARGB_8888)));
		View oBubble = null;
		// If several children match, the last one is kept; with no match oBubble stays null and
		// the layout params lookup below throws.
		for (int i = 0; i < oContent.getChildCount(); i++) {
			View v = oContent.getChildAt(i);
			if (v instanceof TextView && "生鲜区".contentEquals(((TextView) v).getText())) {
				oBubble = v;
			}
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) oBubble.getLayoutParams();
		// The tap goes to the bubble's centre: left margin plus half the width, so a margin of 40
		// and a width of 60 give x = 70.
		float x = lp.leftMargin + lp.width / 2f;
		float y = lp.topMargin + lp.height / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point reach the GPS view as a tap.
		oGps.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		oGps.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();

		// The area bar opens as a separate window, found by the id of its arrow.
		View oBar = StoresTestSupport.shownWindowWith(R.id.zone_buttonbar_dialog_arrow_imageview);
		assertNotNull(oBar);
		assertEquals("生鲜区", ((TextView) oBar.findViewById(R.id.zone_buttonbar_dialog_name_textview)).getText().toString());
		oBar.findViewById(R.id.zone_buttonbar_dialog_arrow_imageview).performClick();
		// The target is set asynchronously after the arrow press; it holds pixel x, pixel y and
		// floor, so the centre (25,20) doubled becomes (50,40) on floor 1.
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return oGps.getTargetPlace() != null;
			}
		}));
		// 目标是生鲜区中心 (25,20)，一层
		assertArrayEquals(new Float[] { 50f, 40f, 1f }, oGps.getTargetPlace());
		// The re-navigate control is visible once a route target is set.
		assertEquals(View.VISIBLE, oActivity.findViewById(R.id.re_nav).getVisibility());
	}
}
