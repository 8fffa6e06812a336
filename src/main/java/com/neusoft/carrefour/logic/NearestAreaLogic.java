/*
 * Returns 0 when the base protocol builds the nearest area request, or when the base parse
 * succeeds with result data present and the response status is "200"; otherwise -1.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.protocol.NearestAreaProtocol;

public class NearestAreaLogic extends NearestAreaProtocol {
	private static final String TAG = "ShoppingListIsInShopLogic";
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
