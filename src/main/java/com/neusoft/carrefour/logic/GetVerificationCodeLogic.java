/*
 * Returns 0 when the base protocol builds the verification code request, or when the base parse
 * succeeds and the result data's own status field is "200"; otherwise -1.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.protocol.GetVerificationCodeProtocol;

/**
 * 发送验证码 Logic类
 */
public class GetVerificationCodeLogic extends GetVerificationCodeProtocol {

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
				if("200".equals(oResultData.getStatus())) {
					iRet = 0;
				}
			}
		}
		
		return iRet;
	}
}
