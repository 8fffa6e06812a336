/*
 * Requests an advertisement's detailed content. parseResponse returns 0 only when the base parse
 * succeeds, the status is "200" and isResponseParseOk confirms a good parse; otherwise it returns
 * -1.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.protocol.GetAdvMessageContentProtocol;

/**
 * 获取广告详细内容请求类。
 */
public class GetAdvMessageContentLogic extends GetAdvMessageContentProtocol {
	@SuppressWarnings("unused")
	private static final boolean LOG = false;
	@SuppressWarnings("unused")
	private static final String TAG = "GetAdvMessageContentLogic";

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

			if ("200".equals(getResponseStatus())
					&& isResponseParseOk()) {
				iRet = 0;
			}
			
		} while (false);

		return iRet;
	}

}
