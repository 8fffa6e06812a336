package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;
import com.neusoft.carrefour.xml.XML.Doc.Element;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * The interface to get navigation information
 * 
 */
public class GetNavigationInfoForIOSProtocol extends CarrefourAsyncTaskData {
	private static final String TAG = "GetNavigationInfoForIOSProtocol";
	private static final boolean LOG = false;

	/** Indicate place is not reachable. */
	public final static String PLACE_UNREACH = "0";
	
	/** Indicate place is reachable. */
	public final static String PLACE_REACH = "1";
	
	/**
	 * The meaning of PLACE_FLOOR is not given here.
	 */
	public final static String PLACE_FLOOR = "2";

	/**
	 * Hold data after parsing the response.
	 * 
	 */
	public class ResultData {
		private String m_sCurrentPlace = "";
		private String m_sTargetPlace = "";
		private String m_sPositionLine = "";
		private String m_sCode = "";
		private String m_sCirclescope = "";
		private String alertMsg = "";

		public String getCurrentPlace() {
			return m_sCurrentPlace;
		}

		public String getTargetPlace() {
			return m_sTargetPlace;
		}

		public String getPositionLine() {
			return m_sPositionLine;
		}

		public String getCode() {
			return m_sCode;
		}

		public String getCirclescope() {
			return m_sCirclescope;
		}
		
		public String getAlertMsg() {
			return alertMsg;
		}
	}

	protected String m_sAreaid = null;
	protected String m_sMapid = null;
	private String m_sCategoryId = null;
	protected boolean m_bOutsideMode = false;
	private ResultData m_oResultData = null;

	/**
	 * Construction
	 */
	public GetNavigationInfoForIOSProtocol() {

	}

	/**
	 * Set the area id
	 * @param sAreaid the area id
	 */
	public void setAreaid(String sAreaid) {
		// Null becomes "" so that the areaid parameter is always sent with a string value.
		if (sAreaid != null) {
			m_sAreaid = sAreaid;
		} else {
			m_sAreaid = "";
		}
		return;
	}

	/**
	 * Set the map id
	 * @param sMapid the map id
	 */
	public void setMapid(String sMapid) {
		m_sMapid = sMapid;
		return;
	}

	/**
	 * Set the category id
	 * @param sCategoryId the category id
	 */
	public void setCategoryId(String sCategoryId) {
		// Null becomes "" so that the categoryid parameter is always sent with a string value.
		if (sCategoryId != null) {
			m_sCategoryId = sCategoryId;
		} else {
			m_sCategoryId = "";
		}

		return;
	}
	
	public String getCategoryId() {
		return m_sCategoryId;
	}

	/**
	 * Set the mode
	 * 
	 * @param bOutsideMode
	 *            true -- outdoor; false -- indoor
	 */
	public void setOutsideMode(boolean bOutsideMode) {
		m_bOutsideMode = bOutsideMode;
		return;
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
			String sUrl = AddressUtil.getHttpAddr()
					+ "getNavigationInfoForIOS.do";
			setUrl(sUrl);

			// Set parameters
			addNameValue(new BasicNameValuePair("mac", DeviceInfo
					.getMacAddress()));
			addNameValue(new BasicNameValuePair("areaid", m_sAreaid));
			addNameValue(new BasicNameValuePair("categoryid", m_sCategoryId));
			// mapid is sent only when it is non-empty. areaid and categoryid are always sent, but
			// a null areaid stays null if setAreaid was never called.
			if (m_sMapid != null && m_sMapid.length() > 0) {
				addNameValue(new BasicNameValuePair("mapid", m_sMapid));
			}
			// The mode is encoded as "1" for outdoor and "0" for indoor.
			addNameValue(new BasicNameValuePair("isoutside",
					m_bOutsideMode ? "1" : "0"));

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
				try {

					ArrayList<Element> contentInfo = oDoc
							.get("result.getNavigationInfo");
					if (contentInfo != null) {
						// Only the first getNavigationInfo element is used. Every child tag is
						// required, so any missing one throws and leaves later fields at "".
						Element locationInfo = contentInfo.get(0);
						oResultData.m_sCurrentPlace = locationInfo
								.get("currentPosition").get(0).getValue();

						oResultData.m_sTargetPlace = locationInfo
								.get("targetPosition").get(0).getValue();

						oResultData.m_sPositionLine = locationInfo
								.get("positionList").get(0).getValue();

						oResultData.m_sCode = locationInfo.get("code").get(0)
								.getValue();

						oResultData.m_sCirclescope = locationInfo
								.get("circlescope").get(0).getValue();

						// Append the radius to the current position.
						oResultData.m_sCurrentPlace = oResultData.m_sCurrentPlace
								+ "," + oResultData.m_sCirclescope;
						// The alert message is read last, so a missing alertMsg still leaves the
						// current place with the radius already appended.
						oResultData.alertMsg = locationInfo.get("alertMsg").get(0).getValue();
					}

					m_bResponseParseOk = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

				m_oResultData = oResultData;
				iRet = 0;
			}
		}

		return iRet;
	}

}
