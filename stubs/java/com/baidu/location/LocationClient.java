package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Baidu location SDK's client (the SDK is not served by any registry). There is
 * no positioning here: start() reports the position that a test sets with setLocation(), or else
 * the one the system properties baidu.location.lat, baidu.location.lng and baidu.location.city
 * give; with neither it reports nothing.
 */
public class LocationClient {
	private static BDLocation sLocation;

	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	public LocationClient(Context context) {
	}

	/** The position that every client reports from now on (null: none). */
	public static void setLocation(BDLocation location) {
		sLocation = location;
	}

	private static BDLocation currentLocation() {
		if (sLocation != null) {
			return sLocation;
		}
		String lat = System.getProperty("baidu.location.lat");
		String lng = System.getProperty("baidu.location.lng");
		if (lat == null || lng == null) {
			return null;
		}
		return new BDLocation(Double.parseDouble(lat), Double.parseDouble(lng),
				System.getProperty("baidu.location.city"));
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public LocationClientOption getLocOption() {
		return mOption;
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		mStarted = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				BDLocation location = currentLocation();
				if (!mStarted || location == null) {
					return;
				}
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	public void stop() {
		mStarted = false;
	}
}
