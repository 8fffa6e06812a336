/*
 * Opens ADVDetailActivity against the stub server with two intent shapes and checks either the
 * ad's description text or the empty layout for an unknown ad. setUp nulls the ActionStats
 * singleton by reflection, resets the server and file cache, points the app's addresses at the
 * server, and marks the network up and the app started. After each test, the @After check waits
 * until both local ad-action files read empty. This means every recorded view was uploaded and
 * cleared, so none is left for later.
 */
package com.neusoft.carrefour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.logic.ActionStats;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.testsupport.TaskRunner;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.util.FileUtil;

/** An advert's detail from the stand-in, and its view counted through saveAdvAction.do. */
@RunWith(RobolectricTestRunner.class)
public class ADVDetailActivityTest {
	private static final String MAC = "aa:bb:cc:dd:ee:19";
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		// ad actions start over, as in a fresh process
		Field oSelf = ActionStats.class.getDeclaredField("asSelf");
		oSelf.setAccessible(true);
		oSelf.set(null, null);
		StubServer.start();
		StubServer.reset();
		StubServer.pointApp(mContext);
		DeviceInfo.setNetworkAaviable(true);
		DeviceInfo.setMacAddress(MAC);
		CarrefourApplication.setNormalStarted();
	}

	/** Sent and cleared locally: nothing is left for the next start to send. */
	@After
	public void actionsAreSent() {
		// idleUntil returns false after 30 s, so the assertion fails if either the pending file or
		// the temporary action file still holds text by then.
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "".equals(FileUtil.readFile(AddressUtil.getAdvActionTmpFile()))
						&& "".equals(FileUtil.readFile(AddressUtil.getAdvActionFile()));
			}
		}));
	}

	private ADVDetailActivity open(Intent oIntent) {
		// The detail loads asynchronously after setup() drives create, start and resume. The
		// helper idles until either the info layout or the empty layout is visible, so it serves
		// known and unknown ads alike.
		final ADVDetailActivity oAdv = Robolectric.buildActivity(ADVDetailActivity.class, oIntent).setup().get();
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return oAdv.findViewById(R.id.adv_info_layout).getVisibility() == View.VISIBLE
						|| oAdv.findViewById(R.id.adv_layout_empty).getVisibility() == View.VISIBLE;
			}
		}));
		return oAdv;
	}

	/** As PushMessageData opens an ad message (push type 4). */
	@Test
	public void pushedAdvertShowsItsTextAndItsViewIsCounted() {
		Intent oIntent = new Intent(mContext, ADVDetailActivity.class);
		// The extras give a push type, the pushed ad id MC3, start type 24 and the message id M1.
		oIntent.putExtra("PushType", 43);
		oIntent.putExtra("PushAdvId", "MC3");
		oIntent.putExtra("StartActivityType", 24);
		oIntent.putExtra("PushMsgId", "M1");
		ADVDetailActivity oAdv = open(oIntent);

		assertEquals("电水壶直降30元", ((TextView) oAdv.findViewById(R.id.adv_description_text)).getText().toString());
		// The view is uploaded in the background, so this polls the server's admin "received" log
		// for advAction until an upload names ad AD2 with type 2.
		assertTrue(TaskRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				String sReceived = StubServer.admin("received", "kind", "advAction");
				return sReceived.contains("<adv_id>AD2</adv_id>") && sReceived.contains("<type>2</type>");
			}
		}));
	}

	/** As the home page's ad gallery opens an ad (type 26, advId); an unknown ad shows no_such_adv. */
	@Test
	public void tappedAdvertShowsItsTextAndAnUnknownOneSaysSo() {
		Intent oIntent = new Intent(mContext, ADVDetailActivity.class);
		// Start type 26 with an advId extra selects the path for a tapped ad.
		oIntent.putExtra("StartActivityType", 26);
		oIntent.putExtra("advId", "AD1");
		ADVDetailActivity oAdv = open(oIntent);
		assertEquals("牛奶满100减20", ((TextView) oAdv.findViewById(R.id.adv_description_text)).getText().toString());

		// The same intent is reused with only advId replaced, so the second activity asks for
		// AD404, which the server does not know.
		oIntent.putExtra("advId", "AD404");
		oAdv = open(oIntent);
		assertEquals(View.VISIBLE, oAdv.findViewById(R.id.adv_layout_empty).getVisibility());
		assertEquals(View.GONE, oAdv.findViewById(R.id.adv_info_layout).getVisibility());
	}
}
