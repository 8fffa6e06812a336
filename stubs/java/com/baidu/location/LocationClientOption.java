package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's options (the SDK is not served by any registry).
 */
public class LocationClientOption {
	private boolean mPoiExtraInfo;
	private String mAddrType;
	private int mTimeOut;

	public void setPoiExtraInfo(boolean poiExtraInfo) {
		mPoiExtraInfo = poiExtraInfo;
	}

	public void setAddrType(String addrType) {
		mAddrType = addrType;
	}

	public void setTimeOut(int timeOut) {
		mTimeOut = timeOut;
	}
}
