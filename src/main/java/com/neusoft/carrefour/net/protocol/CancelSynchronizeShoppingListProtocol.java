/*
 * Asks the server's cancelSynchronizeShoppingList.do endpoint to stop syncing one shopping list
 * for this device. The request sends the device MAC address and the list id, which must be set
 * through setShoppingListId before buildRequest runs. parseResponse extracts the server's
 * modification time into a ResultData, which getResultData returns afterwards.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class CancelSynchronizeShoppingListProtocol extends CarrefourAsyncTaskData {
	private static final String TAG = "CancelSynchronizeShoppingListProtocol";
	private static final boolean LOG = false;
	private String m_sShoppingListId = null;
	private ResultData m_oResultData = null;
	
	/**
	 * Carries the serverModifyTime returned by the server; it stays an empty string when the
	 * response lacks that value.
	 */
	public class ResultData {
		private String m_sServerModifyTime = "";
		
		public String getServerModifyTime() {
			return m_sServerModifyTime;
		}
		
		public void setServerModifyTime(String sServerModifyTime) {
			m_sServerModifyTime = sServerModifyTime;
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
	
	@Override
	public int buildRequest() {
		// 调用父类方法
		if (0 != super.buildRequest()) {
			return -1;
		}
		// 构造请求的url
		StringBuilder oStrURLBuilder = new StringBuilder();
		oStrURLBuilder.append(AddressUtil.getHttpAddr());
		// 服务器接口：取消购物单同步
		oStrURLBuilder.append("cancelSynchronizeShoppingList.do");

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
		// A ResultData is stored and 0 is returned even when extraction fails, so
		// m_bResponseParseOk, not the return value or a non-null result, shows whether the time
		// was read.
		ResultData oResultData = new ResultData();
		ArrayList<XML.Doc.Element> listResult = oDoc.get("result");
		try {
			// Takes the text of the first serverModifyTime under the first result element; if
			// either is absent, the exception skips the success flag and the empty default time
			// remains.
			String sServerModifyTime = listResult.get(0).get("serverModifyTime").get(0).getValue();
			oResultData.setServerModifyTime(sServerModifyTime);
			m_bResponseParseOk =  true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		m_oResultData = oResultData;
		return 0;
	}
	
}
