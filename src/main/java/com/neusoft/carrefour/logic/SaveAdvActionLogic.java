/*
 * Returns 0 when the base protocol builds the ad action request, or when the base parse succeeds
 * with result data present and the response status is "200"; any other outcome gives -1.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.protocol.saveAdvActionProtocol;

/**
 * 发送用户对广告的打开和点击信息 Logic类
 */
public class SaveAdvActionLogic extends saveAdvActionProtocol{
	private static final String TAG = "SaveAdvActionLogic";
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
