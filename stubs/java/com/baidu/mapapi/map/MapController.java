package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu map SDK's map controller (the SDK is not served by any registry): it
 * keeps the centre, zoom level and click setting the app gives.
 */
public class MapController {
	private GeoPoint mCenter;
	private float mZoom = 12;
	private boolean mClickEnabled;

	MapController() {
	}

	public void enableClick(boolean enable) {
		mClickEnabled = enable;
	}

	public boolean isClickEnabled() {
		return mClickEnabled;
	}

	public float setZoom(float zoom) {
		// 百度地图的级别范围为 3 到 19
		mZoom = Math.max(3, Math.min(19, zoom));
		return mZoom;
	}

	public float getZoomLevel() {
		return mZoom;
	}

	public void setCenter(GeoPoint center) {
		mCenter = center;
	}

	public void animateTo(GeoPoint center) {
		mCenter = center;
	}

	public GeoPoint getCenter() {
		return mCenter;
	}
}
