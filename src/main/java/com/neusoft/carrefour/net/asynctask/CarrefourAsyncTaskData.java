/*
 * Holds the request inputs and response state for one asynchronous network call, and turns the
 * downloaded response file into a parsed XML document. A caller sets the URL, name–value pairs and
 * saved-file name, the transfer side records a cached file path and result, and parseResponse then
 * reads either that cached file or an earlier saved copy. After parsing, the cached file is moved
 * to the saved location or deleted, and finalize deletes any cached file still referenced.
 */
package com.neusoft.carrefour.net.asynctask;

import android.util.Log;

import com.neusoft.carrefour.util.FileUtil;
import com.neusoft.carrefour.xml.XML;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class CarrefourAsyncTaskData {
	private static final String TAG = "CarrefourAsyncTaskData";
	private static final boolean LOG = false;
	public boolean DEBUG = true;
	
	private long m_lIndex = -1;
	
	// HttpData params
	private String m_sUrl = null;
	/**
	 * Parameters accumulate across addNameValue and addNameValues calls; getNameValues returns
	 * this same list, so changes made through it land here.
	 */
	private List<NameValuePair> m_oNameValues = new ArrayList<NameValuePair>();
	
	// SavedFile
	private String m_sSavedFile = null;
	
	// Detailable
	private boolean m_bDetailable = false;
	
	// ForceUpdate
	private boolean m_bForceUpdate = true;
		
	// ReadTimeout
	private int m_iReadTimeout = 1;
	
	// Progress
	private int m_iProgress = -1;
	private String m_sProgressInfo = null;
	
	// ResponseParseData
	private int m_oCachedDataSize = -1;
	private byte[] m_oCachedData = null;
	
	// CachedFile
	private String m_sCachedFile = null;
	
	/**
	 * Set by parseResponse when it reads the saved copy instead of the cached download; nothing in
	 * this class sets it back to false.
	 */
	private boolean m_bUseSavedFile = false;
	
	// ResponseDoc
	private XML.Doc m_oResponseDoc = null;
	
	// Result
	private int m_iResult = -1;
	
	// ResultInfo
	private String m_sResultInfo = null;
		
	// ResponseParse Info
	protected boolean m_bResponseParseOk = false;	
	
	// ResponseParse Result
	protected String m_sResponseStatus = "";
	protected String m_sResponseMessage = "";
	
	public CarrefourAsyncTaskData(boolean bDetailable) {
		Log.e(TAG, "create|this="+this+",bDetailable="+bDetailable);
		
		m_lIndex = CarrefourNetUtils.getCounter();
		
		m_bDetailable = bDetailable;
	}
	
	public CarrefourAsyncTaskData() {
		this(false);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		Log.e(TAG, "finalize|this="+this);
		
		// Deletes the temporary download if this object is collected before parseResponse cleared
		// the path; after parseResponse the path is null and nothing is deleted.
		if (m_sCachedFile != null && m_sCachedFile.length() > 0) {
			File oCachedFile = new File(m_sCachedFile);
			if (oCachedFile != null) {
				oCachedFile.delete();
			}
		}
	}
	
	public long getIndex() {
		return m_lIndex;
	}
	
	public String getUrl() {
		return m_sUrl;
	}
	
	public void setUrl(String sUrl) {
		m_sUrl = sUrl;
	}
	
	public List<NameValuePair> getNameValues() {
		return m_oNameValues;
	}
	
	public void addNameValue(NameValuePair oNameValue) {
		m_oNameValues.add(oNameValue);
	}
	
	public void addNameValues(List<NameValuePair> oNameValues) {
		m_oNameValues.addAll(oNameValues);
	}
	
	public String getSavedFile() {
		return m_sSavedFile;
	}
	
	public void setSavedFile(String sSavedFile) {
		m_sSavedFile = sSavedFile;
	}
	
	public boolean isSavedFileExist() {
		
		String sSavedFile = null;
		// The saved name is relative and is joined to the shared saved folder, e.g. list.xml
		// becomes savedFolder/list.xml; a null or empty name yields false.
		if (m_sSavedFile != null && m_sSavedFile.length() > 0) {
			sSavedFile = CarrefourNetUtils.getSavedFolder()+"/"+m_sSavedFile;
		}
		
		File oSavedFile = null;
		if (sSavedFile != null && sSavedFile.length() > 0) {
			oSavedFile = new File(sSavedFile);
		}
		
		boolean bRet = false;
		if (oSavedFile != null) {
			if (oSavedFile.exists()) {
				bRet = true;
			}
		}
		
		return bRet;
	}
	
	public boolean isDetailable() {
		return m_bDetailable;
	}
	
	public void setDetailable(boolean bDetailable) {
		m_bDetailable = bDetailable;
	}
	
	public boolean isForceUpdate() {
		return m_bForceUpdate;
	}
	
	public void setForceUpdate(boolean bForceUpdate) {
		m_bForceUpdate = bForceUpdate;
	}
	
	public int getReadTimeout() {
		return m_iReadTimeout;
	}
	
	public void setReadTimeout(int iReadTimeout) {
		// Clamps to the range 1..10: 0 or -3 becomes 1, 15 becomes 10, 5 stays 5.
		if(1 > iReadTimeout) {
			iReadTimeout = 1;
		}
		
		m_iReadTimeout = (10 < iReadTimeout) ? 10 : iReadTimeout;
	}
	
	public int getProgress() {
		return m_iProgress;
	}
	
	public void setProgress(int iProgress) {
		m_iProgress = iProgress;
	}
	
	public String getProgressInfo() {
		return m_sProgressInfo;
	}
	
	public void setProgressInfo(String sProgressInfo) {
		m_sProgressInfo = sProgressInfo;
	}
	
	public int getCachedDataSize() {
		return m_oCachedDataSize;
	}
	
	public void setCachedDataSize(int oCachedDataSize) {
		m_oCachedDataSize = oCachedDataSize;
	}
	
	public byte[] getCachedData() {
		return m_oCachedData;
	}
	
	public void setCachedData(byte[] oCachedData) {
		m_oCachedData = oCachedData;
	}
	
	public void setCachedFile(String sCachedFile) {
		m_sCachedFile = sCachedFile;
	}
	
	public String getCachedFile() {
		return m_sCachedFile;
	}
	
	public XML.Doc getResponseDoc() {
		return m_oResponseDoc;
	}
	
	public boolean isUseSavedFile() {
		return m_bUseSavedFile;
	}
	
	public int getResult() {
		return m_iResult;
	}
	
	public void setResult(int iResult) {
		m_iResult = iResult;
	}
	
	public String getResultInfo() {
		return m_sResultInfo;
	}
	
	public void setResultInfo(String sResultInfo) {
		m_sResultInfo = sResultInfo;
	}
	
	public boolean isResponseParseOk() {
		return m_bResponseParseOk;
	}
	
	public String getResponseStatus() {
		return m_sResponseStatus;
	}
	
	public String getResponseMessage() {
		return m_sResponseMessage;
	}
	
	// 构造Request HttpData
	public int buildRequest() {
		// Returns 0 without doing anything here; subclasses can override it to fill in the URL and
		// parameters.
		return 0;
	}
	
	// 解析Response HttpData
	public int parseResponse() {
		if(DEBUG)Log.d(TAG, "parseResponse Enter"+"|m_iResult="+m_iResult+",m_sCachedFile="+m_sCachedFile);
		
		int iRet = -1;
		
		// SavedFile
		String sSavedFile = null;
		File oSavedFile = null;
		if (m_sSavedFile != null && m_sSavedFile.length() > 0) {
			if(DEBUG)Log.d(TAG, "parseResponse Debug"+"|m_sSavedFile="+m_sSavedFile);
			sSavedFile = CarrefourNetUtils.getSavedFolder()+"/"+m_sSavedFile;
			if (sSavedFile != null && sSavedFile.length() > 0) {
				oSavedFile = new File(sSavedFile);
			}
		}
		
		// ContentFile
		String sContentFile = null;
		// Falls back to the saved copy when the result is anything but 1 (NETWORK_SUCCESS) and
		// that copy exists; with a result of 1, or with no saved copy, the cached download is
		// read.
		if (1 != m_iResult && oSavedFile != null && oSavedFile.exists()) {
			sContentFile = sSavedFile;
			m_bUseSavedFile = true;
		} else {
			sContentFile = m_sCachedFile;
		}
		
		if(DEBUG)Log.d(TAG, "parseResponse Debug"+"|sContentFile="+sContentFile);
		
		// ResponseDoc
		if (sContentFile != null && sContentFile.length() > 0) {
			FileInputStream oFileInputStream = null;
			try {
				oFileInputStream = new FileInputStream(sContentFile);
				if (oFileInputStream != null) {
					XML oXml = new XML();
					if (oXml != null) {
						XML.Doc oXmlDoc = oXml.readXML(oFileInputStream, sContentFile);
						m_oResponseDoc = oXmlDoc;
					}
					
					// iRet becomes 0 once the file is opened and read without an exception, even
					// if readXML returned null, in which case the status lookup below is skipped.
					oFileInputStream.close();
					oFileInputStream = null;
					
					// 解析成功
					iRet = 0;
				}
				
				// Takes status and message from the first result element; a missing child ends in
				// the catch below, and iRet keeps the 0 already set.
				if (m_oResponseDoc != null) {
					ArrayList<XML.Doc.Element> oResult = m_oResponseDoc.get("result");
					if (oResult != null) {
						m_sResponseStatus = oResult.get(0).get("status").get(0).getValue();
						m_sResponseMessage = oResult.get(0).get("message").get(0).getValue();
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			// A stream is still open here only when reading threw before the normal close, so the
			// file handle is released anyway.
			if (oFileInputStream != null) 
			{
				try 
				{
					oFileInputStream.close();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		// CachedFile
		if(m_sCachedFile != null && m_sCachedFile.length() > 0)
		{
			File oCachedFile = new File(m_sCachedFile);
			
			// rename
			if (0 == iRet && m_oResponseDoc != null && oCachedFile != null && !m_bUseSavedFile && oSavedFile != null) 
			{
				// Moves the download to the saved path only after a successful parse of the cached
				// file itself; a successful rename nulls oCachedFile so the delete below skips it.
				if(DEBUG)Log.d(TAG, "parseResponse Debug"+"|rename,oSavedFile="+oSavedFile.getAbsolutePath());
				
				if(oCachedFile.renameTo(oSavedFile))
				{
					oCachedFile = null;
				}
			}
			
			// delete
			if(oCachedFile != null)
			{
				if(DEBUG)Log.d(TAG, "parseResponse Debug"+"|delete,m_sCachedFile="+m_sCachedFile);
				// Any cached file that was not renamed is removed: failed parses, downloads passed
				// over for the saved copy, and failed renames.
				oCachedFile.delete();
			}
		}
		
		// With the path cleared, finalize deletes nothing later and getCacheFileStr and
		// getCacheFileByte return null, so they must be called before parseResponse.
		m_sCachedFile = null;
		
		if(DEBUG)Log.d(TAG, "parseResponse Leave"+"|iRet="+iRet);
		
		return iRet;
	}
	
	public String getCacheFileStr() {
		String sRet = null;
		if (m_sCachedFile != null && m_sCachedFile.length() > 0) {
			sRet = FileUtil.readFile(m_sCachedFile);
		}
		return sRet;
	}
	
	public byte[] getCacheFileByte() {
		byte[] aRet = null;
		if (m_sCachedFile != null && m_sCachedFile.length() > 0) {
			aRet = FileUtil.getContentFromByteFile(m_sCachedFile);
		}
		return aRet;
	}
}
