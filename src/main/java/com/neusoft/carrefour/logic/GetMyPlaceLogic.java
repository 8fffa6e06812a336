/*
 * Wraps the my-place protocol, mapping the parent's build and parse results to 0 or -1.
 * parseResponse also needs a result object and status "200".
 */
package com.neusoft.carrefour.logic;

import android.content.Context;

import com.neusoft.carrefour.net.protocol.GetMyPlaceProtocol;

public class GetMyPlaceLogic extends GetMyPlaceProtocol {

	private static final boolean LOG = false;
	private static final String TAG = "GetMyPlaceLogic";

	protected Context m_oContext = null;

	public void setContext(Context oContext) {
		m_oContext = oContext;
	}

	@Override
	public int buildRequest() {
		int iRet = -1;

		if (super.buildRequest() == 0) {
			iRet = 0;
		}

		return iRet;
	}

	@Override
	public int parseResponse() {
		int iRet = -1;

		if (super.parseResponse() == 0) {
			GetMyPlaceProtocol.ResultData oResultData = getResultData();
			// The status is compared against the literal "200", so a null status simply fails the
			// check.
			if (oResultData != null && "200".equals(getResponseStatus())) {
				iRet = 0;
			}
		}

		return iRet;
	}
}
