/*
 * Keeps the client version and distribution channel in static fields that are set once and read
 * anywhere in the process; the channel also drives the channel check below.
 */
package com.neusoft.carrefour.data;

import android.util.Log;

public class AppData {
	
	private static String m_sClientVersion = "";
	private static String m_sAppChannel = "";
	
	private static boolean m_bIsAppChina = false;
	
	public AppData() {}
	
	public static void setAppChannel(String a_sAppChannel) {
		m_sAppChannel = a_sAppChannel;
	}
	
	public static String getAppChannel() {
		return m_sAppChannel;
	}
	
	public static void setClientVersion(String a_sClientVersion) {
		m_sClientVersion = a_sClientVersion;
	}
	
	public static String getClientVersion() {
		return m_sClientVersion;
	}
	
	public static boolean getIsAppChina() {
		Log.e("AppData", "m_sAppChannel = " + m_sAppChannel);
		// The comparison is case-sensitive, and the flag is recomputed on every call, so a later
		// setAppChannel is reflected; setAppChannel(null) makes this line throw
		// NullPointerException.
		if (m_sAppChannel.equals("appchina")) m_bIsAppChina = true;
		else m_bIsAppChina = false;
		return m_bIsAppChina;
	}
}
