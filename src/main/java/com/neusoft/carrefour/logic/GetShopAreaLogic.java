/*
 * Wraps the shop area protocol, turning the parent's build and parse results into 0 or -1. A
 * successful parse also needs a result object and the status "200".
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.protocol.GetShopAreaProtocol;

public class GetShopAreaLogic extends GetShopAreaProtocol {
	
	private static final boolean LOG = false;
	private static final String TAG = "GetShopAreaLogic";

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
			GetShopAreaProtocol.ResultData oResultData = getResultData();
			if (oResultData != null && "200".equals(getResponseStatus())) {
				iRet = 0;
			}
		}

		return iRet;
	}
}
