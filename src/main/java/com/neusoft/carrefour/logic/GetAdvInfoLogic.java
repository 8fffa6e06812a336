/*
 * Wraps GetAdvInfoProtocol for fetching advertisement info and keeps a context given by
 * setContext. parseResponse returns 0 only for a "200" status with result data present, and -1 for
 * a failed base parse, missing data or any other status.
 */
package com.neusoft.carrefour.logic;

import android.content.Context;

import com.neusoft.carrefour.net.protocol.GetAdvInfoProtocol;

/**
 * 获取广告信息请求类。
 */
public class GetAdvInfoLogic extends GetAdvInfoProtocol {
	@SuppressWarnings("unused")
	private static final boolean LOG = false;
	@SuppressWarnings("unused")
	private static final String TAG = "GetAdvInfoLogic";
	
	protected Context m_oContext = null;

	public void setContext(Context oContext) {
		m_oContext = oContext;
	}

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
			
			GetAdvInfoProtocol.ResultData oResultData = getResultData();
			if (null != oResultData) {
				if ("200".equals(getResponseStatus())) {
					iRet = 0;
				} else {
					iRet = -1;
				}
			}
			
		} while (false);

		return iRet;
	}
}
