/*
 * Checks the city-and-shop-list response on top of its protocol parent and returns 0 on success or
 * -1 otherwise. Request building is passed through unchanged.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.protocol.GetCityAndShopListProtocol;

public class GetCityAndShopListLogic extends GetCityAndShopListProtocol {
	
	private static final boolean LOG = false;
	private static final String TAG = "GetCityAndShopListLogic";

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
			// No result object is fetched here, so success depends only on status "200" and the
			// parse flag.
			if ("200".equals(getResponseStatus()) && isResponseParseOk()) {
				iRet = 0;
			}
		}

		return iRet;
	}
}
