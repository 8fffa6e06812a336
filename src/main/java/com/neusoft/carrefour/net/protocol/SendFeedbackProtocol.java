/*
 * Submits user feedback to operatFeelBack.do. The request carries the device MAC, the shop id, the
 * platform name, the client version, and the message from setFeedbackMsg, which is read when
 * buildRequest runs. parseResponse copies status and message from the first result element into
 * the inherited response fields.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.AppData;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class SendFeedbackProtocol  extends CarrefourAsyncTaskData{
	
	private String m_sFeedbackMsg = null; /* 反馈内容 */
	
	public String getFeedbackMsg() {
		return m_sFeedbackMsg;
	}
	
	public void setFeedbackMsg(String sFeedbackMsg) {
		m_sFeedbackMsg = sFeedbackMsg;
	}
	
	public int buildRequest() {
		int iRet = -1;
		if (super.buildRequest() == 0) {
			// 设置地址
			setUrl(AddressUtil.getHttpAddr() + "operatFeelBack.do");
			
			// 添加参数
			addNameValue(new BasicNameValuePair("mac", DeviceInfo.getMacAddress()));
			// Here the shop id comes from the user info record, whereas the search request uses
			// UserData.getShopId().
			addNameValue(new BasicNameValuePair("shop_id", UserData.getUserInfo().my_shop_id));
			addNameValue(new BasicNameValuePair("os", "android"));
			addNameValue(new BasicNameValuePair("version", AppData.getClientVersion()));
			addNameValue(new BasicNameValuePair("description", m_sFeedbackMsg));

			iRet = 0;
		}
		return iRet;
	}
	
	public int parseResponse() {
		int iRet = -1;
		if (super.parseResponse() == 0) {
			XML.Doc oDoc = getResponseDoc();
			
			if (oDoc == null) return iRet;
			
			ArrayList<XML.Doc.Element> oResult = oDoc.get("result");
			
			try {
				String sStatus = oResult.get(0).get("status").get(0).getValue();
				String sMessage = oResult.get(0).get("message").get(0).getValue();
				
				m_sResponseStatus = sStatus;
				m_sResponseMessage = sMessage;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The flag is set outside the try, so it is true whenever a response document exists,
			// even if status or message could not be read. Callers should check the status value
			// itself.
			m_bResponseParseOk = true;
			iRet = 0;		}
		return iRet;
	}
	
}
