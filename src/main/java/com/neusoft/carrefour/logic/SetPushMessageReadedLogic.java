/*
 * Returns 0 when the base protocol builds the request marking a push message read, or when the
 * base parse succeeds with result data present and a "200" status; otherwise -1.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.protocol.SetPushMessageReadedProtocol;

/**
 * 用户已读信息接口
 * 
 */

public class SetPushMessageReadedLogic extends SetPushMessageReadedProtocol {
	private static final String TAG = "SetPushMessageReadedLogic";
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
			ResultData oResultData = getResultData();
			if(oResultData != null) {
				if("200".equals(getResponseStatus())) {
					iRet = 0;
				}
			}
		}
		
		return iRet;
	}

}
