/*
 * Reads the paging summary of a product listing reply. buildRequest adds nothing beyond the base
 * class. After the base class parses the response, parseResponse takes the first result.commonInfo
 * element. It copies its totalCount text and its curr_page number into a new ResultData, which
 * getResultData then returns.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;

public class ProductCommonProtocol extends CarrefourAsyncTaskData{
	private static final boolean LOG = false;
	private static final String TAG = ProductCommonProtocol.class.getSimpleName();
	
	private ResultData m_oResultData = null;
	
	public class ResultData {
		private String m_sTotalCount = "";
		private int m_iCurrPage = -1;
		
		public ResultData() {}
		
		public String getTotalCount() {
			return m_sTotalCount;
		}
		
		public int getCurrPage() {
			return m_iCurrPage;
		}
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
				ArrayList<XML.Doc.Element> oCommonInfos = oDoc.get("result.commonInfo");
				
				oResultData.m_sTotalCount = oCommonInfos.get(0).get("totalCount").get(0).getValue();
				// Integer.valueOf throws on non-numeric text. The catch then leaves the parse-ok
				// flag false, yet the partly filled ResultData is still stored and 0 returned, so
				// callers must check the flag and not only the return value.
				oResultData.m_iCurrPage = Integer.valueOf(oCommonInfos.get(0).get("curr_page").get(0).getValue());
				
				m_bResponseParseOk = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_oResultData = oResultData;
			iRet = 0;		}
		return iRet;
	}
}
