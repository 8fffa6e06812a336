/*
 * Asks the server which of a set of in-store areas is nearest and returns its ID, coordinates,
 * name, map ID and floor. setAreaIds must be called with a non-empty value before buildRequest,
 * which also refuses to build unless a user is logged in. Only areaIds is posted to
 * getNearestAreaByIds.do. parseResponse reads the first match of each areainfo child into a
 * ResultData, available from getResultData.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;
import com.neusoft.carrefour.xml.XML.Doc;
import com.neusoft.carrefour.xml.XML.Doc.Element;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 从服务端获取最近的一个区域
 */
public class NearestAreaProtocol extends CarrefourAsyncTaskData {
	/** ログ出力フラグ */
	private static final boolean LOG = false;
	/** TAG */
	private static final String TAG = "ShoppingListIsInShopProtocol";
	
	/**
	 * NearestAreaProtocol中需要发送给服务端的变量
	 */
	private String m_sAreaIds = null;
	public String getAreaIds() {
		return m_sAreaIds;
	}

	public void setAreaIds(String areaIds) {
		m_sAreaIds = areaIds;
	}
	
	/** 购物清单ID */
	private String m_sShoppingListId = null;

	public String getShoppingListId() {
		return m_sShoppingListId;
	}

	public void setShoppingListId(String productListId) {
		m_sShoppingListId = productListId;
	}
	
	/**
	 * NearestAreaProtocol中的解析返回的XML的结构体
	 */
	private ResultData m_oResultData = null;
	public class ResultData{
		private String m_sAreaID;
		private String m_sAreaXY;
		private String m_sAreaName;
		private String m_sMapID;
		private String m_sFloor;
		public String getAreaID() {
			return m_sAreaID;
		}
		public void setAreaID(String areaID) {
			m_sAreaID = areaID;
		}
		public String getAreaXY() {
			return m_sAreaXY;
		}
		public void setAreaXY(String areaXY) {
			m_sAreaXY = areaXY;
		}
		public String getAreaName() {
			return m_sAreaName;
		}
		public void setAreaName(String areaName) {
			m_sAreaName = areaName;
		}
		public String getMapID() {
			return m_sMapID;
		}
		public void setMapID(String mapID) {
			m_sMapID = mapID;
		}
		public String getFloor() {
			return m_sFloor;
		}
		public void setFloor(String floor) {
			m_sFloor = floor;
		}
	}
	public ResultData getResultData() {
		return m_oResultData;
	}

	/**
	 * AsyncTask リクエストヘッダ部作成
	 * @see {@link #addNameValue(NameValuePair)}
	 */
	@Override
	public int buildRequest() {
		// Returns -1 without setting a URL when the base setup fails, the area IDs are null or
		// empty, or no user is logged in; returns 0 otherwise.
		int iRet = -1;
		if( super.buildRequest() == 0  ){
			if( m_sAreaIds == null || m_sAreaIds.length() <= 0 ){
				return iRet;
			}
			
			// 输入参数检查：一般会员
			if (!UserData.isLogin()) {		
				return iRet;
			}
			
			String sSrv = AddressUtil.getHttpAddr();
			String  sURL = sSrv + "getNearestAreaByIds.do";
			setUrl( sURL );

			// 要寻找的最近的地点的ID
			addNameValue(new BasicNameValuePair("areaIds", m_sAreaIds));

			iRet = 0;
		}
		
		return iRet;
	}
	
	@Override
	public int parseResponse() {
		// Returns 0 only when all five area values were read.
		int iRet = -1;

		if (super.parseResponse() == 0) {
			Doc oDoc = getResponseDoc();
			if (oDoc != null) {
				ArrayList<XML.Doc.Element> oResult = oDoc.get("result.areainfo");
				// Without an areainfo element the method returns -1 and leaves the previous
				// ResultData in place.
				if (oResult != null) {
					ResultData resultData = new ResultData();
					try{
						// Each value is the first match for its path, and all five reads happen
						// before any setter. So one missing child leaves every field null, and the
						// method returns -1 but still stores that empty ResultData.
						String sAreaID = oDoc.get("result.areainfo.areaid").get(0).getValue();
						String sAreaXY = oDoc.get("result.areainfo.areaxy").get(0).getValue();
						String sAreaName = oDoc.get("result.areainfo.areaname").get(0).getValue();
						String sMapID = oDoc.get("result.areainfo.mapid").get(0).getValue();
						String sFloor = oDoc.get("result.areainfo.floor").get(0).getValue();
						
						resultData.setAreaID(sAreaID);
						resultData.setAreaXY(sAreaXY);
						resultData.setAreaName(sAreaName);
						resultData.setMapID(sMapID);
						resultData.setFloor(sFloor);
						
						m_bResponseParseOk = true;
						iRet = 0;
					}
					catch(Exception e){
						e.printStackTrace();
					}
					m_oResultData = resultData;
				}
			}
		}
		
		return iRet;	
	}

}
