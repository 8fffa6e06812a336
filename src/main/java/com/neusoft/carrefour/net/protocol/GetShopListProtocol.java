/*
 * Retrieves the store list for a city from getShopList.do and converts each shopInfo element into
 * a StoreEntity appended to the list returned by getResultData. The request always sends the
 * device MAC and the city, and adds latitude and longitude only when they are set. parseResponse
 * first records the response status and message, then walks the shops. A missing list or a missing
 * or malformed required field ends parsing with -1, while bad coordinates only zero that one
 * store's position.
 */
package com.neusoft.carrefour.net.protocol;

import android.content.Context;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.entity.StoreEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class GetShopListProtocol extends CarrefourAsyncTaskData {
	private static final boolean LOG = false;
	private static final String TAG = GetShopListProtocol.class
			.getSimpleName();

	// ----------------------------------------------------------
	// 参数
	// ----------------------------------------------------------
	protected Context m_oContext = null;

	private String m_sCityName = null;
	private String m_sLongitude = null;
	private String m_sLatitude = null;

	// ----------------------------------------------------------
	// 返回处理结果
	// ----------------------------------------------------------
	
	private ArrayList<StoreEntity> m_oResultData = new ArrayList<StoreEntity>();

	/**
	 * This returns the same list instance each time. parseResponse appends to it without clearing,
	 * so parsing several responses with one object accumulates stores.
	 */
	public ArrayList<StoreEntity> getResultData() {
		return m_oResultData;
	}

	public void setContext(Context oContext) {
		m_oContext = oContext;
	}

	public String getCityName() {
		return m_sCityName;
	}

	public void setCityName(String sCityName) {
		m_sCityName = sCityName;
	}

	public String getLatitude() {
		return m_sLatitude;
	}

	public void setLatitude(String sLatitude) {
		this.m_sLatitude = sLatitude;
	}

	public String getLongitude() {
		return m_sLongitude;
	}

	public void setLongitude(String sLongitude) {
		this.m_sLongitude = sLongitude;
	}

	// ----------------------------------------------------------
	// 数据请求
	// ----------------------------------------------------------

	@Override
	public int buildRequest() {
		int iRet = -1;
		if (super.buildRequest() == 0) {
			// 请求URL
			String addr = AddressUtil.getHttpAddr()+ "getShopList.do";
			setUrl(addr);

			addNameValue(new BasicNameValuePair(
					"mac",
					DeviceInfo.getMacAddress()));
			addNameValue(new BasicNameValuePair(
					"city", m_sCityName));
			// The coordinates are optional parameters, whereas the city pair is added even when
			// its value is null.
			if (m_sLatitude != null) {
				addNameValue(new BasicNameValuePair(
						"latitude",
						m_sLatitude));
			}
			if (m_sLongitude != null) {
				addNameValue(new BasicNameValuePair(
						"longitude",
						m_sLongitude));
			}

			// 设置缓存文件的取得
			String cacheFile = "CARREFOUR_SHOPS_mac="
					+ DeviceInfo.getMacAddress()
					+ "_city="
					+ m_sCityName;

			// The saved file is keyed by MAC and city only, so requests with different coordinates
			// for the same city share one name.
			setSavedFile(cacheFile);

			// 成功
			iRet = 0;
		}
		return iRet;
	}

	@Override
	public int parseResponse() {
		int iRet = -1;
		if (super.parseResponse() == 0) {
			XML.Doc oDoc = getResponseDoc();
			if (oDoc != null) {
				ArrayList<XML.Doc.Element> list = oDoc.get("result");
				try {
					ArrayList<XML.Doc.Element> oResult = list;

					// Status and message are copied before the shop list is checked, so they are
					// filled in even when the method later returns -1 for a missing list.
					String sStatus = oResult
							.get(0)
							.get("status")
							.get(0).getValue();
					String sMessage = oResult
							.get(0)
							.get("message")
							.get(0).getValue();
					m_sResponseStatus = sStatus;
					m_sResponseMessage = sMessage;

					try {
						ArrayList<XML.Doc.Element> contentShopInfo = oDoc
								.get("result.list.shopInfo");
						// A response without result.list.shopInfo is treated as failure: -1 is
						// returned and m_bResponseParseOk is not set here.
						if (contentShopInfo == null) {
							return iRet;
						}

						int isize = contentShopInfo.size();
						for (int i = 0; i < isize; i++) {

							XML.Doc.Element shopInfo = contentShopInfo.get(i);
							StoreEntity shopEntity = new StoreEntity();

							shopEntity.setId(shopInfo
									.get("shopId")
									.get(0).getValue());
							shopEntity.setName(shopInfo
									.get("shopName")
									.get(0).getValue());

							// Coordinates are parsed with Double.valueOf. A missing or non-numeric
							// value, e.g. longitude abc, throws, and the store is kept with
							// position 0.0/0.0 instead of being dropped.
							try {
								String longitude = shopInfo
										.get("longitude")
										.get(0).getValue();
								String latitude = shopInfo
										.get("latitude")
										.get(0).getValue();

								shopEntity.setLongitude(Double
										.valueOf(longitude));
								shopEntity
										.setLatitude(Double.valueOf(latitude));
							} catch (Exception e) {
								e.printStackTrace();
								shopEntity.setLongitude(0.0);
								shopEntity.setLatitude(0.0);
							}

							shopEntity
									.setTel(shopInfo
											.get("telephone")
											.get(0).getValue());
							shopEntity
									.setPlace(shopInfo
											.get("address")
											.get(0).getValue());
							// haveShopMap is optional, as in getCityAndShopList.do; the store
							// detail offers the in-store map only when it is 1.
							if (shopInfo.get("haveShopMap") != null && shopInfo.get("haveShopMap").get(0) != null) {
								// Integer.valueOf throws on non-numeric text, and that aborts the
								// whole list through the catch below.
								shopEntity.setHaveShopMap(Integer.valueOf(shopInfo
										.get("haveShopMap").get(0).getValue()));
							}

							m_oResultData.add(shopEntity);
						}

						// Set only after every shop has been converted.
						m_bResponseParseOk = true;

						iRet = 0;
					} catch (Exception e) {
						// A failure on any required field returns -1 but keeps the stores already
						// appended to the result list.
						e.printStackTrace();
						return iRet;
					}

				} catch (Exception e) {
					// Reached when result or its status or message child is missing, with iRet
					// still at -1.
					e.printStackTrace();
				}
			}
		}
		return iRet;
	}
}
