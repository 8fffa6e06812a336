/*
 * Wraps the shop-area-re-infos protocol, whose result is a ProductCommonProtocol.ResultData.
 * parseResponse gives 0 only when the parent parsed, that result exists and the status is "200";
 * buildRequest passes the parent's outcome through.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.protocol.GetShopAreaReInfosProtocol;
import com.neusoft.carrefour.net.protocol.ProductCommonProtocol;

public class GetShopAreaReInfosLogic extends GetShopAreaReInfosProtocol {

	private static final boolean LOG = false;
	private static final String TAG = "GetShopAreaReInfosLogic";
	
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
			ProductCommonProtocol.ResultData oResultData = getResultData();
			if (oResultData != null && "200".equals(getResponseStatus())) {
				iRet = 0;
			}
		}

		return iRet;
	}

}
