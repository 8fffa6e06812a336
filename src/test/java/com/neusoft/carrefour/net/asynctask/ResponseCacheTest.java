/*
 * Runs a flyer product-list request against the stub server and then repeats it after pointing the
 * app's normal addresses at a port where nothing listens. It checks that the failed request falls
 * back to the saved copy of the first answer: result 2 with the saved-file flag set, status 200
 * and the cached products. The order matters, because the good request must run first to leave
 * that copy, and reset clears any copy left by earlier runs. A request for another flyer id, never
 * answered before, gets no fallback.
 */
package com.neusoft.carrefour.net.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.logic.GetDmProductListLogic;
import com.neusoft.carrefour.logic.LoginLogic;
import com.neusoft.carrefour.testsupport.StubServer;
import com.neusoft.carrefour.testsupport.TaskRunner;
import com.neusoft.carrefour.util.AddressUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/** A request that fails after a good one parses the saved copy of the good answer. */
@RunWith(RobolectricTestRunner.class)
public class ResponseCacheTest {

	/**
	 * Fixes the order, page 1 and six rows per page, so two calls with the same flyer id build the
	 * same request and only the id varies between D2 and D3.
	 */
	private static GetDmProductListLogic flyerProducts(String sDmId) {
		GetDmProductListLogic oLogic = new GetDmProductListLogic();
		oLogic.setDmId(sDmId);
		oLogic.setOrderBy("p.NAME_ASC");
		oLogic.setCurrPage(1);
		oLogic.setPageCount(6);
		return TaskRunner.run(oLogic);
	}

	@Test
	public void failedRequestReusesTheSavedAnswer() throws Exception {
		// Clearing the server state and the app's file cache here keeps an answer saved by an
		// earlier test from satisfying the offline checks.
		StubServer.reset();
		StubServer.pointApp(RuntimeEnvironment.getApplication());
		DeviceInfo.setNetworkAaviable(true);
		DeviceInfo.setMacAddress("aa:bb:cc:dd:ee:01");
		LoginLogic oLogin = new LoginLogic();
		oLogin.setContext(RuntimeEnvironment.getApplication());
		TaskRunner.run(oLogin);

		GetDmProductListLogic oGood = flyerProducts("D2");
		// Result 1 with the saved-file flag false marks a live answer; the data set gives two
		// products for D2.
		assertEquals(1, oGood.getResult());
		assertFalse(oGood.isUseSavedFile());
		assertEquals(2, oGood.getResultData().getEntityList().size());

		// the server is gone: nothing listens on the address any more
		int iClosed;
		// Port 0 lets the OS pick a free port, and closing the socket at the end of the try leaves
		// a port nothing listens on, so connections are refused at once instead of timing out.
		try (ServerSocket oSocket = new ServerSocket(0)) {
			iClosed = oSocket.getLocalPort();
		}
		AddressUtil.setNormalInsideAddress("https://127.0.0.1", iClosed);
		AddressUtil.setNormalOutsideAddress("https://127.0.0.1", iClosed);
		GetDmProductListLogic oOffline = flyerProducts("D2");
		// Result 2 means the request failed but the answer saved by the D2 call was parsed, which
		// is why the status still reads 200.
		assertEquals(2, oOffline.getResult());
		assertTrue(oOffline.isUseSavedFile());
		assertEquals("200", oOffline.getResponseStatus());
		assertEquals("电水壶", oOffline.getResultData().getEntityList().get(0).productName);

		// a request never answered before has no copy to fall back on
		GetDmProductListLogic oNever = flyerProducts("D3");
		// The server is still unreachable and D3 has no saved copy; the test accepts either null
		// data or an empty list.
		assertFalse(oNever.isUseSavedFile());
		assertTrue(oNever.getResultData() == null || oNever.getResultData().getEntityList().isEmpty());
	}
}
