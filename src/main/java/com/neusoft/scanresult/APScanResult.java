package com.neusoft.scanresult;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds one access point while averaging; tmplevel gathers one level per stored scan and level is
 * then set to their average.
 */
public class APScanResult implements Serializable {
	public String BSSID;
	// Service Set Identifier,an identifier of a specific WiFi network
	public String SSID;

	public String capabilities; // access point capabilities

	// relative signal strength(dBm)
	// no absolute levels in dBm since variation in wireless cards is expected
	// may be used only to compare the relative strength of detected networks i.e. > or <
	public int level;
	
	public int frequency;
	
	public ArrayList<Integer> tmplevel = new ArrayList<Integer>();
}
