/*
 * Asks getLatestVersion.do whether a newer client exists, sending the current client version and
 * the fixed type "android". buildRequest adds these parameters only after the parent's
 * buildRequest returns 0, and it sets no saved-file name. parseResponse reads the flag, version
 * and url children of the first result element into a ResultData.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.AppData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;
import com.neusoft.carrefour.xml.XML.Doc.Element;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * The interface to get the latest client version.
 * 
 */
public class GetLatestVersionProtocol extends CarrefourAsyncTaskData {
	private static final String TAG = "ModifyUserInfoProtocol";
	private static final boolean LOG = false;

	/**
	 * Hold data after parsing the response.
	 * 
	 */
	public class ResultData {
		/**
		 * These empty defaults remain for any value the response does not supply.
		 */
		private String m_sHasUpdate = "";
		private String m_sUpdateVersion = "";
		private String m_sUpdateUrl = "";

		public String getHasUpdate() {
			return m_sHasUpdate;
		}

		public void setHasUpdate(String update) {
			m_sHasUpdate = update;
		}

		public String getUpdateVersion() {
			return m_sUpdateVersion;
		}

		public void setUpdateVersion(String version) {
			m_sUpdateVersion = version;
		}

		public String getUpdateUrl() {
			return m_sUpdateUrl;
		}

		public void setUpdateUrl(String url) {
			m_sUpdateUrl = url;
		}
	}

	/**
	 * Null until parseResponse gets a document.
	 */
	private ResultData m_oResultData = null;

	/**
	 * Construction
	 */
	public GetLatestVersionProtocol() {

	}

	public ResultData getResultData() {
		return m_oResultData;
	}

	@Override
	public int buildRequest() {
		int iRet = -1;

		// Call the parent's function of this function.
		if (super.buildRequest() == 0) {
			// Set url
			String sUrl = AddressUtil.getHttpAddr() + "getLatestVersion.do";
			setUrl(sUrl);

			addNameValue(new BasicNameValuePair("version", AppData
					.getClientVersion()));
			addNameValue(new BasicNameValuePair("type", "android"));

			iRet = 0;
		}

		return iRet;
	}

	@Override
	public int parseResponse() {
		int iRet = -1;

		// Call the parent's function of this function.
		if (super.parseResponse() == 0) {
			XML.Doc oDoc = getResponseDoc();
			if (oDoc != null) {
				ResultData oResultData = new ResultData();

				// Go through to resolve.
				ArrayList<Element> list = oDoc.get("result");

				try {
					// The fields are read in the order flag, version, url. A missing later element
					// keeps the values already set and leaves the rest empty, and
					// m_bResponseParseOk becomes true only if all three reads succeed.
					Element uInfo = list.get(0);
					oResultData.m_sHasUpdate = uInfo.get("flag").get(0)
							.getValue();
					oResultData.m_sUpdateVersion = uInfo.get("version").get(0)
							.getValue();
					oResultData.m_sUpdateUrl = uInfo.get("url").get(0)
							.getValue();
					m_bResponseParseOk = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Kept even when parsing threw, so callers receive the partial or default values
				// with a return of 0.
				m_oResultData = oResultData;
				iRet = 0;
			}
		}

		return iRet;
	}

}
