package com.baidu.mapapi;

/**
 * Stand-in for the Baidu map SDK's engine listener (the SDK is not served by any registry).
 */
public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
