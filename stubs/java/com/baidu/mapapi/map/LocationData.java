package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's "my location" data (the SDK is not served by any registry).
 */
public class LocationData {
	public double latitude;
	public double longitude;
	public float accuracy;
	public float direction;
	public float speed;
	public int satellitesNum;
}
