/*
 * Requests a verification code for a phone number. setPhoneNo must be called before buildRequest,
 * which posts the device MAC address and the phone number to getVerificationCode.do. parseResponse
 * copies the status and message text of the first result element into a new ResultData, available
 * from getResultData.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;
import com.neusoft.carrefour.xml.XML.Doc;
import com.neusoft.carrefour.xml.XML.Doc.Element;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class GetVerificationCodeProtocol extends CarrefourAsyncTaskData{
	/**
	 * GetVerificationCodeProtocol中需要发送给服务端的变量
	 */
	private String m_sPhoneNo = null; //手机号

	public String getPhoneNo() {
		return m_sPhoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		m_sPhoneNo = phoneNo;
	}

	/**
	 * GetVerificationCodeProtocol中的解析返回的XML的结构体
	 */
	private ResultData m_oResultData = null;

	public class ResultData{
		private String m_sStatus = "";
		private String m_sMessage = "";
		public String getStatus() {
			return m_sStatus;
		}
		public void setStatus(String status) {
			m_sStatus = status;
		}
		public String getMessage() {
			return m_sMessage;
		}
		public void setMessage(String message) {
			m_sMessage = message;
		}
	}

	public ResultData getResultData() {
		return m_oResultData;
	}

	public void setResultData(ResultData resultData) {
		m_oResultData = resultData;
	}

	/**
	 * AsyncTask リクエストヘッダ部作成
	 * @see {@link #addNameValue(NameValuePair)}
	 */
	@Override
	public int buildRequest() {
		int iRet = -1;

		if (super.buildRequest() == 0) {
			String sSrv = AddressUtil.getHttpAddr();
			String sURL = sSrv + "getVerificationCode.do";
			setUrl(sURL);

			// MACアドレス
			addNameValue(new BasicNameValuePair("mac", DeviceInfo.getMacAddress()));
			// 手机号
			addNameValue(new BasicNameValuePair("phone", m_sPhoneNo));

			iRet = 0;
		}

		return iRet;
	}
	@Override
	public int parseResponse() {
		// Returns 0 whenever the base parse succeeds and a document exists, and -1 otherwise.
		int iRet = -1;

		if (super.parseResponse() == 0) {
			Doc oDoc = getResponseDoc();
			if (oDoc != null) {
				ResultData oResultData = new ResultData();
				ArrayList<XML.Doc.Element> oResult = oDoc.get("result");
				// Both values are read before either setter runs. So if result, status or message
				// is missing, both fields keep their empty-string defaults, yet the response is
				// still marked parsed and the result stored.
				try{
					String sStatus = oResult.get(0).get("status").get(0).getValue();
					String sMessage = oResult.get(0).get("message").get(0).getValue();
					
					oResultData.setStatus(sStatus);
					oResultData.setMessage(sMessage);
				} catch (Exception e) {
					e.printStackTrace();
				}
				m_bResponseParseOk = true;
				setResultData(oResultData);
				iRet = 0;
			}
		}

		return iRet;
	}
}
