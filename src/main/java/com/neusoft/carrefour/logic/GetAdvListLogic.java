/*
 * Fetches the advertisement list and, on a "200" reply carrying a non-empty timestamp, saves that
 * timestamp as the advertisement timestamp in MyDataUpdateInfoPreferences.
 */
package com.neusoft.carrefour.logic;

import android.content.Context;

import com.neusoft.carrefour.net.protocol.GetAdvListProtocol;
import com.neusoft.carrefour.preferences.MyDataUpdateInfoPreferences;

/**
 * 获取广告信息请求类。
 */
public class GetAdvListLogic extends GetAdvListProtocol {
	@SuppressWarnings("unused")
	private static final boolean LOG = false;
	@SuppressWarnings("unused")
	private static final String TAG = "CancelSynchronizeShoppingListLogic";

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
			
			GetAdvListProtocol.ResultData oResultData = getResultData();
			if (null != oResultData) {
				if ("200".equals(getResponseStatus())) {
					String sTimestamp = oResultData.getTimestamp();
					// A null or empty timestamp still yields 0, just without touching the
					// preferences. An exception while saving leaves -1.
					if (null != sTimestamp) {
						try {
							 if (0 < sTimestamp.length()) {
								 // Uses the context passed to setContext, so that call must come
								 // before the response is parsed. The preferences are loaded
								 // before the timestamp is updated.
								 MyDataUpdateInfoPreferences.load(m_oContext, 0);
								 MyDataUpdateInfoPreferences.updateADVTimestamp(sTimestamp);
							 }	
							 iRet = 0;
						}  catch (Exception e) {
							e.printStackTrace();
						}
					} else {				
						iRet = 0;
					}
				}
			}
			
		} while (false);

		return iRet;
	}
}
