/*
 * Sends one stored URL to getSinaUrl.do and stores the returned linkurl in the other field, with
 * the URL type choosing the direction. Type 0 sends the long URL and fills the short one, and type
 * 1 does the reverse. Callers set the type and the matching URL before buildRequest and read the
 * other getter after parseResponse.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class GetSinaUrlProtocol extends CarrefourAsyncTaskData
{
	private static final boolean LOG = false;
	private static final String TAG = GetSinaUrlProtocol.class.getSimpleName();
	
	// ----------------------------------------------------------
	// 参数
	// ----------------------------------------------------------
	private String m_oLongUrl = ""; 
	private String m_oShortUrl = "";
	/**
	 * Only types 0 and 1 are handled. Any other value sends an empty link_url and leaves both URLs
	 * unchanged after parsing.
	 */
	private int m_oUrlType = 0;
	
	public void setLongUrl(String url)
	{
		m_oLongUrl = url;
	}
	
	public void setShortUrl(String url)
	{
		m_oShortUrl = url;
	}
	
	public String getLongUrl()
	{
		return m_oLongUrl;
	}
	
	public String getShortUrl()
	{
		return m_oShortUrl;
	}
	
	public void setUrlType(int type)
	{
		m_oUrlType = type;
	}
	
	// ----------------------------------------------------------
	// 返回处理结果
	// ----------------------------------------------------------
	
	public class ResultData
	{
	}
	
	// ----------------------------------------------------------
	// 数据请求
	// ----------------------------------------------------------
	
	@Override
	public int buildRequest()
	{
		int iRet = -1;
		if (super.buildRequest() == 0)
		{
			// 请求URL
			String addr = AddressUtil.getHttpAddr() + "getSinaUrl.do";
			
			setUrl(addr);

			String link_url = "";
			
			switch(m_oUrlType)
			{
			case 0:
				link_url = m_oLongUrl;
				break;
			case 1:
				link_url = m_oShortUrl;
				break;
			default:
				break;
			}
			
			addNameValue(new BasicNameValuePair("link_url", link_url));
			// The type is sent as decimal text alongside the link, whichever URL was chosen.
			addNameValue(new BasicNameValuePair("url_type", String.valueOf(m_oUrlType)));
			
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
				ArrayList<XML.Doc.Element> list = oDoc.get("result");
				try {
					ArrayList<XML.Doc.Element> oResult = list;
					
					switch(m_oUrlType)
					{
					case 0:
						// The reply overwrites the field that was not sent, e.g. type 0 fills
						// getShortUrl.
						m_oShortUrl = oResult.get(0).get("linkurl").get(0).getValue();
						break;
					case 1:
						m_oLongUrl = oResult.get(0).get("linkurl").get(0).getValue();
						break;
					default:
						break;
					}
			
					
					m_bResponseParseOk = true;
				} catch (Exception e) {
					// A missing result or linkurl is only logged. The method still returns 0, with
					// the target URL unchanged and m_bResponseParseOk not set here.
					e.printStackTrace();
				}

				iRet = 0;
			}
		}
		return iRet;
	}
}
