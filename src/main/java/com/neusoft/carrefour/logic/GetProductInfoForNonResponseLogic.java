/*
 * Extends the product-info-for-detail protocol with the same checks as the detail logic.
 * parseResponse returns 0 only when the parent parsed, a result object exists, the status is "200"
 * and the parse flag is set.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.protocol.GetProductInfoForDetailProtocol;
import com.neusoft.carrefour.net.protocol.ProductDetailProtocol;

public class GetProductInfoForNonResponseLogic extends GetProductInfoForDetailProtocol {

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
