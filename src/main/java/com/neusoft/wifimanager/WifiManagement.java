/*
 * Wraps Android's WifiManager for three tasks: checking that Wi-Fi is enabled, scanning, and
 * reading the local MAC address. Scan results come back sorted strongest signal first.
 */
package com.neusoft.wifimanager;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.neusoft.sort.SortByLevel;

import java.util.Collections;
import java.util.List;

public class WifiManagement {
	private WifiManager wifiManager = null;
	private List<ScanResult> apList = null;

	public WifiManagement(Context context) {
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

    public boolean isWifiEnabled() {
        boolean flag = false;
        // Only WIFI_STATE_ENABLED counts as enabled; enabling, disabling and unknown states all
        // return false.
        if(WifiManager.WIFI_STATE_ENABLED ==  wifiManager.getWifiState())
        {
            flag = true;
        }
		return flag;
	}
    
    public List<ScanResult> scan() {
        // startScan only requests a scan. getScanResults returns whatever the system holds now,
        // which may come from an earlier scan.
        wifiManager.startScan();
        
        apList = wifiManager.getScanResults();
        SortByLevel sbl = new SortByLevel();
        // getScanResults can return null, so sorting is skipped and null is passed back to the
        // caller.
        if(apList != null){
            Collections.sort(apList, sbl); // 加入排序
        }
        return apList;
    }

    public String getLocalMacAddress() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        
        return wifiInfo.getMacAddress();
    }
}
