/*
 * Requests paged recommendation info for one shop area from getShopAreaReInfos.do, extending
 * ProductCommonProtocol. It adds the area, paging, type and device parameters, names the saved
 * file, and leaves all response handling to the base parse.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.util.AddressUtil;

import org.apache.http.message.BasicNameValuePair;

public class GetShopAreaReInfosProtocol extends ProductCommonProtocol {

	private static final boolean LOG = false;
	private static final String TAG = GetShopAreaReInfosProtocol.class
			.getSimpleName();

	// ----------------------------------------------------------
	// 参数
	// ----------------------------------------------------------
	protected String m_sAreaId = null;
	/**
	 * Both page fields default to -1, and that value is sent as is if its setter is never called.
	 */
	protected int m_iCurrPage = -1;
	protected int m_iPageCount = -1;
	protected String m_sType = null;

	public void setAreaId(String sAreaId) {
		m_sAreaId = sAreaId;
	}

	public void setCurrPage(int iCurrPage) {
		m_iCurrPage = iCurrPage;
	}

	public void setPageCount(int iPageCount) {
		m_iPageCount = iPageCount;
	}

	public void setType(String sType) {
		m_sType = sType;
	}

	// ----------------------------------------------------------
	// 数据请求
	// ----------------------------------------------------------

	@Override
	public int buildRequest() {
		int iRet = -1;
		if (super.buildRequest() == 0) {
			// 请求URL
			String addr = AddressUtil.getHttpAddr()
					+ "getShopAreaReInfos.do";
			setUrl(addr);

			// The shop comes from the global UserData rather than a setter, so it reflects
			// whatever UserData holds when the request is built.
			addNameValue(new BasicNameValuePair(
					"shop_id", UserData.getShopId()));

			addNameValue(new BasicNameValuePair(
					"areaId", m_sAreaId));
			addNameValue(new BasicNameValuePair(
					"curr_page",
					String.valueOf(m_iCurrPage)));
			addNameValue(new BasicNameValuePair(
					"page_size", String
							.valueOf(m_iPageCount)));
			addNameValue(new BasicNameValuePair(
					"mac_adr",
					DeviceInfo.getMacAddress()));
			addNameValue(new BasicNameValuePair(
					"type", m_sType));

			// 设置缓存文件的取得
			String cacheFile = "RECOMMEND_shop_id="
					+ UserData.getShopId();

			// The saved-file name omits page size and type, e.g. shop 5, area A3, page 2 gives
			// RECOMMEND_shop_id=5_areaId=A3_2.
			cacheFile += "_areaId="
					+ m_sAreaId
					+ "_" + m_iCurrPage;

			setSavedFile(cacheFile);

			// 成功
			iRet = 0;
		}
		return iRet;
	}

	@Override
	public int parseResponse() {
		int iRet = -1;
		// Any nonzero base result becomes -1, and otherwise 0 is returned. No fields are extracted
		// here beyond what the base parse does.
		if (super.parseResponse() != 0) {
			return iRet;
		}

		return 0;
	}

}
