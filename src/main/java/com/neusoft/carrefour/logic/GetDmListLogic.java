/*
 * Handles the DM list response and records its timestamp in MyDataUpdateInfoPreferences, so
 * setContext is needed before parseResponse. Request building is passed through from the parent.
 */
package com.neusoft.carrefour.logic;

import android.content.Context;

import com.neusoft.carrefour.net.protocol.GetDmListProtocol;
import com.neusoft.carrefour.preferences.MyDataUpdateInfoPreferences;

public class GetDmListLogic extends GetDmListProtocol {

	private static final boolean LOG = false;
	private static final String TAG = "GetDmListLogic";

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
			GetDmListProtocol.ResultData oResultData = getResultData();
			if (oResultData != null && "200".equals(getResponseStatus())) {
				String sTimestamp = oResultData.getTimestamp();
				// A null or empty timestamp skips storage but still counts as success, so the
				// saved DM timestamp keeps its earlier value.
				if (sTimestamp != null && sTimestamp.length() > 0) {
					MyDataUpdateInfoPreferences.load(m_oContext, 0);
					MyDataUpdateInfoPreferences.updateDMTimestamp(sTimestamp);
				}
				iRet = 0;
			}
		}

		return iRet;
	}
}
