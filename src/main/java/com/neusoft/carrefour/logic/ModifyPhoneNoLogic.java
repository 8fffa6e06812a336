/*
 * Returns 0 when the base protocol builds the phone number change request, or when the base parse
 * succeeds with result data and a "200" status; otherwise -1.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.protocol.ModifyPhoneNoProtocol;

/**
 * 修改手机号 Logic类
 */
public class ModifyPhoneNoLogic extends ModifyPhoneNoProtocol {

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
