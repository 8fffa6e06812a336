/*
 * Passes DM category requests through to the protocol parent. parseResponse reports success only
 * when the parent parsed, a result object exists and the status is "200".
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.protocol.GetDmCategoryProtocol;

public class GetDmCategoryLogic extends GetDmCategoryProtocol {

	private static final boolean LOG = false;
	private static final String TAG = "GetDmCategoryLogic";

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
			GetDmCategoryProtocol.ResultData oResultData = getResultData();
			if (oResultData != null && "200".equals(getResponseStatus())) {
				iRet = 0;
			}
		}

		return iRet;
	}
}
