/*
 * Builds a request to getCenterCoorByAreaId.do that carries the device MAC, area id, shop id,
 * navigator flag and category id, then reads the first result.getNavigationInfo element of the XML
 * reply into a ResultData. The ResultData holds the current position, target position, angle, code
 * and alert message. Callers set the ids before buildRequest runs, because it reads the fields as
 * they stand at that moment. Both overrides first defer to the superclass and go on only when it
 * returns 0. After a successful parseResponse, getResultData returns the new object; after a
 * failed one it keeps its earlier value, which is null at first.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 用于获取指定商铺中某类别信息定位坐标的请求以及解析响应的类文件
 * 
 */
public class GetCenterCoorProtocol extends CarrefourAsyncTaskData
{
	private static final boolean LOG = false;
	private static final String TAG = "GetCenterCoorProtocol";
	
	/**
	 * Request fields, each sent as one form parameter by buildRequest; they are null until their
	 * setter is called.
	 */
	private String m_sAreaId = null;
	private String m_sShopId = null;
	private String m_navigator = null;
	private String m_sCategoryId = null;
	/**
	 * Replaced only when parseResponse reads all five values without error.
	 */
	private ResultData m_oResultData = null; 
	
	/**
	 * @return 获取解析后的响应结果
	 */
	public ResultData getResultData()
	{
		return m_oResultData;
	}
	
	/**
	 * @return 获取请求的areaId
	 */
	public String getAreaId()
	{
		return m_sAreaId;
	}
	
	/**
	 * @param sAreaId 请求的areaId： 
	 */
	public void setAreaId(String sAreaId)
	{
		// A null id is stored as an empty string, so this field is never null after the call.
		if (sAreaId != null)
		{
			m_sAreaId = sAreaId;
		}
		else
		{
			m_sAreaId = "";
		}
	}
	
	/**
	 * @param sCategoryId 请求的categoryId： 
	 */
	public void setCategoryId(String sCategoryId)
	{
		if (sCategoryId != null)
		{
			m_sCategoryId = sCategoryId;
		}
		else
		{
			m_sCategoryId = "";
		}		
	}

	/**
	 * @return 获取请求的categoryId
	 */
	
	public String getCategoryId()
	{
		return m_sCategoryId;
	}
	
	/**
	 * @return 获取请求的shopId
	 */
	public String getShopId()
	{
		return m_sShopId;
	}

	/**
	 * @param sShopId 请求的shopId： 
	 */
	
	public void setShopId(String sShopId)
	{
		// Unlike setAreaId and setCategoryId, a null shop id is stored as given.
		m_sShopId = sShopId;
	}
	
	/**
	 * @param sNavigator 请求的isNavigator
	 */
	public void setNavigator(String sNavigator){
		m_navigator = sNavigator;
	}
	/**
	 * @return 请求的isNavigator
	 */
	public String getNavigator(){
		return m_navigator;
	}
	
	
	@Override
	public int buildRequest()
	{
		// -1 means failure and is returned unchanged when the base request setup fails.
		int iRet = 	-1;
		
		// The URL and parameters are added only after the base setup has returned 0.
		if (super.buildRequest() == 0)
		{
			String addr = AddressUtil.getHttpAddr() + "getCenterCoorByAreaId.do";
			setUrl(addr);
			
			//请求的制定商铺中某类别信息的定位坐标
			addNameValue(new BasicNameValuePair("mac", DeviceInfo.getMacAddress()));
			addNameValue(new BasicNameValuePair("areaid", m_sAreaId));
			addNameValue(new BasicNameValuePair("shopId", m_sShopId));
			addNameValue(new BasicNameValuePair("isNavigator", m_navigator));
			addNameValue(new BasicNameValuePair("categoryid", m_sCategoryId));
			
			iRet = 0;
		}
		
		return iRet;
	}

	@Override
	public int parseResponse()
	{
		int iRet = 	-1;
		
		//parse response document
		if (super.parseResponse() == 0)
		{
			com.neusoft.carrefour.xml.XML.Doc oDoc = getResponseDoc();
			if (oDoc != null)
			{
				ResultData oResultData = new ResultData();
				try
				{
					@SuppressWarnings("unchecked")
					ArrayList<com.neusoft.carrefour.xml.XML.Doc.Element> oResult = 
						oDoc.get("result.getNavigationInfo");		
					
					//获取定位坐标等相关信息
					if (oResult != null)
					{
						// Only the first navigationInfo element is read; any later ones are
						// ignored.
						com.neusoft.carrefour.xml.XML.Doc.Element locationInfo = oResult.get(0);
						//当前位置
						oResultData.m_sMPlacePoint = locationInfo.get("currentPosition").get(0).getValue();
						
						//目的地位置
						oResultData.m_sTPlacePoint = locationInfo.get("targetPosition").get(0).getValue();
						
						//终点位置回正角度
						oResultData.m_sOffsetNDegree = locationInfo.get("angle").get(0).getValue();
						
						// If any of these five child elements is absent, the lookup throws and
						// control passes to the catch below.
						oResultData.m_sCode = locationInfo.get("code").get(0).getValue();
						oResultData.m_sAlertMsg = locationInfo.get("alertMsg").get(0).getValue();
						
						// Set only after all five values have been read.
						m_bResponseParseOk = true;
					}
					else
					{
						// With no navigationInfo element, -1 is returned and neither m_oResultData
						// nor the parse flag is changed.
						return iRet;
					}
				}
				catch (Exception e)
				{
					oResultData.m_sMPlacePoint = "";
					oResultData.m_sTPlacePoint = "";
					oResultData.m_sOffsetNDegree = "0";
					oResultData.m_sCode = "";
					oResultData.m_sAlertMsg = "";
					e.printStackTrace();
					// Any parse error returns -1 and leaves the earlier result in place.
					return iRet;
				}
				
				// The result is published only after every field has been read.
				m_oResultData = oResultData;
				
				iRet = 0;
			}
		}
		
		return iRet;
	}
	
	/**
	 * Inner holder that parseResponse fills by writing its fields directly; outside code gets only
	 * read-only getters.
	 */
	public class ResultData
	{
		private String m_sMPlacePoint = null;
		private String m_sTPlacePoint = null;
		/**
		 * The angle is kept as the raw reply text and is not converted to a number.
		 */
		private String m_sOffsetNDegree = null;
		private String m_sCode = null;
		private String m_sAlertMsg = null;
		
		/**
		 * @return 返回当前位置坐标
		 */
		public String getCurrentPosition()
		{
			return m_sMPlacePoint;
		}
		
		/**
		 * @return 返回目的地位置坐标
		 */
		public String getTargetPosition()
		{
			return m_sTPlacePoint;
		}
		
		/**
		 * @return 返回终点位置回正角度
		 */
		public String getAngle()
		{
			return m_sOffsetNDegree;
		}
		
		/**
		 * @return 返回Code
		 */
		public String getCode()
		{
			return m_sCode;
		}
		
		/**
		 * @return 返回AlertMsg
		 */
		public String getAlertMsg()
		{
			return m_sAlertMsg;
		}
	}
}
