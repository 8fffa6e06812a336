/*
 * Sends a deleteSynchronizeFeedBack.do request carrying the device MAC address, a shopping list id
 * and a flag string chosen by the caller. The code reads no data from the response: ResultData is
 * empty, and parseResponse only confirms that a document exists.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import org.apache.http.message.BasicNameValuePair;

public class DeleteSynchronizeFeedBackProtocol extends CarrefourAsyncTaskData {
	private static final String TAG = "DeleteSynchronizeFeedBackProtocol";
	private static final boolean LOG = false;
	private String m_sShoppingListId = null;
	private ResultData m_oResultData = null;
	/**
	 * Sent unchanged as the "flag" parameter, so setFlag has to be called before buildRequest for
	 * the parameter to carry a value.
	 */
	private String m_sFlag = null; 
	
	public class ResultData {

		
	}
	
	public String getShoppingListId() {
		return m_sShoppingListId;
	}
	
	public void setShoppingListId(String sShoppingListId) {
		m_sShoppingListId = sShoppingListId;
	}
	
	public ResultData getResultData() {
		return m_oResultData;
	}
	
	public void setResultData(ResultData oResultData) {
		m_oResultData = oResultData;
	}
	
	public String getFlag() {
		return m_sFlag;
	}
	
	public void setFlag(String flag) {
		this.m_sFlag = flag;
	}
	
	@Override
	public int buildRequest() {
		// 调用父类方法
		if (0 != super.buildRequest()) {
			return -1;
		}
		// 构造请求的url
		StringBuilder oStrURLBuilder = new StringBuilder();
		oStrURLBuilder.append(AddressUtil.getHttpAddr());
		// 服务器接口：删除同步购物单接口
		oStrURLBuilder.append("deleteSynchronizeFeedBack.do");

		// 设置URL
		setUrl(oStrURLBuilder.toString());

		// 添加参数
		addNameValue(new BasicNameValuePair("mac", DeviceInfo.getMacAddress()));
		addNameValue(new BasicNameValuePair("id", m_sShoppingListId));
		addNameValue(new BasicNameValuePair("flag", m_sFlag));

		return 0;
	}
	
	@Override
	public int parseResponse() {
		// 调用父类方法
		if (0 != super.parseResponse()) {
			return -1;
		}
		// 获取装载解析结果的XML对象
		XML.Doc oDoc = getResponseDoc();
		if (oDoc == null) {
			return -1;
		}
		ResultData oResultData = new ResultData();
		// The result element is looked up but not used; once a document exists, the parse is
		// marked successful and an empty ResultData is stored.
		oDoc.get("result");
		try {
			m_bResponseParseOk =  true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		m_oResultData = oResultData;
		return 0;
	}
}
