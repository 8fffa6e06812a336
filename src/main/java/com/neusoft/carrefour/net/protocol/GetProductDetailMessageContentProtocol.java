/*
 * Fetches one message content by id from getMessageContentByMessageContentId.do. It only sets the
 * URL and the "messageContentId" parameter. Parsing is left entirely to ProductDetailProtocol, and
 * no cache key is set here.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.util.AddressUtil;

import org.apache.http.message.BasicNameValuePair;

public class GetProductDetailMessageContentProtocol extends ProductDetailProtocol {
	private static final boolean 	LOG = false;
	private static final String		TAG = "GetAdvMessageContentProtocol";

	public String getAdvId() {
		return m_sAdvId;
	}

	public void setAdvId(String sAdvId) {
		m_sAdvId = sAdvId;
	}

	private String m_sAdvId = null;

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

			String sUrl = AddressUtil.getHttpAddr() + 
					"getMessageContentByMessageContentId.do";
			this.setUrl(sUrl);

			// m_sAdvId comes from setAdvId and is null if that was not called first.
			this.addNameValue(new BasicNameValuePair("messageContentId", m_sAdvId));
			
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
