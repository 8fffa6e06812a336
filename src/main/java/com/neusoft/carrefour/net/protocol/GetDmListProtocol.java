/*
 * Requests the DMs of the current shop from getDmList.do, passing the shop id from UserData and
 * inCludeBase=1, and passes setSavedFile a name derived from that shop id. parseResponse reads the
 * timestamp attribute of the list. For each dmInfo it fills a DMEntity with its text fields and
 * with a local image path built from the image URL. Whenever a document arrived it returns 0 with
 * a non-null ResultData, keeping any DMs parsed before an error.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.DMEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourNetUtils;
import com.neusoft.carrefour.util.AddressUtil;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 获取DM列表信息的类
 * 
 */

public class GetDmListProtocol extends CarrefourAsyncTaskData
{
	private static final boolean LOG = false;
	private static final String TAG = "GetShopAreaProtocol";
	
	private ResultData m_oResultData = null;
	
	/**
	 * @return 返回所有DMid的result信息
	 */
	public ResultData getResultData()
	{
		return m_oResultData;
	}
	
	@Override
	public int buildRequest()
	{
		int iRet = -1;
		
		if (super.buildRequest() == 0)
		{
			String addr = AddressUtil.getHttpAddr() + "getDmList.do";
			setUrl(addr);
			
			//请求的商铺内所有商品的所有DMid的result信息
			addNameValue(new BasicNameValuePair("shop_id", UserData.getShopId()));
			// Fixed value; no setter of this class changes it.
			addNameValue(new BasicNameValuePair("inCludeBase", "1"));

			// Depends only on the shop id, e.g. shop 12 gives MAINSCREEN_DM_shop_id=12.
			String cacheFile = "MAINSCREEN_DM_shop_id=" + UserData.getShopId();
			setSavedFile(cacheFile);
			
			iRet = 0;
		}
		
		return iRet;
	}

	@Override
	public int parseResponse()
	{
		int iRet = -1;
		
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
					ArrayList<com.neusoft.carrefour.xml.XML.Doc.Element> contentDMInfo = 
						oDoc.get("result.list.dmInfo");
					@SuppressWarnings("unchecked")
					ArrayList<com.neusoft.carrefour.xml.XML.Doc.Element> listInfo = 
						oDoc.get("result.list");
					// The timestamp comes from the first result.list element and the DMs from its
					// dmInfo children. If either lookup is null, the result stays empty, yet the
					// parse flag is still set.
					if (contentDMInfo != null && listInfo != null)
					{
						oResultData.m_sTimestamp = listInfo.get(0).getAttribute("timestamp");
						for (int i = 0; i < contentDMInfo.size(); i++)
						{
							com.neusoft.carrefour.xml.XML.Doc.Element dmInfo = contentDMInfo.get(i);
							
							DMEntity dmEntity = new DMEntity();
							// All eight child elements are required; a missing one throws, ends
							// the loop, and keeps the DMs added before it.
							dmEntity.dmId = dmInfo.get("dmId").get(0).getValue();
							dmEntity.dmTitle = dmInfo.get("dmTitle").get(0).getValue();
							dmEntity.dmDescription = dmInfo.get("dmDescription").get(0).getValue();
							dmEntity.dmStartDate = dmInfo.get("dmStartDate").get(0).getValue();
							dmEntity.dmEndDate = dmInfo.get("dmEndDate").get(0).getValue();
							dmEntity.dmType = dmInfo.get("dmType").get(0).getValue();
							dmEntity.dmRemainDays = dmInfo.get("remainDays").get(0).getValue();
							dmEntity.dmImageUrl = dmInfo.get("dmImage").get(0).getValue();
							// Joins the folder from AddressUtil.getADVImagePath with the file name
							// that CarrefourNetUtils takes from the URL, using a slash, while
							// dmImageUrl keeps the remote address.
							dmEntity.dmImage = AddressUtil.getADVImagePath() + "/" + CarrefourNetUtils.getImageName(dmEntity.dmImageUrl);
							
							oResultData.m_oDmList.add(dmEntity);
						}
					}

					// Set even when the reply holds no DM.
					m_bResponseParseOk = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				m_oResultData = oResultData;
				
				iRet = 0;
			}
		}
		
		return iRet;
	}
	
	public class ResultData
	{
		private String m_sTimestamp = null;
		/**
		 * Starts empty and only grows during parseResponse.
		 */
		private ArrayList<DMEntity> m_oDmList = new ArrayList<DMEntity>();
		
		/**
		 * @return 返回List.timestamp
		 */
		public String getTimestamp()
		{
			return m_sTimestamp;
		}
		
		/**
		 * @return 返回DMList列表信息
		 */
		public ArrayList<DMEntity> getDmList()
		{
			return m_oDmList;
		}
	}
}
