/*
 * Submits a new phone number together with the verification code the user entered. setPhoneNo and
 * setVeriCode must be called before buildRequest, which posts them with the device MAC address to
 * modifyPhone.do. parseResponse only checks that a response document exists and never assigns a
 * ResultData, so getResultData returns null unless setResultData was called.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML.Doc;

import org.apache.http.message.BasicNameValuePair;

public class ModifyPhoneNoProtocol extends CarrefourAsyncTaskData{
	/**
	 * ModifyPhoneNoProtocol中需要发送给服务端的变量
	 */
	private String m_sPhoneNo = null; //手机号
	private String m_sVeriCode = null;//输入的验证码

	public String getPhoneNo() {
		return m_sPhoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		m_sPhoneNo = phoneNo;
	}

	public String getVeriCode() {
		return m_sVeriCode;
	}

	public void setVeriCode(String veriCode) {
		m_sVeriCode = veriCode;
	}

	/**
	 * ModifyPhoneNoProtocol中的解析返回的XML的结构体
	 */
	private ResultData m_oResultData = null;

	public class ResultData{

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
			String sURL = sSrv + "modifyPhone.do";
			setUrl(sURL);

			// MACアドレス
			addNameValue(new BasicNameValuePair("mac", DeviceInfo.getMacAddress()));
			// 手机号
			addNameValue(new BasicNameValuePair("phone", m_sPhoneNo));
			//验证码
			addNameValue(new BasicNameValuePair("verification_code", m_sVeriCode));

			iRet = 0;
		}

		return iRet;
	}
	@Override
	public int parseResponse() {
		// Returns 0 and marks the response parsed whenever the base parse succeeds and a document
		// exists, and -1 otherwise. No field of the reply is read.
		int iRet = -1;

		if (super.parseResponse() == 0) {
			Doc oDoc = getResponseDoc();
			if (oDoc != null) {
				m_bResponseParseOk = true;
				iRet = 0;
			}
		}

		return iRet;
	}
}
