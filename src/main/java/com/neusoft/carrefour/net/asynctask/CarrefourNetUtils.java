/*
 * Static helpers shared by the network tasks: a wrapping sequence counter, lazily created cache
 * and saved-file folders under the cache document directory, and string helpers for image file
 * names, XML escaping and URL encoding round trips.
 */
package com.neusoft.carrefour.net.asynctask;

import com.neusoft.carrefour.util.AddressUtil;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class CarrefourNetUtils {
	private static final String TAG = "CarrefourNetUtils";
	private static final boolean LOG = false;
	
	private static String m_sSavedFolder = null;
	
	private static String m_sCacheFolder = null;
	private static int m_iConnectType = 0;
	
	private static long m_lCounter = 0;
	
	
	public static long getCounter() {
		// Returns the current value and then increments, restarting at 0 when the counter reaches
		// Long.MAX_VALUE or is negative, so returned values stay non-negative.
		if(Long.MAX_VALUE == m_lCounter || 0 > m_lCounter) {
			m_lCounter = 0;
		}
		
		return m_lCounter++;
	}
	
	public static void setConnectType(int iConnectType) {
		m_iConnectType = iConnectType;
	}
	
	public static int getConnectType() {
		return m_iConnectType;
	}
	
	public static String getCacheFolder() {
		// The path is fixed on the first call, so a later setConnectType does not move it; e.g.
		// type 2 gives docDir/2, and the folder is created if missing.
		if (m_sCacheFolder == null) {
			m_sCacheFolder = AddressUtil.getCacheDocDirectoryPath()+"/"+m_iConnectType;
			if (m_sCacheFolder != null) {
				File oCacheFolder = new File(m_sCacheFolder);
				if (!oCacheFolder.exists() || !oCacheFolder.isDirectory()) {
					oCacheFolder.mkdirs();
				}
			}
		}
		
		return m_sCacheFolder;
	}
	
	
	public static String getSavedFolder() {
		if (m_sSavedFolder == null) {
			m_sSavedFolder = AddressUtil.getCacheDocDirectoryPath();
			if (m_sSavedFolder != null) {
				File oSavedFolder = new File(m_sSavedFolder);
				if (!oSavedFolder.exists() || !oSavedFolder.isDirectory()) {
					oSavedFolder.mkdirs();
				}
			}
		}
		
		return m_sSavedFolder;
	}
	
	/**
	 *@param url
	 *图片的url
	 *功能:	根据url拿到图片的名字,由图片的url生成
	 *@return
	 *String
	 *图片的名字
	 */
	public static String getImageName(String url)
	{
		String filename = null;
		if (url != null)
		{
			int slash = url.lastIndexOf("/");
			int start = url.lastIndexOf(".");
			String filetype = start > slash ? url.substring(start) : "";
			filename = String.valueOf(url.hashCode())+filetype;
		}
		return filename;
	}
	
	
	
	/**
	 * @param name
	 *            返回值的名字
	 * @return 功能：1.把十进制数为38的字符转化成字符串&amp; ； 2.把十进制数为62的字符转化成字符串&gt; ；
	 *         3.把十进制数为60的字符转化成字符串&lt; ； 4.把十进制数为34的字符转化成字符串&quot ； 5.把十进制数为39的字符转化成字符串&apos ；
	 */
	public static String getXmlName(String name) {

		// A null name comes back as null; e.g. a<b becomes a&lt;b.
		if (name != null) {
			String xmlName = "";
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);

				if (c == 38) {
					xmlName += "&amp;";
				} else if (c == 62) {
					xmlName += "&gt;";
				} else if (c == 60) {
					xmlName += "&lt;";
				} else if (c == 34) {
					xmlName += "&quot;";
				} else if (c == 39) {
					xmlName += "&apos;";
				} else {
					xmlName += c;
				}
			}
			name = xmlName;
		}
		return name;
	}
	
	public static String toNetString(String s) {
		String sRet = null;
		
		try {
			sRet = URLEncoder.encode(s, "UTF-8");
			// Decoding what was just encoded gives back the input text; null is returned if either
			// step throws.
			sRet = URLDecoder.decode(sRet, "UTF-8");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return sRet;
	}
}
