/*
 * Tests ChangePhoneNumberActivity against the stub server. setUp resets the server, points the app
 * at it, clears the static UserData session, and logs in a device with a fixed MAC. The first test
 * goes from the profile to the bind screen and requests a code, which it reads back from the
 * server's admin "sms" endpoint. It then submits the code and checks the result intent, the
 * server's user record and the number shown on the profile. The other tests cover the empty-phone
 * and wrong-code messages and a screen destroyed while its request is in flight. waitForToast
 * polls the latest toast for the expected text.
 */
package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.logic.LoginLogic;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.testsupport.TaskRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Binding a phone from the profile with the SMS code the server issued; the error paths of the
 * code check and of the phone field.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePhoneNumberActivityTest {

	private static final String MAC = "aa:bb:cc:dd:ee:90";
	private Context mContext;

	@Before
	public void setUp() {
		StubServer.start();
		StubServer.reset();
		mContext = RuntimeEnvironment.getApplication();
		StubServer.pointApp(mContext);
		// the session state is static: start each test as a fresh process would
		UserData.setUserInfo(null);
		UserData.setCityList(null);
		// the session LoadingActivity leaves: network up, a logged-in device the data set has no phone for
		CarrefourApplication.setNormalStarted();
		DeviceInfo.setNetworkAaviable(true);
		DeviceInfo.setMacAddress(MAC);
		LoginLogic oLogin = new LoginLogic();
		oLogin.setContext(mContext);
		// TaskRunner blocks until the login's result is posted, so each test starts with a
		// logged-in device.
		TaskRunner.run(oLogin);
	}

	@Test
	public void phoneIsBoundWithIssuedCode() {
		UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class,
				new Intent(mContext, UserInfoActivity.class)).setup().get();
		// The tap only records the started intent. getNextStartedActivity takes that intent, and
		// building the bind screen from it gives the screen the extras the profile set.
		profile.findViewById(R.id.edit_user_phone).performClick();
		Intent bind = shadowOf(profile).getNextStartedActivity();
		assertEquals(ChangePhoneNumberActivity.class.getName(), bind.getComponent().getClassName());

		ChangePhoneNumberActivity change = Robolectric.buildActivity(ChangePhoneNumberActivity.class, bind).setup().get();
		// With no phone on record for this device, the old-number row is hidden.
		assertEquals(View.GONE, change.findViewById(R.id.old_tel_layout).getVisibility());
		((EditText)change.findViewById(R.id.change_phone_number_phone_num)).setText("13812345678");
		change.findViewById(R.id.change_phone_number_btn_get).performClick();
		// The code request is asynchronous; waiting for the success toast makes sure the server
		// has issued a code before the admin call reads it.
		waitForToast(mContext.getString(R.string.ver_request_success));

		String sCode = StubServer.admin("sms", "phone", "13812345678");
		((EditText)change.findViewById(R.id.change_phone_number_get_edit)).setText(sCode);
		change.findViewById(R.id.change_phone_number_submit_btn).performClick();
		waitForToast(mContext.getString(R.string.userinfo_bind_success));
		assertTrue(change.isFinishing());
		// Result code 500 and the result intent are handed back to the profile below, just as the
		// framework would deliver them.
		assertEquals(500, shadowOf(change).getResultCode());
		Intent result = shadowOf(change).getResultIntent();
		assertEquals("13812345678", result.getStringExtra("PhoneNum"));
		// The server's user record for this MAC must now hold the number.
		assertTrue(StubServer.admin("user", "mac", MAC).contains("13812345678"));

		// back on the profile the bound number is shown
		shadowOf(profile).receiveResult(bind, 500, result);
		assertEquals("13812345678", ((TextView)profile.findViewById(R.id.text_user_phone)).getText().toString());
		assertEquals(View.GONE, profile.findViewById(R.id.edit_user_phone).getVisibility());
	}

	@Test
	public void wrongCodeShowsServerMessageAndEmptyPhoneItsOwn() {
		// The BindPhone extra opens the screen directly in bind mode, without the profile.
		Intent bind = new Intent(mContext, ChangePhoneNumberActivity.class).putExtra("BindPhone", true);
		ChangePhoneNumberActivity change = Robolectric.buildActivity(ChangePhoneNumberActivity.class, bind).setup().get();

		change.findViewById(R.id.change_phone_number_btn_get).performClick();
		// The empty-phone toast is checked without waiting, since it is shown during the click
		// itself.
		assertEquals(mContext.getString(R.string.phone_need), ShadowToast.getTextOfLatestToast());

		((EditText)change.findViewById(R.id.change_phone_number_phone_num)).setText("13812345678");
		change.findViewById(R.id.change_phone_number_btn_get).performClick();
		waitForToast(mContext.getString(R.string.ver_request_success));
		String sCode = StubServer.admin("sms", "phone", "13812345678");
		((EditText)change.findViewById(R.id.change_phone_number_get_edit)).setText(sCode.equals("000000") ? "111111" : "000000");
		change.findViewById(R.id.change_phone_number_submit_btn).performClick();
		// The expected text is the server's error message, compared literally.
		waitForToast("验证码错误");
		assertTrue(!change.isFinishing());
	}

	@Test
	public void leavingWhileTheCodeIsRequestedClosesQuietly() {
		ActivityController<ChangePhoneNumberActivity> oController = Robolectric.buildActivity(ChangePhoneNumberActivity.class,
				new Intent(mContext, ChangePhoneNumberActivity.class).putExtra("BindPhone", true)).setup();
		((EditText)oController.get().findViewById(R.id.change_phone_number_phone_num)).setText("13812345679");
		oController.get().findViewById(R.id.change_phone_number_btn_get).performClick();
		// Tearing the screen down right after the click leaves the code request still running with
		// no activity to report to.
		oController.pause().stop().destroy();

		// the answer arrives after the screen is gone
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the server holds a code for the number and the AsyncTask pool has no
				// active worker, which means the request has finished. Idling the main looper then
				// runs its post-execute step against the destroyed screen, and the test passes if
				// nothing throws.
				return !StubServer.admin("sms", "phone", "13812345679").isEmpty()
						&& ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
			}
		}));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitForToast(final String sText) {
		// The boolean from idleUntil is ignored; on a timeout, the assertEquals that follows
		// reports the toast text actually shown.
		TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sText.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(sText, ShadowToast.getTextOfLatestToast());
	}
}
