/*
 * Copies the stored ad, DM, category and map timestamps into the base protocol's fields before the
 * request is built, so setContext must be called first. parseResponse returns 0 when the base
 * parse succeeds, result data exists and the status is "200".
 */
package com.neusoft.carrefour.logic;

import android.content.Context;

import com.neusoft.carrefour.net.protocol.GetStatusUpdateProtocol;
import com.neusoft.carrefour.preferences.MyDataUpdateInfoPreferences;

public class GetStatusUpdateLogic extends GetStatusUpdateProtocol {
	private static final String TAG = "CancelSynchronizeShoppingListLogic";
	private static final boolean LOG = false;
	protected Context m_oContext = null;

	public void setContext(Context oContext) {
		m_oContext = oContext;
	}

	@Override
	public int buildRequest() {
		int iRet = -1;

		// Preferences must be loaded before the getters below are read; m_oContext stays null
		// unless setContext was called.
		MyDataUpdateInfoPreferences.load(m_oContext, 0);
		m_sAdvTime = MyDataUpdateInfoPreferences.getADVTimestamp();
		m_sDmTime = MyDataUpdateInfoPreferences.getDMTimestamp();
		m_sCategoryTime = MyDataUpdateInfoPreferences.getCategoryTimestamp();
		m_sMapTime = MyDataUpdateInfoPreferences.getMapTimestamp();

		if (super.buildRequest() == 0) {
			iRet = 0;
		}

		return iRet;
	}

	@Override
	public int parseResponse() {
		int iRet = -1;
		if (super.parseResponse() == 0) {
			ResultData oResultData = getResultData();
			if (oResultData != null) {
				if ("200".equals(getResponseStatus())) {
					iRet = 0;
				}
			}
		}
		return iRet;

	}
}
