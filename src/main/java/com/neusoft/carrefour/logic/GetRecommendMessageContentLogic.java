/*
 * Wraps the recommend-message-content protocol. buildRequest maps the parent's result to 0 or -1,
 * and parseResponse returns 0 only when the parent parsed, a result object exists and the status
 * is "200".
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.protocol.GetRecommendMessageContentProtocol;

public class GetRecommendMessageContentLogic extends GetRecommendMessageContentProtocol {

	private static final boolean LOG = false;
	private static final String TAG = "GetRecommendMessageContentLogic";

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
			GetRecommendMessageContentProtocol.ResultData oResultData = getResultData();
			if (oResultData != null && "200".equals(getResponseStatus())) {
				iRet = 0;
			}
		}

		return iRet;
	}
}
