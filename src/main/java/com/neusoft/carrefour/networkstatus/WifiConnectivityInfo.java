/*
 * Decides whether the device is inside a shop by comparing the connected Wi-Fi SSID with
 * configured SSIDs and with SSIDs held on the user info. It also gets the device's Wi-Fi MAC
 * address, cached in preferences. The object is shared through instance(). setContext must come
 * before the no-argument getTerminalLocation and getSSID, which use the stored context. mLocateSts
 * keeps the latest location result for other readers.
 */
package com.neusoft.carrefour.networkstatus;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.preferences.MyDefaultSharePreferences;
import com.neusoft.carrefour.util.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于WLAN通信能力定位
 * 
 */
public class WifiConnectivityInfo {
    /**
     * Created lazily by instance() with an unsynchronized null check.
     */
    private static WifiConnectivityInfo mSelf = null;
    private String m_sMacAddress = "";
    /**
     * Filled once from Settings.SSIDList when the object is built, and never changed later.
     */
    private List<String> mSsidList = new ArrayList<String>();
    private Context mContext;
    public static final String TAG = "WifiConnectivityInfo";
    
    public int mLocateSts = LOCATE_STS_OUTSIDE;
    
    public WifiConnectivityInfo()
    {
        for(int i = 0;i<Settings.SSIDList.length;i++){
            mSsidList.add(Settings.SSIDList[i]);
        }
    }

    public static WifiConnectivityInfo instance()
    {
        if(mSelf==null)
            mSelf = new WifiConnectivityInfo();
        return mSelf;
    }

    public void setContext(Context context)
    {
        mContext = context;
    }

    /**
     * A cached preference value wins; WifiManager is asked only when the cached value is empty.
     * When the connection info is null, the address stays "" and the Wi-Fi retry below is skipped,
     * because that retry runs only on null. The retry switches Wi-Fi on and polls up to 10 times,
     * sleeping 300 ms between tries, which blocks the caller for up to about 2.7 seconds.
     */
    public String getMac(Context context)
    {
        MyDefaultSharePreferences.load(context);
        m_sMacAddress = MyDefaultSharePreferences.getCarrefourMac();
        if(m_sMacAddress.equals(""))
        {
            final WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if(info!=null){
                m_sMacAddress = info.getMacAddress();
                // The value is stored before the null check below, so a null address is also
                // written to preferences.
                MyDefaultSharePreferences.setCarrefourMac(m_sMacAddress);
            }
                
            if(m_sMacAddress==null && !getAirplaneMode(context))
            {
                // 尝试打开WIFI
                int count = 0;
                boolean macAvail = false;
                boolean state = WifiManagement.openWifi(context);
                if(state)
                {
                    while(true){
                        info = wifi.getConnectionInfo();
                        if(info!=null && info.getMacAddress()!=null){
                            m_sMacAddress = info.getMacAddress();
                            MyDefaultSharePreferences.setCarrefourMac(m_sMacAddress);
                            // Wi-Fi is switched off only after an address was read. If ten polls
                            // find none, it is left on.
                            WifiManagement.stopWifi(context);
                            macAvail = true;
                        }
                        count++;
                        // The count rises after each read, so ten tries mean ten reads and nine
                        // sleeps.
                        if(macAvail || count>=10)
                            break;
                        try {
                            Thread.sleep(300);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return m_sMacAddress;
    }

    /**
     * Returns "" when the context is null or the device isn't on Wi-Fi. A null SSID from WifiInfo
     * is returned as null.
     */
    private String getSSID(Context context)
    {
        String ssid = "";
        if(context!=null){
            if(!NetworkStatus.isWifi(context))
                return ssid;
            WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if(wifi!=null){
                WifiInfo info = wifi.getConnectionInfo();
                if(info!=null){
                    ssid = info.getSSID();
                }
            }
        }
        // 去除双引号和非法字符
        if(ssid!=null && ssid.length()>0){
            try {
                // If the replacement throws, the SSID keeps its raw form and is compared as it is.
                ssid = ssid.replaceAll("[^[0-9]|[a-zA-Z]|[_. -]]", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ssid;
    }

    /**
     * Reads the system airplane-mode setting. A missing value counts as 0, which means off.
     */
    private boolean getAirplaneMode(Context context)
    {
        int isAirplaneMode = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0);
        if(isAirplaneMode==1)
            return true;
        else
            return false;
    }

    public static final int LOCATE_STS_OUTSIDE      = 0;
    public static final int LOCATE_STS_INSIDE       = 1;
    public static final int LOCATE_STS_QUASI_INSIDE = 2;
    /**
     * Without an earlier setContext the stored context is null, so getSSID returns "" and the
     * result is outside.
     */
    public int getTerminalLocation()
    {
        return getTerminalLocation(mContext);
    }
    
    public String getSSID()
    {
        return getSSID(mContext);
    }

    /**
     * Inside only when the cleaned SSID exactly matches a non-empty configured entry or one of the
     * shop SSIDs the login answer gave; the quasi-inside state is never returned here. Also stores
     * the result in mLocateSts.
     */
    public int getTerminalLocation(Context context)
    {
        int condition = LOCATE_STS_OUTSIDE; // 1表示在店内，0表示不在店内
        String ssid = getSSID(context);
        if(ssid==null||ssid.equals(""))
            condition = LOCATE_STS_OUTSIDE;
        else{
            String sSsidItem = "";
            boolean find = false;
            // 配置的 SSID 加上登录时服务器下发的门店 SSID 列表
            List<String> oSsidList = new ArrayList<String>(mSsidList);
            if(UserData.getUserInfo().ssid!=null)
                oSsidList.addAll(UserData.getUserInfo().ssid);
            for(int i = 0;i<oSsidList.size();i++)
            {
                sSsidItem = oSsidList.get(i);
                if(sSsidItem==null||sSsidItem.equals(""))
                    continue;
                else
                {
                    // The match is exact and case-sensitive: a cleaned SSID "Shop_1" doesn't match
                    // an entry "shop_1".
                    if(sSsidItem.equals(ssid)){
                        find = true;
                        break;
                    }
                }
            }
            if(find)
                condition = LOCATE_STS_INSIDE;
            else
                condition = LOCATE_STS_OUTSIDE;
        }
        
        mLocateSts = condition;
        
        return condition;
    }

}
