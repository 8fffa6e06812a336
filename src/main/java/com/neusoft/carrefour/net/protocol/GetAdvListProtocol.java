/*
 * Fetches the advertisements for the user's current shop and turns the XML reply into a list of
 * ADVEntity objects. buildRequest runs only after the base class setup succeeds; it sets the
 * getAdvList.do URL, the shop_id and size parameters and a cache file name keyed by shop id.
 * parseResponse then reads the timestamp attribute of result.list and the ad fields of each
 * result.list.advInfo element. The parsed list and its timestamp are then available through
 * getResultData.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.ADVEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourNetUtils;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class GetAdvListProtocol extends CarrefourAsyncTaskData
{
	private static final boolean LOG = false;
    private static final String TAG = "ModifyUserInfoProtocol";
	
	private ResultData m_oResultData = null;
	public ResultData getResultData(){
		return m_oResultData;
	}
	
	/**
	 * Returns 0 when the request is ready, or -1 when the base class setup fails, in which case no
	 * URL, parameters or cache name are set.
	 */
	public int buildRequest()
	{
		int iRet = -1;
		
		if(super.buildRequest() == 0)
		{
			String addr = AddressUtil.getHttpAddr() + "getAdvList.do";
			setUrl(addr);
			String cacheFile = null;
			
			addNameValue(new BasicNameValuePair("shop_id",UserData.getShopId()));
			// Asks the server for five ads, the same number the parsing loop keeps.
			addNameValue(new BasicNameValuePair("size","5"));
			// The saved-file name depends only on the shop, e.g. shop 12 gives
			// MAINSCREEN_ADV_shop_id=12, so each shop has its own cached reply.
			cacheFile = "MAINSCREEN_ADV_shop_id=" + UserData.getShopId();
			setSavedFile(cacheFile);
			
			iRet = 0;
		}
		
		return iRet;
	}
	
	/**
	 * Returns 0 whenever the base parse succeeded and a document exists, even if reading the
	 * fields threw; m_bResponseParseOk is what separates a full parse from a partial one.
	 */
	public int parseResponse()
	{
		int iRet = -1;
		
		if(super.parseResponse() == 0)
		{
			XML.Doc oDoc = getResponseDoc();
			if(oDoc != null)
			{
				ResultData oResultData = new ResultData();
				String str = "result";
				String sList = str + ".list.advInfo";
				String sListInfo = str+ ".list";
				try{
					
					ArrayList<XML.Doc.Element> eContentADVInfo = oDoc.get(sList);
					ArrayList<XML.Doc.Element> eListInfo = oDoc.get(sListInfo);
					
					if ((eContentADVInfo != null)&& (eListInfo != null)) {
						// Only the first result.list element supplies the timestamp.
						oResultData.m_sTimestamp = eListInfo.get(0).getAttribute("timestamp");

						int isize = eContentADVInfo.size();
						
						// at most five advertisements are taken
						for (int i = 0; i < isize && i<=4 ; i++) {
							ADVEntity oADVEntity = new ADVEntity();
							
							XML.Doc.Element productInfo = eContentADVInfo.get(i);
							oADVEntity.advId = (productInfo.get("advId")).get(0)
									.getValue();
							oADVEntity.advType = (productInfo.get("advType")).get(0)
									.getValue();
							oADVEntity.advReturnType = (productInfo
									.get("advReturnType")).get(0).getValue();
							oADVEntity.advTitle = (productInfo.get("advTitle")
									.get(0)).getValue();
							oADVEntity.advDescription = (productInfo.get("advDescription")
									.get(0)).getValue();
							oADVEntity.advStartDate = (productInfo.get("advStartDate")
									.get(0)).getValue();
							oADVEntity.advEndDate = (productInfo.get("advEndDate")
									.get(0)).getValue();
							oADVEntity.advWapUrl = (productInfo.get("advWapUrl")
									.get(0)).getValue();
							
						
							// The image URL is read from the element named advImgge.
							oADVEntity.imageUrl = (productInfo.get("advImgge").get(0))
									.getValue();
							// The local image path is the ad image directory, a slash, then the
							// file name CarrefourNetUtils.getImageName derives from the image URL.
							oADVEntity.image = AddressUtil.getADVImagePath() + "/" + CarrefourNetUtils.getImageName(oADVEntity.imageUrl);
							
							oResultData.add(oADVEntity);
						}
					}
					
					m_bResponseParseOk = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				// Assigned even after an exception, so callers get the ads parsed before the
				// failing element.
				m_oResultData = oResultData;
				iRet = 0;
			}
		}
		
		return iRet;
	}
	
	/**
	 * The list itself holds the ads; the timestamp is set only by parseResponse of the enclosing
	 * protocol.
	 */
	public class ResultData extends ArrayList<ADVEntity>{  
		private String m_sTimestamp = "";
		public String getTimestamp(){
			return m_sTimestamp;
		}
	}

}
