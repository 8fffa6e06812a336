/*
 * Wraps the product-info-for-detail protocol. buildRequest passes the parent's outcome on as 0 or
 * -1, and parseResponse returns 0 only for a parsed result object, status "200" and a set parse
 * flag.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.protocol.GetProductInfoForDetailProtocol;
import com.neusoft.carrefour.net.protocol.ProductDetailProtocol;

public class GetProductInfoForDetailLogic extends GetProductInfoForDetailProtocol {

	private static final boolean LOG = false;
	private static final String TAG = "GetProductInfoForDetailLogic";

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
			ProductDetailProtocol.ResultData oResultData = getResultData();
			if (oResultData != null && "200".equals(getResponseStatus()) && isResponseParseOk()) {
				iRet = 0;
			}
		}

		return iRet;
	}
}
