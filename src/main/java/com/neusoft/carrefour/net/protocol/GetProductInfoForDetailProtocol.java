/*
 * Requests product details from getProductInfo.do for the current shop and a product id, sending
 * the device MAC address as well. Parsing of the reply is left to ProductDetailProtocol.
 * setProductId and setProductType must come before buildRequest.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.util.AddressUtil;

import org.apache.http.message.BasicNameValuePair;

public class GetProductInfoForDetailProtocol extends ProductDetailProtocol {
	private static final boolean 	LOG = false;
	private static final String		TAG = GetProductInfoForDetailProtocol.class.getSimpleName();

	public void setProductId(String sProductId) {
		m_sProductId = sProductId;
	}

	public void setProductType(int sProductType) {
		m_sProductType = sProductType;
	}

	protected String m_sProductId = null;
	/**
	 * Defaults to -1 when setProductType is not called. It is used only in the cache key and is
	 * never sent to the server.
	 */
	protected int m_sProductType = -1;

	/**
	 * 创建请求
	 */
	@Override
	public int buildRequest() {
		
		int iRet = -1;

		do {
			if (super.buildRequest() != 0) {
				break;
			}
			
			String sUrl = AddressUtil.getHttpAddr();
			sUrl = sUrl + "getProductInfo.do";
			this.setUrl(sUrl);
			
			this.addNameValue(new BasicNameValuePair("shop_id", UserData.getShopId()));
			this.addNameValue(new BasicNameValuePair("product_id", m_sProductId));
			this.addNameValue(new BasicNameValuePair("mac", DeviceInfo.getMacAddress()));
			
			// Example: shop "12", product "345" and type 2 give
			// "DETAIL_shop_id=12_product_id=345_type=2".
			String sCacheFileName = "DETAIL"
					+ "_shop_id=" + UserData.getShopId();
			sCacheFileName = sCacheFileName + "_product_id=" + m_sProductId
			+"_type="+m_sProductType;
			// 记录缓存key
			setSavedFile(sCacheFileName);
			
			iRet = 0;
		} while (false);

		
		return iRet;
	}

	/**
	 * 结析应答
	 */
	@Override
	public int parseResponse() {

		int iRet = -1;

		do {
			if (super.parseResponse() != 0) {
				break;
			}

			iRet = 0;
		} while (false);

		return iRet;
	}
}
