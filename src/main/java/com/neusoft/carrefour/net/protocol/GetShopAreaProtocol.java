/*
 * Requests the list of areas on one in-store map from getShopArea.do and turns each returned
 * areainfo element into a key/value map. Callers set the map ID, shop ID and floor before
 * buildRequest runs. Only the map ID is sent to the server; the shop ID and floor serve solely to
 * name the saved response file. parseResponse then fills a ResultData that getResultData returns,
 * and that result stays null until a response document has been parsed.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class GetShopAreaProtocol extends CarrefourAsyncTaskData
{
	private static final boolean LOG = false;
	private static final String TAG = GetShopAreaProtocol.class.getSimpleName();
	
	// ----------------------------------------------------------
	// 参数
	// ----------------------------------------------------------
	protected String m_sFloor = null;
	/**
	 * Sent as the mapid request parameter. It plays no part in the saved-file name.
	 */
	protected String m_sMapID = null;
	protected String m_sShopID = null;
	
	public void setFloor(String sFloor)
	{
		m_sFloor = sFloor;
	}
	
	public String  getFloor()
	{
		return m_sFloor;
	}
	
	public void setMapID(String sMapID)
	{
		m_sMapID = sMapID;
	}
	
	public void setShopID(String sShopID)
	{
		m_sShopID = sShopID;
	}
	
	public String getShopID()
	{
		return m_sShopID;
	}

	// ----------------------------------------------------------
	// 返回处理结果
	// ----------------------------------------------------------
	
	public class ResultData
	{
		/**
		 * Each map holds the string values of one area under the keys id, areaxy, areaname,
		 * areacolor, charxy and ispromotion. The list starts empty, so a response without areas
		 * yields an empty list rather than null.
		 */
		private List<Map<String, Object>> m_oAreaList = new ArrayList<Map<String, Object>>();
		public List<Map<String, Object>> getAreaList()
		{
			return m_oAreaList;
		}
	}
	
	private ResultData m_oResultData = null; 
	public ResultData getResultData()
	{
		return m_oResultData;
	}
	
	// ----------------------------------------------------------
	// 数据请求
	// ----------------------------------------------------------
	
	@Override
	public int buildRequest()
	{
		int iRet = -1;
		// Parameters are added only when the base setup returns 0. Any other value leaves the
		// result at -1.
		if (super.buildRequest() == 0)
		{
			// 请求URL
			String addr = AddressUtil.getHttpAddr() + "getShopArea.do";
			setUrl(addr);
			
			addNameValue(new BasicNameValuePair("mapid", m_sMapID));
			
			// 设置缓存文件的取得
			String cacheFile = "MAP_INTERNAL_shopid="
					+ m_sShopID
					+ "_floor="
					+ m_sFloor;
			
			// The file name is built from the shop ID and floor, e.g. shop 12 on floor B1 gives
			// MAP_INTERNAL_shopid=12_floor=B1. A null field appears as the text null.
			setSavedFile(cacheFile);
			
			// 成功
			iRet = 0;
		}
		return iRet;
	}

	@Override
	public int parseResponse()
	{
		int iRet = -1;
		if (super.parseResponse() == 0)
		{
			XML.Doc oDoc = getResponseDoc();
			if (oDoc != null)
			{
				ResultData oResultData = new ResultData();
				try {
					// When the result.list.areas.areainfo path is absent, the list stays empty and
					// the parse still counts as successful.
					ArrayList<XML.Doc.Element> contentInfo = oDoc
							.get("result.list.areas.areainfo");
					if(contentInfo !=null){
					for (int i = 0; i < contentInfo.size(); i++) {

						XML.Doc.Element element = contentInfo.get(i);
						Map<String, Object> area = new HashMap<String, Object>();
						// The server's areaid is stored under the key id, while every other key
						// keeps its element name. Only the first child of each name is read.
						area.put("id", element.get("areaid").get(0).getValue());
						area.put("areaxy", element.get("areaxy").get(0).getValue());
						area.put("areaname", element.get("areaname").get(0).getValue());
						area.put("areacolor", element.get("areacolor").get(0).getValue());
						area.put("charxy", element.get("charxy").get(0).getValue());
						area.put("ispromotion", element.get("ispromotion").get(0).getValue());
						oResultData.m_oAreaList.add(area);
					}
					}
					
					// Reached only when every area was read without an exception.
					m_bResponseParseOk = true;

				} catch (Exception e) {
					e.printStackTrace();
				}
				// This is assigned even after an exception, so callers get the areas read before
				// the failure. The method still returns 0 whenever a document was present.
				m_oResultData = oResultData;
				iRet = 0;
			}
		}
		return iRet;
	}
}
