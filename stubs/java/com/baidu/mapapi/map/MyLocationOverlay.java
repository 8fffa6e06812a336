package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's "my location" overlay (the SDK is not served by any
 * registry): it keeps the location data the app sets. Nothing is drawn.
 */
public class MyLocationOverlay extends Overlay {
	private final MapView mMapView;
	private LocationData mData;

	public MyLocationOverlay(MapView mapView) {
		mMapView = mapView;
	}

	public void setData(LocationData data) {
		mData = data;
	}

	public LocationData getMyLocation() {
		return mData;
	}

	public MapView getMapView() {
		return mMapView;
	}

	protected boolean dispatchTap() {
		return false;
	}
}
