/*
 * Holds device-wide state in static fields: an application context, a MAC address, an IMEI, a
 * network flag, a kept terminal-location value and whether the enter window has been shown. Other
 * code writes these through the setters and reads them from anywhere in the process. isInShop asks
 * WifiConnectivityInfo for the current terminal location and falls back to the context stored by
 * initalize when none is passed, so initalize should run before isInShop is called without a
 * context.
 */
package com.neusoft.carrefour.data;

import android.content.Context;
import android.os.Build;

import com.neusoft.carrefour.networkstatus.WifiConnectivityInfo;

import java.util.UUID;

/*****************************************************************************
 * プログラム詳細
 * 1. 目的: 端末情報を管理する。
 *****************************************************************************
 */
public class DeviceInfo {
    private static final String TAG = "DeviceInfo";
    private static final boolean LOG = false;

    /**
     * Set by the first successful initalize and cleared by uninitalize.
     */
    private static Context m_oContext = null;

    private static String m_sMacAddress = "";
    private static String m_sIMEI = "";

    private static boolean m_bIsNetworkAvailable = false;
    private static int m_iKeepTerminalLocation = 0;
    
    // For enter window's showing condition, true is showed, or false.
    private static boolean m_bIsEnterWindowShown = false;

    public DeviceInfo() {
    }

    public static boolean initalize(Context a_oContext) {
        boolean bRet = false;

        // Only the first non-null context is kept; later calls return false and change nothing
        // until uninitalize runs.
        if ((null == m_oContext) && (null != a_oContext)) {
            m_oContext = a_oContext;
            bRet = true;
        }

        return bRet;
    }

    public static boolean uninitalize() {

        m_oContext = null;

        return true;
    }

    public static String getPlatform() {
        String sRet = "android";

        return sRet;
    }

    public static String getMyUUID() {

        // A fresh random value is made on each call and is not stored, so it cannot serve as a
        // stable id.
        UUID uuid = UUID.randomUUID();

        return uuid.toString();
    }

    public static void setMacAddress(String a_sID) {
        // Null is ignored, which keeps the field non-null for getDeviceIdSimple.
        if (null != a_sID) {
            m_sMacAddress = a_sID;
        }
    }

    public static String getMacAddress() {
        return m_sMacAddress;
    }

    public static String getDeviceIdSimple() {
        // Strips the colons, so "aa:bb:cc" becomes "aabbcc"; the result is empty until
        // setMacAddress is called.
        return m_sMacAddress.replace(":", "");
    }

    public static void setIMEI(String a_sIMEI) {
        m_sIMEI = a_sIMEI;
    }

    public static String getIMEI() {
        return m_sIMEI;
    }

    public static boolean isNetworkAaviable() {
        return m_bIsNetworkAvailable;
    }

    public static void setNetworkAaviable(boolean aNetwork) {
        m_bIsNetworkAvailable = aNetwork;
    }

    public static int getSDKVersionNumber() {
        int nRet = 0;

        try {
            // Build.VERSION.SDK is a string; if it does not parse as an integer, the method
            // returns 0.
            nRet = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException nfe) {
            // nothing
        }

        return nRet;
    }

    public static boolean isInShop(Context a_oContext) {
        boolean bRet = true;

        Context oContext = a_oContext;
        if (null == oContext) {
            oContext = m_oContext;
        }
        
        // Gives true only when the location lookup returns 1; any other value gives false.
        if(1 == WifiConnectivityInfo.instance().getTerminalLocation(oContext))
            bRet = true;
        else
            bRet = false;

        return bRet;
    }
    
    public static int getKeepTerminalLocation(){
        return m_iKeepTerminalLocation;
    }
    
    public static void setKeepTerminalLocation(int iKeepTerminalLocation){
        m_iKeepTerminalLocation = iKeepTerminalLocation;
    }
    
    public static boolean isEnterWindowShown() {
        return m_bIsEnterWindowShown;
    }

    public static void setEnterWindowShown(boolean isShown) {
        DeviceInfo.m_bIsEnterWindowShown = isShown;
    }
}
