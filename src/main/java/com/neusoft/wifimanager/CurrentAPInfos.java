/*
 * Pairs a device MAC address with a list of Wi-Fi scan results.
 */
package com.neusoft.wifimanager;

import android.net.wifi.ScanResult;

import java.util.List;

public class CurrentAPInfos {
    public String macAddress;
    public List<ScanResult> apList;
}
