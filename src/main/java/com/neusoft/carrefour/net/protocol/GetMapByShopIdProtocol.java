/*
 * Fetches a shop's map list from getMapByShopId.do by shop id. Each mapinfo element becomes a map
 * of its string fields plus a derived local image path. setShopId should be called before
 * buildRequest, or the shopid parameter is null and the cache name ends in "null". parseResponse
 * also keeps the shop name and the mapList timestamp in a ResultData.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourNetUtils;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;
import com.neusoft.carrefour.xml.XML.Doc.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Interface to get the map according to the shop id.
 * 
 */
public class GetMapByShopIdProtocol extends CarrefourAsyncTaskData {
	private static final String TAG = "GetMapByShopIdProtocol";
	private static final boolean LOG = false;

	/**
	 * Hold data after parsing the response.
	 * 
	 */
	public class ResultData {
		private String m_sShopName = "";
		private String m_sTimestamp = "";
		/**
		 * Each entry holds the keys id, path, floor, shopid, name, x, y, angle, isdefault and
		 * localPath, with values kept as the strings received.
		 */
		private List<Map<String, String>> m_oMapData = new ArrayList<Map<String, String>>();

		public String getShopName() {
			return m_sShopName;
		}

		public String getTimestamp() {
			return m_sTimestamp;
		}

		public List<Map<String, String>> getMapData() {
			return m_oMapData;
		}

	}

	private String m_sShopId = null;
	private ResultData m_oResultData = null;

	/**
	 * Construction
	 */
	public GetMapByShopIdProtocol() {

	}

	public ResultData getResultData() {
		return m_oResultData;
	}

	/**
	 * Set the shop id
	 * 
	 * @param sShopId
	 *            The shop id
	 */
	public void setShopId(String sShopId) {
		m_sShopId = sShopId;
		return;
	}

	@Override
	public int buildRequest() {
		int iRet = -1;

		// Call the parent's function of this function.
		if (super.buildRequest() == 0) {
			// Set url
			String sUrl = AddressUtil.getHttpAddr() + "getMapByShopId.do";
			setUrl(sUrl);

			// Set parameters
			addNameValue(new BasicNameValuePair("shopid", m_sShopId));

			// Set save file
			String sCacheFile = "MAP_INTERNAL_shopid=" + m_sShopId;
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
				try {

					// Neither the shop name nor the timestamp is null-checked, so if either
					// element is missing an exception ends parsing before any map entry is read.
					oResultData.m_sShopName = oDoc.get("result.shopname").get(0).getValue();
					
					oResultData.m_sTimestamp = oDoc.get("result.mapList").get(0).getAttribute("timestamp");

					ArrayList<Element> contentInfo = oDoc
							.get("result.mapList.mapinfo");
					// A missing mapinfo list leaves an empty map list while the parse still counts
					// as successful.
					if (contentInfo != null) {
						for (int i = 0; i < contentInfo.size(); i++) {
							Element infoElement = contentInfo.get(i);
							// Each entry is added straight to m_oMapData, so if a later element
							// lacks a field, the entries added earlier stay in the result.
							Map<String, String> data = new HashMap<String, String>();
							data.put("id", infoElement.get("id").get(0)
									.getValue());
							data.put("path", infoElement.get("path").get(0)
									.getValue());
							data.put("floor", infoElement.get("floor").get(0)
									.getValue());
							data.put("shopid", infoElement.get("shopid").get(0)
									.getValue());
							data.put("name", infoElement.get("name").get(0)
									.getValue());
							data.put("x", infoElement.get("x").get(0)
									.getValue());
							data.put("y", infoElement.get("y").get(0)
									.getValue());
							data.put("angle", infoElement.get("angle").get(0)
									.getValue());
							data.put("isdefault", infoElement.get("isdefault")
									.get(0).getValue());

							// The path value is passed through CarrefourNetUtils.getImageName and
							// appended after a slash to the ADV image directory.
							String localPath = AddressUtil.getADVImagePath()
									+ "/"
									+ CarrefourNetUtils
											.getImageName(infoElement
													.get("path").get(0)
													.getValue());

							data.put("localPath", localPath);

							oResultData.m_oMapData.add(data);
						}
					}

					m_bResponseParseOk = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Stored even after an exception, and 0 is returned, so callers should check
				// m_bResponseParseOk to tell a full parse apart.
				m_oResultData = oResultData;
				iRet = 0;
			}
		}

		return iRet;
	}

}
