/*
 * Reads server configuration values from the response and stores them in
 * MyServerConfigPreferences. setContext must be called before parseResponse, because the
 * preferences are loaded with that context.
 */
package com.neusoft.carrefour.logic;

import android.content.Context;

import com.neusoft.carrefour.net.protocol.GetConfigProtocol;
import com.neusoft.carrefour.preferences.MyServerConfigPreferences;

public class GetConfigLogic extends GetConfigProtocol {

	private static final boolean LOG = false;
	private static final String TAG = "GetConfigProtocol";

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
			GetConfigProtocol.ResultData oResultData = getResultData();
			if (oResultData != null && "200".equals(getResponseStatus())) {
				// A value of 0 counts as absent and leaves the stored setting unchanged. For
				// example, an upload max of 0 keeps the previous limit.
				int sTimestamp = oResultData.getTiming();
				int iUploadMaxCount = oResultData.getUploadMaxCount();
				int iDBMaxCount = oResultData.getDatabaseMaxCount();
				try {
					// The preferences are loaded before any setter runs. An exception anywhere in
					// this block skips the success code, so the method returns -1.
					MyServerConfigPreferences.load(m_oContext, 0);
					if (sTimestamp != 0) {
						MyServerConfigPreferences.setLogTimeInterval(sTimestamp);
					}
					if (iUploadMaxCount != 0) {
						MyServerConfigPreferences.setUploadMax(iUploadMaxCount);
					}
					if (iDBMaxCount != 0) {
						MyServerConfigPreferences.setDatabaseMax(iDBMaxCount);
					}
					iRet = 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return iRet;
	}
}
