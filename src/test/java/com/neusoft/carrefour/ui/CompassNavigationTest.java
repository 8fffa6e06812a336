/*
 * Drives the compass screen from start to finish under Robolectric. The app starts for one device,
 * joins a shop's Wi-Fi and logs in, an orientation sensor is added to the shadow SensorManager,
 * and GPSCompassActivity opens with the area extras. Once the tips text appears, each heading is
 * sent to the sensor listeners and the main looper is idled. arrowDegrees then reads the arrow's
 * angle back from the rotation animation it was given. The sensor is removed at the end because
 * added sensors outlive the test.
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.testsupport.TaskRunner;

/** Compass navigation to an area; the arrow turns as the orientation sensor reports. */
@RunWith(RobolectricTestRunner.class)
public class CompassNavigationTest {

	/** The arrow's rotation in degrees (-180..180] as its last animation leaves it. */
	private static float arrowDegrees(ImageView oArrow) {
		// Reads the animation most recently set on the arrow; with none set this is null and the
		// next line throws, so callers must idle the looper first.
		Animation oAnim = oArrow.getAnimation();
		// initialize must run before getTransformation; the sizes only affect the translation of a
		// pivoted rotation, and the angle read below ignores translation.
		oAnim.initialize(100, 100, 100, 100);
		Transformation t = new Transformation();
		oAnim.getTransformation(AnimationUtils.currentAnimationTimeMillis() + 10, t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		// A rotation by θ stores cos θ in MSCALE_X and sin θ in MSKEW_Y, so atan2 recovers θ in
		// (-180, 180]; for 90° it gets sin 1 and cos 0, and atan2 gives 90. Rounding to whole
		// degrees removes float noise before the 0.5 tolerance check.
		return Math.round(Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])));
	}

	@After
	public void tearDown() {
		// Runs after each test even when an assertion failed, so the next test starts with the app
		// stopped.
		StoresTestSupport.stopApp();
	}

	@Test
	public void arrowPointsAtTheAreaAsThePhoneTurns() {
		Context oContext = RuntimeEnvironment.getApplication();
		// 设备在中关村店一层 (50,20)；饮料区中心在 (75,20)，正东
		StoresTestSupport.startApp(oContext, "aa:bb:cc:dd:ee:01");
		StoresTestSupport.connectWifiAndLogin(oContext, "SHOP-10");
		final SensorManager oSensors = (SensorManager) oContext.getSystemService(Context.SENSOR_SERVICE);
		// Without an orientation sensor on the shadow manager, getDefaultSensor below would return
		// no sensor to build the events for.
		shadowOf(oSensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));

		// 店内地图区域条的箭头（指南针设置打开时）发出的参数
		Intent oIntent = new Intent(oContext, GPSCompassActivity.class);
		oIntent.putExtra("areaid", "A2");
		oIntent.putExtra("name", "饮料区");
		oIntent.putExtra("navigationType", 2);
		GPSCompassActivity oActivity = StoresTestSupport.open(Robolectric.buildActivity(GPSCompassActivity.class, oIntent));
		final TextView oTips = (TextView) oActivity.findViewById(R.id.product_area_text);
		// The tips text is filled in after the activity opens, so the test waits for it to be
		// non-empty before checking its exact wording.
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return oTips.getText().length() > 0;
			}
		}));
		assertEquals(String.format(oContext.getString(R.string.compass_go_tips), "饮料区"), oTips.getText().toString());

		ImageView oArrow = (ImageView) oActivity.findViewById(R.id.compass);
		// Pairs of phone heading and expected arrow angle. The area lies due east, so the arrow
		// shows 90 minus the heading, wrapped into (-180, 180]; heading 300 gives 90 - 300 = -210,
		// which wraps to 150.
		int[][] headingToArrow = { { 0, 90 }, { 90, 0 }, { 180, -90 }, { 300, 150 } };
		for (int[] h : headingToArrow) {
			shadowOf(oSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(oSensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
					.setValues(new float[] { h[0], 0, 0 }).build());
			// Idling runs whatever the sensor callback queued on the main looper, so the arrow's
			// new animation is set before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			// The heading in the message shows which row failed.
			assertEquals("heading " + h[0], h[1], arrowDegrees(oArrow), 0.5f);
		}
		// Robolectric keeps added sensors for the whole run: later tests get a phone without one
		shadowOf(oSensors).removeSensor(oSensors.getDefaultSensor(Sensor.TYPE_ORIENTATION));
	}
}
