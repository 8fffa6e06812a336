/*
 * Requests the base product categories and keeps a context given by setContext. buildRequest
 * passes straight through to the protocol, and nothing is stored locally after parsing.
 */
package com.neusoft.carrefour.logic;

import android.content.Context;

import com.neusoft.carrefour.net.protocol.GetBaseProductCategoryProtocol;

/**
 * 获取基本商品分类请求类。
 */
public class GetBaseProductCategoryLogic extends GetBaseProductCategoryProtocol {
	@SuppressWarnings("unused")
	private static final boolean LOG = false;
	@SuppressWarnings("unused")
	private static final String TAG = "GetBaseProductCategoryLogic";
	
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

			ResultData oResultData = getResultData();
			// Missing result data or a non-200 status both leave -1. Only a successful base parse
			// plus a "200" reply returns 0.
			if (null != oResultData) {
				if ("200".equals(getResponseStatus())) {
					
					iRet = 0;

				}
			}
			
		} while (false);

		return iRet;
	}

}
