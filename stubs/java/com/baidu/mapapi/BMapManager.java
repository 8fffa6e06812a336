package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the Baidu map SDK's engine manager (the SDK is not served by any registry): it
 * checks no key with any server and lets the app's map code run.
 */
public class BMapManager {
	private final Context mContext;

	public BMapManager(Context context) {
		mContext = context;
	}

	public boolean init(String key, MKGeneralListener listener) {
		return mContext != null;
	}
}
