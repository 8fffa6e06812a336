/*
 * Wraps the center-coordinate protocol so callers get 0 only for a usable answer. buildRequest
 * passes the parent's result through, and parseResponse adds checks after the parent's parse.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.protocol.GetCenterCoorProtocol;

public class GetCenterCoorLogic extends GetCenterCoorProtocol {

	private static final boolean LOG = false;
	private static final String TAG = "GetShopListLogic";
	
	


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
			GetCenterCoorProtocol.ResultData oResultData = getResultData();
			// All three checks must pass: a result object exists, the status is exactly the string
			// "200", and the parent's parse flag is set.
			if (oResultData != null && "200".equals(getResponseStatus()) && isResponseParseOk()) {
				iRet = 0;
			}
		}

		return iRet;
	}
}
