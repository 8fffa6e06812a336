/*
 * Uploads log records stored on the device to the server's addLogInfo.do endpoint. buildRequest
 * sets the URL, then reads pending records from the database and packs them into one JSON array
 * sent as the single "log" parameter. setContext must be called first, because
 * getNeedUploadLogFromDB initialises the database helper and loads the server config preferences
 * from that context. parseResponse only checks that a response document exists and reads nothing
 * from it.
 */
package com.neusoft.carrefour.net.protocol;

import android.content.Context;

import com.neusoft.carrefour.databasehelper.DatabaseHelper;
import com.neusoft.carrefour.entity.UploadInfoEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.preferences.MyServerConfigPreferences;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddLogInfoProtocol extends CarrefourAsyncTaskData {
	private static final String TAG = "AddLogInfoProtocol";
	private static final boolean LOG = false;

	protected Context 				m_oContext = null;
	protected DatabaseHelper  		m_oDBHelper = null;
	/**
	 * Holds the records read by the last buildRequest, so it matches exactly what was packed into
	 * the "log" parameter.
	 */
	protected List<UploadInfoEntity> m_oUploadLogList = null;
	
	/**
	 * 设置当前上下文
	 * 
	 * @param oContext
	 */
	public void setContext(Context oContext) {
		m_oContext = oContext;
	}
	
	
	/**
	 * Returns 0 on success, and -1 as soon as the parent's request setup fails, before any URL or
	 * parameter is added.
	 */
	@Override
	public int buildRequest() {
		// 调用父类方法
		if (0 != super.buildRequest()) {
			return -1;
		}
		// 构造请求的url
		StringBuilder oStrURLBuilder = new StringBuilder();
		oStrURLBuilder.append(AddressUtil.getHttpAddr());
		// 服务器接口：上传日志信息接口
		oStrURLBuilder.append("addLogInfo.do");

		// 设置URL
		setUrl(oStrURLBuilder.toString());
		
		// 取得要上传的日志
		String oStrLogJson = getNeedUploadLogFromDB();
		// 添加参数
		addNameValue(new BasicNameValuePair("log",oStrLogJson));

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
		return 0;
	}
    
	public String getNeedUploadLogFromDB(){
		DatabaseHelper.initalize(m_oContext);
		m_oDBHelper = DatabaseHelper.getInstance();
		MyServerConfigPreferences.load(m_oContext,0);
    	// The upload cap comes from the stored server config, so the number of records sent in one
    	// request is bounded by getUploadMax.
    	int oMaxValue = MyServerConfigPreferences.getUploadMax();
    	m_oUploadLogList = m_oDBHelper.getNeedUploadInfoListWithNum(oMaxValue);
    	
    	JSONArray oUploadJson = new JSONArray();
    	for (int i = 0;i < m_oUploadLogList.size();i++){
    		UploadInfoEntity oUEntity = m_oUploadLogList.get(i);
    		JSONObject oCommonConfigJson = new JSONObject();
    		try {
    			oCommonConfigJson.put("uId",oUEntity.strUserId);
				oCommonConfigJson.put("tm",oUEntity.strOperationTime); 
				oCommonConfigJson.put("cS",oUEntity.strInorOutShop); 
				oCommonConfigJson.put("mS",oUEntity.strMyShop); 
				oCommonConfigJson.put("ty",oUEntity.intOperationType);
				oCommonConfigJson.put("cV",oUEntity.strClientVersion); 
				// strMoreInfo must itself be JSON object text, because it is embedded as a nested
				// object under "inf" rather than as a string.
				JSONObject jsonInfo = new JSONObject(oUEntity.strMoreInfo);
				oCommonConfigJson.put("inf",jsonInfo);
			} catch (JSONException e) {
				// Any JSONException, including one from malformed strMoreInfo, is rethrown
				// unchecked, so a single bad record stops the whole request from being built.
				throw new RuntimeException(e);
			}
    		oUploadJson.put(oCommonConfigJson);
    	}
		// With no pending records the parameter value is "[]".
		return oUploadJson.toString();		
	}
}
