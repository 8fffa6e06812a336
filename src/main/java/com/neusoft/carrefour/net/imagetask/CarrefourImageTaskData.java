/*
 * Holds one image request: URL, target file, retry budget, result flag and an index taken from
 * CarrefourNetUtils.getCounter(). The file is given either as a File or as a path that is turned
 * into a File lazily. CarrefourImageTask calls isExist to decide whether to download,
 * createNewFile to prepare the target, decTryTimes on failure and setResult to mark success.
 * buildRequest is a separate check-and-create that reports its outcome as a number.
 */
package com.neusoft.carrefour.net.imagetask;

import android.util.Log;

import com.neusoft.carrefour.net.asynctask.CarrefourNetUtils;

import java.io.File;

public class CarrefourImageTaskData {
	private static final boolean LOG = false;
	private static final String TAG = "CarrefourImageTaskData";
	/**
	 * Zero retries by default, so a failed download is not retried unless setTryTimes raises the
	 * count.
	 */
	private static final int C_TRY_TIMES = 0;

	/**
	 * Public and true by default, so both this class's logs and the task's debug logs are written
	 * unless a caller clears it.
	 */
	public boolean DEBUG = true;

	private long m_lIndex = -1;
	private int m_iTryTimes = C_TRY_TIMES; 

	private String m_sUrl = null;

	private String m_sFile = null;
	private File m_oFile = null;

	private boolean m_bResult = false;

	public CarrefourImageTaskData() {
		m_lIndex = CarrefourNetUtils.getCounter();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	public long getIndex() {
		return m_lIndex;
	}

	public int getTryTimes() {
		return m_iTryTimes;
	}

	/**
	 * Uses up one retry; after setTryTimes(2) it returns true twice, then false, giving three
	 * download attempts.
	 */
	public boolean decTryTimes() {
		boolean bRet = false;
		if(m_iTryTimes > 0) {
			m_iTryTimes --;
			bRet = true;
		}
		return bRet;
	}

	public void setTryTimes(int iTryTimes) {
		m_iTryTimes = (iTryTimes < 0) ? 0 : iTryTimes;
	}


	public String getUrl() {
		return m_sUrl;
	}

	public void setUrl(String sUrl) {
		m_sUrl = sUrl;
	}

	public File getFile() {
		return m_oFile;
	}

	public void setFile(File oFile) {
		m_oFile = oFile;
	}


	/**
	 * Only stores the path; m_oFile is built from it on the next isExist or buildRequest, and only
	 * when no File was set, so setFile(File) takes precedence.
	 */
	public void setFile(String sFile) {
		m_sFile = sFile;
	}

	public boolean isResultOk() {
		return m_bResult;
	}

	public void setResult(boolean bResult) {
		m_bResult = bResult;
	}

	final public boolean isExist() {
		if(DEBUG) {
			Log.d(TAG, ("isExist Enter|index="+m_lIndex)+",m_sFile="+m_sFile+",m_oFile="+m_oFile);
		}

		boolean bRet = false;

		if((null != m_sFile && (m_sFile.length() > 0)) && null == m_oFile) {
			m_oFile = new File(m_sFile);
		}
		// An empty file is the one executeLoop creates before its download is written, so it
		// doesn't count.
		if((null != m_oFile) && m_oFile.exists() && m_oFile.length() > 0) {
			bRet = true;
		}

		if(DEBUG) {
			Log.d(TAG, ("isExist Leave|index="+m_lIndex)+",bRet="+bRet);
		}

		return bRet;
	}
	
	final public boolean createNewFile() {
		if(DEBUG) {
			Log.d(TAG, ("createNewFile Enter|index="+m_lIndex)+",m_oFile="+m_oFile);
		}

		File oImageParent = null;
		Exception ex = null;
		boolean bRet = false;

		if(null != m_oFile) {

			oImageParent = new File(m_oFile.getParent());
			if(null != oImageParent && !oImageParent.exists()) {
				oImageParent.mkdirs();
			}

			try {
				// A file that already exists makes this return false, but bRet is still set, so
				// only an exception counts as failure.
				m_oFile.createNewFile();
				bRet = true;
			} catch(Exception ex2) {
				ex = ex2;
				ex.printStackTrace();
			}
		}

		if(DEBUG) {
			Log.d(TAG, ("createNewFile Leave|index="+m_lIndex)+",bRet="+bRet);
		}
		return bRet;
	}
	
	/**
	 * Returns 1 and marks the result true when the file exists, even if empty, unlike isExist.
	 * Returns 0 after creating the empty file, and -1 when no file is set or creation throws.
	 */
	final public int buildRequest() {
		if(DEBUG) {
			Log.d(TAG, ("buildRequest Enter|index="+m_lIndex)+",m_sFile="+m_sFile+",m_oFile="+m_oFile);
		}

		File oImageParent = null;
		Exception ex = null;
		int iRet = -1;


		if((null != m_sFile && (m_sFile.length() > 0)) && null == m_oFile) {
			m_oFile = new File(m_sFile);
		}
		if(null != m_oFile) {
			if(m_oFile.exists()) {
				m_bResult = true;
				if(DEBUG) {
					Log.d(TAG, ("buildRequest Leave|index="+m_lIndex)+",exist");
				}
				return 1;
			} else {
				if(DEBUG) {
					Log.d(TAG, ("buildRequest Debug|index="+m_lIndex)+",m_oFile="+m_oFile.getAbsolutePath());
				}	

				oImageParent = new File(m_oFile.getParent());
				if(null != oImageParent && !oImageParent.exists()) {
					if(DEBUG) {
						Log.d(TAG, ("buildRequest Debug|index="+m_lIndex)+",mkdirs");
					}
					oImageParent.mkdirs();
				}

				try {
					m_oFile.createNewFile();
					iRet = 0;
				} catch(Exception ex2) {
					ex = ex2;
					ex.printStackTrace();
				}
			}
		}

		if(DEBUG) {
			Log.d(TAG, ("buildRequest Leave|index="+m_lIndex)+",iRet="+iRet);
		}
		return iRet;
	}

	public int parseResponse() {
		// Always returns 0.
		return 0;
	}
}
