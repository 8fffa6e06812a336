/*
 * Handles the product category response and records its timestamp in MyDataUpdateInfoPreferences.
 * setContext is required before parseResponse, since the preferences are loaded with that context.
 */
package com.neusoft.carrefour.logic;

import android.content.Context;

import com.neusoft.carrefour.net.protocol.GetProductCategoryProtocol;
import com.neusoft.carrefour.preferences.MyDataUpdateInfoPreferences;

public class GetProductCategoryLogic extends GetProductCategoryProtocol {

	private static final boolean LOG = false;
	private static final String TAG = "GetProductCategoryLogic";

	protected Context m_oContext = null;

	public void setContext(Context oContext) {
		m_oContext = oContext;
	}

	@Override
	public int buildRequest() {
		int iRet = -1;

		if (super.buildRequest() == 0) {
			iRet = 0;
		}

		return iRet;
	}

	@Override
	public int parseResponse() {
		int iRet = -1;

		if (super.parseResponse() == 0) {
			GetProductCategoryProtocol.ResultData oResultData = getResultData();
			if (oResultData != null && "200".equals(getResponseStatus())) {
				String sTimestamp = oResultData.getTimestamp();
				// A null or empty timestamp counts as success with nothing stored. If loading or
				// updating the preferences throws, the method returns -1 despite a "200" status.
				if (sTimestamp != null) {
					try {
						if (sTimestamp.length() > 0) {
							MyDataUpdateInfoPreferences.load(m_oContext, 0);
							MyDataUpdateInfoPreferences.updateCategoryTimestamp(sTimestamp);
						}
						iRet = 0;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					iRet = 0;
				}
			}
		}

		return iRet;
	}
}
