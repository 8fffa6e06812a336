/*
 * Builds the request through the base protocol and returns 0 when that succeeds; the response is
 * still parsed by the base class, but parseResponse always returns -1.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.protocol.GetSinaUrlProtocol;

public class GetSinaUrlLogic extends GetSinaUrlProtocol {
	private static final String TAG = "GetSinaUrlLogic";
	private static final boolean LOG = false;

	@Override
	public int buildRequest() {
		int iRet = -1;
		if(super.buildRequest() == 0){
			iRet = 0;
		}
		return iRet;
	}

	@Override
	public int parseResponse() {
		int iRet = -1;
		
		// 响应不做处理，结果始终为 -1
		super.parseResponse();
		return iRet;
	}
}
