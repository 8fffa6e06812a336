/*
 * Forwards request building to GetAdvInfoListForDetailProtocol and treats a reply as successful
 * only when the base parse returns 0, result data is present and the status is "200". Nothing is
 * stored locally.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.protocol.GetAdvInfoListForDetailProtocol;
import com.neusoft.carrefour.net.protocol.ProductDetailProtocol;

/**
 * 获取信息详情时调用此请求。
 */
public class GetAdvInfoListForDetailLogic extends GetAdvInfoListForDetailProtocol {
	@SuppressWarnings("unused")
	private static final boolean LOG = false;
	@SuppressWarnings("unused")
	private static final String TAG = "CancelSynchronizeShoppingListLogic";

	@Override
	public int buildRequest() {
		int iRet = -1;

		do {

			// [Call super.]
			// 调用父类的构造请求
			if (0 != super.buildRequest()) {
				break;
			}

			iRet = 0;

		} while (false);

		return iRet;
	}

	@Override
	public int parseResponse() {
		int iRet = -1;

		do {

			// [Call super.]
			if (0 != super.parseResponse()) {
				break;
			}

			// getResultData here yields ProductDetailProtocol's ResultData type, so detail replies
			// are read through that structure.
			ProductDetailProtocol.ResultData oResultData = getResultData();
			if (null != oResultData) {
				if ("200".equals(getResponseStatus())) {
					iRet = 0;
				}
			}
			
		} while (false);
		
		return iRet;
	}
}
