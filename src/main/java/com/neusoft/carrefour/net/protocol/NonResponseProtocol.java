/*
 * Handles a server reply that carries no payload. buildRequest only defers to the base class. Once
 * the base parse succeeds and a response document exists, parseResponse marks the parse successful
 * and stores an empty ResultData. Both methods return 0 on success and -1 otherwise.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.xml.XML;

public class NonResponseProtocol extends CarrefourAsyncTaskData{
	private static final boolean LOG = false;
	private static final String TAG = NonResponseProtocol.class.getSimpleName();
	
	private ResultData m_oResultData = null;
	
	public class ResultData {
		public ResultData() {}
	}
	
	public ResultData getResultData() {
		return m_oResultData;
	}
	
	public int buildRequest() {
		int iRet = -1;
		if (super.buildRequest() == 0) {
			iRet = 0;
		}
		return iRet;
	}
	
	public int parseResponse() {
		int iRet = -1;
		if (super.parseResponse() == 0) {
			XML.Doc oDoc = getResponseDoc();
			
			if (oDoc == null) return iRet;
			
			ResultData oResultData = new ResultData();
			
			oDoc.get("result");
			
			try {
				m_bResponseParseOk = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_oResultData = oResultData;
			iRet = 0;		}
		return iRet;
	}
	
}
