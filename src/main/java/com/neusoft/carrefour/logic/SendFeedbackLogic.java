/*
 * Returns 0 when the base protocol builds the feedback request, or when the base parse succeeds
 * with a "200" status and the parse-ok flag set; otherwise -1.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.protocol.SendFeedbackProtocol;

public class SendFeedbackLogic extends SendFeedbackProtocol {
	private static final String TAG = "GetShopListLogic";
	private static final boolean LOG = false;

	@Override
	public int buildRequest() {
		int iRet = -1;

		if(super.buildRequest() == 0) {
			iRet = 0;
		}

		return iRet;
	}

	@Override
	public int parseResponse() {
		int iRet = -1;
		if(super.parseResponse() == 0) {

			if( "200".equals(getResponseStatus()) && isResponseParseOk() ) {
				iRet = 0;
			}
		}

		return iRet;

	}

}
