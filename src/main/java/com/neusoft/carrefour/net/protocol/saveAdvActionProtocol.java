/*
 * Reports advertisement actions to the server. buildRequest sends the request XML given through
 * setRequestXML. When none was set, it builds the XML with getSynchronizAdvActionXML from
 * setActions entries of the form type|action_time|adv_id, and each entry becomes an action element
 * that also carries the device MAC. parseResponse keeps no server data: on a response document it
 * marks the parse as ok and returns an empty ResultData.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;
import com.neusoft.carrefour.xml.XMLRequestBuilder;

import org.apache.http.message.BasicNameValuePair;

public class saveAdvActionProtocol extends CarrefourAsyncTaskData
{
	private final static String TAG = "saveAdvActionProtocol";
	private final static boolean LOG = false;
	
	public class ResultData 
	{

	}
	
	private ResultData m_oResultData = null;
	public ResultData getResultData()
	{
		return m_oResultData;
	}
	
	private String m_sResuestXml = null;
	public void setRequestXML(String xmlRequest)
	{
		m_sResuestXml = xmlRequest;
	}
	public String getRequestXML()
	{
		return m_sResuestXml;
	}
	
	/**
	 * 帮助设置请求xml的，如果同时设置了，以xml的内容为主设置
	 */
	private String[] m_sActions= null;
	
	public String[] getActions()
	{
		return m_sActions;
	}
	public void setActions( String[] sActions )
	{
		m_sActions = sActions;
	}
	
	
	@Override
	public int buildRequest() {
		int iRet = -1;
		if (0 == super.buildRequest())
		{
			String sUrl = AddressUtil.getHttpAddr() + "saveAdvAction.do";
			setUrl(sUrl);

			//过滤数据，已经有保存好的xml内容，则直接取用，如果没有，则是根据数据还生成新的。
			if ( m_sResuestXml == null && m_sActions != null ) 
			{
				m_sResuestXml = getSynchronizAdvActionXML( m_sActions );
				// The read timeout grows with the batch: 250 actions give 2, and any batch under
				// 100 gives 0.
				setReadTimeout( m_sActions.length / 100 );
			}
			
			addNameValue(new BasicNameValuePair("requestXml", m_sResuestXml));
					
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
				ResultData oResultData = new ResultData();
				oDoc.get( "result" );
				do 
				{
					try 
					{
						m_bResponseParseOk = true;
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				while (false);		
				m_oResultData = oResultData;
				iRet = 0;
			}	
		}

		return iRet;
	}
	
	/**
	 * 批量广告行为的上传的请求xml的生成
	 * @param actions 每项格式为 type|action_time|adv_id
	 * @return
	 */
	public static String getSynchronizAdvActionXML( String[] actions )
	{
		XMLRequestBuilder xml = new XMLRequestBuilder();

		xml.addBodyStart( "advertisementActionList" );

		for ( int i = 0; i < actions.length; i++ )
		{
			// The first and last '|' split the entry, so "click|t1|42" yields type "click",
			// action_time "t1" and adv_id "42". Extra bars stay inside action_time, and an entry
			// with no '|' makes substring throw.
			int sline = actions[i].indexOf( "|" );
			int eline = actions[i].lastIndexOf( "|" );
			
			xml.addBodyStart( "action" );
			xml.addKeyValue( "type", actions[i].substring( 0, sline ) );
			xml.addKeyValue( "mac", DeviceInfo.getMacAddress() );
			xml.addKeyValue( "action_time", actions[i].substring( sline + 1, eline ) );
			xml.addKeyValue( "adv_id", actions[i].substring( eline + 1 ) );
			xml.addBodyEnd( "action" );
		}
		xml.addBodyEnd( "advertisementActionList" );
		
		return xml.getRequestXML().toString();
	}
}
