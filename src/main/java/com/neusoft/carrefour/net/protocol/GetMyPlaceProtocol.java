/*
 * Asks getLocationByMac.do where the device is in the current shop, sending the device MAC address
 * and the shop id from UserData. The cache name is keyed by that shop id. parseResponse condenses
 * the reply into a floor string and a comma-joined point string stored in a ResultData.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;
import com.neusoft.carrefour.xml.XML.Doc.Element;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * The interface to get the user location
 * 
 * 
 */
public class GetMyPlaceProtocol extends CarrefourAsyncTaskData {
	private static final String TAG = "GetMyPlaceProtocol";
	private static final boolean LOG = false;

	public class ResultData {
		private String floor = "";
		private String point = "";

		public void setFloor(String floor) {
			this.floor = floor;
		}

		public void setPoint(String point) {
			this.point = point;
		}

		public String getFloor() {
			return floor;
		}

		public String getPoint() {
			return point;
		}

	}

	private ResultData m_oResultData = null;

	/**
	 * Construction
	 */
	public GetMyPlaceProtocol() {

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
			String sUrl = AddressUtil.getHttpAddr() + "getLocationByMac.do";
			setUrl(sUrl);

			DeviceInfo.getDeviceIdSimple();
			String shopId = UserData.getShopId();

			// Set parameters
			addNameValue(new BasicNameValuePair("mac", DeviceInfo
					.getMacAddress()));
			addNameValue(new BasicNameValuePair("shopid", UserData.getShopId()));

			// Set save file
			String sCacheFile = "MY_PLACE_INTERNAL_shopid=" + shopId;
			setSavedFile(sCacheFile);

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
				String floor = "";
				// Without a locationInfo element these defaults stand: floor is empty and point is
				// "-999".
				String point = "-999";
				try {

					ArrayList<Element> contentInfo = oDoc
							.get("result.locationInfo");
					if (contentInfo != null) {
						Element locationInfo = contentInfo.get(0);
						floor = locationInfo.get("floor").get(0).getValue();
						// A null floor value becomes "-999" and is also embedded in the point
						// string.
						if (floor == null) {
							floor = "-999";
						}
						// The point format is x,y,floor,circlescope. For example, x 120, y 45,
						// floor 2 and circlescope 10 give "120,45,2,10".
						point = locationInfo.get("x").get(0).getValue() + ","
								+ locationInfo.get("y").get(0).getValue() + ","
								+ floor + ","
								+ locationInfo.get("circlescope").get(0).getValue();
					}
					m_bResponseParseOk = true;
				} catch (Exception e) {
					e.printStackTrace();
					// On failure, any partly read values are discarded. Callers therefore see a
					// full point, "-999" when there is no location element, or "" when parsing
					// failed.
					point = "";
					floor = "-999";
				}

				oResultData.setFloor(floor);
				oResultData.setPoint(point);

				// Stored in every case where a document exists, and 0 is returned.
				m_oResultData = oResultData;
				iRet = 0;
			}
		}

		return iRet;
	}

}
