/*
 * Uploads a prepared XML description of shopping-list changes to the server and collects the
 * outcome for each list. The caller sets the XML with setSyncShoppingListDataXml before
 * buildRequest, which sends it as requestXml. When the response status is "200", parseResponse
 * reads each resultList entry into a ResultData of list id, code and server modify time.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class SynchronizeShoppingListProtocol extends CarrefourAsyncTaskData
{
	private final static String TAG = "SynchronizeShoppingListProtocol";
	private final static boolean LOG = false;
	private String m_sSyncDataXml = null;
	
	/**
	 * One entry per list reported by the server, in response order.
	 */
	public  class ResultData
	{
		private String m_sReturnListId = null;
		private String m_sReturncode = null;		
		private String m_sServerModifyTime = null;
		public String getReturnListId() 
		{
			return m_sReturnListId;
		}
		
		public void setReturnListId( String m_sReturnListId )
		{
			this.m_sReturnListId = m_sReturnListId;
		}
		
		public String getReturncode() 
		{
			return m_sReturncode;
		}
		
		public void setReturncode( String m_sReturncode )
		{
			this.m_sReturncode = m_sReturncode;
		}
		
		public void setServerModifyTime( String serverModifyTime ) 
		{
			m_sServerModifyTime = serverModifyTime;
		} 
				
		public String getServerModifyTime() 
		{
			return m_sServerModifyTime;
		}
	}
	
	private ArrayList<ResultData> m_oResultData										= null;
	
	public void setSyncShoppingListDataXml( String sSyncDataXml )
	{
		m_sSyncDataXml = sSyncDataXml;
	}
	
	public ArrayList<ResultData> getResultData() 
	{
		return m_oResultData;
	}

	@Override
	public int buildRequest() 
	{
		int iRet = -1;
		if (0 == super.buildRequest())
		{
			String url = AddressUtil.getHttpAddr() + "synchronizeShoppingList.do";
			setUrl( url );

			addNameValue(new BasicNameValuePair("requestXml", m_sSyncDataXml) );
			
			iRet = 0;
			
		}
		return iRet;
	}

	@Override
	public int parseResponse() 
	{
		int iRet = -1;
		if (0 == super.parseResponse())
		{
			XML.Doc oDoc = getResponseDoc();
			if (null != oDoc)
			{
				ArrayList<XML.Doc.Element> oResult = oDoc.get("result");
				if ( oResult != null )
				{
					ArrayList<ResultData> oResultData = new ArrayList<ResultData>();
					// Any status other than "200" leaves the list empty and iRet at -1, but the
					// empty list still replaces the previous result.
					if ( m_sResponseStatus.equals( "200" ) )	//操作成功
					{
						ArrayList<XML.Doc.Element> resultList = oDoc.get("result.resultList.result");
						// This early return skips the assignment below, so a prior result list, if
						// any, stays in place.
						if ( resultList == null )
						{
							return iRet;
						}
						
						for ( int j = 0; j < resultList.size(); j++ )
						{
							ResultData oElement = new ResultData();
							// These lookups are not wrapped in a try block, so any exception they
							// raise propagates out of parseResponse.
							String returnLId = resultList.get( j ).get("shoppingListId").get(0).getValue();
							String returncode = resultList.get( j ).get("code").get(0).getValue();
							String modifyTime = resultList.get(j).get("serverModifyTime").get(0).getValue();
							oElement.setReturnListId( returnLId );
							oElement.setReturncode( returncode );
							oElement.setServerModifyTime( modifyTime );
							
							oResultData.add( oElement );
						}
						m_bResponseParseOk = true;
						iRet = 0;
					}
					m_oResultData = oResultData;
				}
			}
		}
		return iRet;
	}

}
