/*
 * Loads the content of one advertisement message, chosen by the id passed to setAdvId, and parses
 * each result.advInfo element into an ADVEntity with id, title, description and image fields.
 * setAdvId must be called before buildRequest, because that id is sent as messageContentId. Parsed
 * entities are appended to the list created with the object, so getResultData returns the entries
 * of every successful parse made on the same instance.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.entity.ADVEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourNetUtils;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class GetAdvMessageContentProtocol extends CarrefourAsyncTaskData
{
	private static final boolean LOG = false;
    private static final String TAG = "GetAdvMessageContentProtocol";
    
    private String m_sAdvId = null;
    private ArrayList<ADVEntity> m_oResultData = new ArrayList<ADVEntity>();
    /**
     * Holds the entity most recently built by parseResponse; each loop pass replaces it.
     */
    private ADVEntity m_oADVEntity = null;
    
    public ArrayList<ADVEntity> getResultData(){
		return m_oResultData;
	}

    public String getAdvId() {
		return m_sAdvId;
	}

	public void setAdvId(String m_sAdvId) {
		this.m_sAdvId = m_sAdvId;
	}

	/**
	 * Unlike the list protocols, no saved-file name is set for this request.
	 */
	public int buildRequest()
	{
		int iRet = -1;
		
		if(super.buildRequest() == 0)
		{
			String addr = AddressUtil.getHttpAddr() + "getMessageContentByMessageContentId.do";
			setUrl(addr);
			addNameValue(new BasicNameValuePair("messageContentId",m_sAdvId));
			
			iRet = 0;
		}
		
		return iRet;
	}
	
	/**
	 * Returns 0 only when every advInfo element was read; a reply without result.advInfo returns
	 * -1, and after an exception -1 is returned while the entities added before the failure stay
	 * in the list.
	 */
	public int parseResponse()
	{
		int iRet = -1;
		
		if(super.parseResponse() == 0)
		{
			XML.Doc oDoc = getResponseDoc();
			if(oDoc != null)
			{
				String str = "result";
				String sProductList = str +".advInfo";
				try{
					
					ArrayList<XML.Doc.Element> eContentInfo = oDoc.get(sProductList);
					if(eContentInfo == null){
						return iRet;
					}
					
					int isize = eContentInfo.size();
					
					for (int i = 0; i < isize; i++) {
						
						m_oADVEntity = new ADVEntity();

						XML.Doc.Element productInfo = eContentInfo.get(i);

						m_oADVEntity.advId = productInfo.get("advId").get(0)
								.getValue();
						
						m_oADVEntity.advTitle = productInfo.get("advTitle")
								.get(0).getValue();

						m_oADVEntity.advDescription = productInfo.get("advDescription")
								.get(0).getValue();

						// The image URL comes from the element named advImgge, and the local path
						// is the ad image directory plus the name getImageName derives from it.
						m_oADVEntity.imageUrl = (productInfo.get("advImgge").get(0))
								.getValue();
						m_oADVEntity.image = AddressUtil.getADVImagePath() + "/" + CarrefourNetUtils.getImageName(m_oADVEntity.imageUrl);
						m_oResultData.add(m_oADVEntity);
					}
					
					m_bResponseParseOk = true;
					iRet = 0;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return iRet;
	}

}
