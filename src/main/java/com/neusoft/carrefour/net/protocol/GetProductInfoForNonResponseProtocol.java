/*
 * Sends the same getProductInfo.do request as GetProductInfoForDetailProtocol, with the shop id,
 * product id and MAC address. It goes through NonResponseProtocol, so the reply is not turned into
 * data here.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.util.AddressUtil;

import org.apache.http.message.BasicNameValuePair;

/**
 * 获取商品信息协议（不处理应答内容）
 */
public class GetProductInfoForNonResponseProtocol extends NonResponseProtocol {
	private static final boolean 	LOG = false;
	private static final String		TAG = GetProductInfoForNonResponseProtocol.class.getSimpleName();

	public void setProductId(String sProductId) {
		m_sProductId = sProductId;
	}

	public void setProductType(String sProductType) {
		m_sProductType = sProductType;
	}

	protected String m_sProductId = null;
	/**
	 * The type is a String here, so an unset type is written into the cache key as "_type=null".
	 */
	protected String m_sProductType = null;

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
			
			// The key has the same format as in GetProductInfoForDetailProtocol, so type "2" here
			// yields the same key as the int 2 there, for example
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
