/*
 * Deletes one shopping list instance on the server through deleteShoppingListInstance.do, sending
 * the device MAC address and the list id set by setShoppingListId. parseResponse reads back the id
 * the server reports and exposes it through the ResultData that getResultData returns.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class DeleteShoppingListInstanceProtocol extends CarrefourAsyncTaskData {
	private static final String TAG = "DeleteShoppingListInstanceProtocol";
	private static final boolean LOG = false;
	private String m_sShoppingListId = null;
	private ResultData m_oResultData = null;
	
	/**
	 * Has no setter, so the enclosing parser writes its field directly; the id defaults to an
	 * empty string.
	 */
	public class ResultData {
		private String m_sShoppingListId = "";

		public String getShoppingListId() {
			return m_sShoppingListId;
		}
		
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
	
	@Override
	public int buildRequest() {
		// 调用父类方法
		if (0 != super.buildRequest()) {
			return -1;
		}
		// 构造请求的url
		StringBuilder oStrURLBuilder = new StringBuilder();
		oStrURLBuilder.append(AddressUtil.getHttpAddr());
		// 服务器接口：删除购物单接口
		oStrURLBuilder.append("deleteShoppingListInstance.do");

		// 设置URL
		setUrl(oStrURLBuilder.toString());

		// 添加参数
		addNameValue(new BasicNameValuePair("mac", DeviceInfo.getMacAddress()));
		addNameValue(new BasicNameValuePair("id", m_sShoppingListId));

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
		// If reading result/id fails, this ResultData is still stored with its empty id and 0 is
		// returned, and m_bResponseParseOk is left untouched; only a completed read sets it.
		ResultData oResultData = new ResultData();
		ArrayList<XML.Doc.Element> listResult = oDoc.get("result");
		try {
			String sId = listResult.get(0).get("id").get(0).getValue();
			oResultData.m_sShoppingListId = sId;
			m_bResponseParseOk =  true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		m_oResultData = oResultData;
		return 0;
	}
}
