/*
 * Fetches getConfig.do with no parameters and reads three integers, timing, rMaxCount and
 * sMaxCount, from value elements in the config reply, returning them through ResultData. The
 * values are looked up only when some property has the id logConf. A key that is missing leaves
 * its field at 0. parseResponse returns 0 and publishes a result whenever a document arrived, even
 * if parsing threw midway, so callers get zeros or partial values rather than -1.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;

import java.util.ArrayList;

public class GetConfigProtocol extends CarrefourAsyncTaskData
{
	private static final boolean LOG = false;
	private static final String TAG = "GetConfigProtocol";
	private ResultData m_oResultData = null;
	
	/**
	 * @return 返回解析后的配置信息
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
			String addr = AddressUtil.getHttpAddr() + "getConfig.do";
			setUrl(addr);
			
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
				com.neusoft.carrefour.xml.XML.Doc.Element uValueInfo = null;

				@SuppressWarnings("unchecked")
				ArrayList<com.neusoft.carrefour.xml.XML.Doc.Element> oResult = 
					oDoc.get("result.config.property");
				
				try
				{
					// A null oResult makes size() throw here; the catch below then leaves every
					// value at 0.
					for (int i = 0; i < oResult.size(); i++){
						
						if(oResult.get(i).getAttribute("id").equals("logConf")){
						
							@SuppressWarnings("unchecked")
							ArrayList<com.neusoft.carrefour.xml.XML.Doc.Element> oResultValue = 
								oDoc.get("result.config.property.value");
							for(int j = 0 ;j <oResultValue.size();j++){
								uValueInfo = oResultValue.get(j);
								
								// A later duplicate key overwrites an earlier one. A non-numeric
								// value throws and ends parsing, keeping the values read so far.
								if(uValueInfo.getAttribute("key").equals("timing")){
									oResultData.m_iTiming = Integer.valueOf(uValueInfo.getValue());
								}
								else if(uValueInfo.getAttribute("key").equals("rMaxCount")){
									oResultData.m_iUploadMaxCount = Integer.valueOf(uValueInfo.getValue());
								}
								else if(uValueInfo.getAttribute("key").equals("sMaxCount")){
									oResultData.m_iDatabaseMaxCount = Integer.valueOf(uValueInfo.getValue());
								}
							}
						}
						// Set on each pass of the outer loop whatever the property id, so any one
						// property marks the parse as successful.
						m_bResponseParseOk = true;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				// Assigned even after an exception, so getResultData is non-null once a document
				// has been parsed.
				m_oResultData = oResultData;

				iRet = 0;
			}
		}
		
		return iRet;
	}

	
	public class ResultData
	{
		/**
		 * Each value stays at 0 when its key is absent from the reply.
		 */
		private int m_iTiming = 0;
		private int m_iUploadMaxCount = 0;
		private int m_iDatabaseMaxCount = 0;
		
		/**
		 * @return 定时上传时间间隔
		 */
		public int getTiming()
		{
			return m_iTiming;
		}
		
		/**
		 * @param timing 定时上传时间间隔
		 */		
		public void setTiming(int timing)
		{
			m_iTiming = timing;
		}

		/**
		 * @return 批量上传的最大数量
		 */
		public int getUploadMaxCount()
		{
			return m_iUploadMaxCount;
		}
		
		/**
		 * @param uploadMaxCount 批量上传的最大数量
		 */		
		public void setUploadMaxCount(int uploadMaxCount)
		{
			m_iUploadMaxCount = uploadMaxCount;
		}
		
		/**
		 * @return 本地日志文件的批量上传的最大数量
		 */
		public int getDatabaseMaxCount()
		{
			return m_iDatabaseMaxCount;
		}
		
		/**
		 * @param databaseMaxCount 本地日志文件的批量上传的最大数量
		 */		
		public void setDatabaseMaxCount(int databaseMaxCount)
		{
			m_iDatabaseMaxCount = databaseMaxCount;
		}
	}
}
