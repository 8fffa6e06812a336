/*
 * Wraps GetAdvInfoListForCommonProtocol with no extra request fields or local side effects.
 * buildRequest succeeds exactly when the protocol's does, and parseResponse reports 0 only when
 * the base parse succeeds, result data exists and the status is "200".
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.protocol.GetAdvInfoListForCommonProtocol;

/**
 * 获取信息请求类。
 */
public class GetAdvInfoListForCommonLogic extends GetAdvInfoListForCommonProtocol {
	@SuppressWarnings("unused")
	private static final boolean LOG = false;
	@SuppressWarnings("unused")
	private static final String TAG = "GetAdvInfoListForCommonLogic";

	/**
	 * 构造请求。
	 * 
	 * @return
	 */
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

	/**
	 * 解析返回结果。
	 * 
	 * @return
	 */
	@Override
	public int parseResponse() {
		int iRet = -1;

		do {

			// [Call super.]
			if (0 != super.parseResponse()) {
				break;
			}

			ResultData oResultData = getResultData();
			if (null != oResultData) {

				if ("200".equals(getResponseStatus())) {
					iRet = 0;
				}
			}
			
		} while (false);

		return iRet;
	}
}
