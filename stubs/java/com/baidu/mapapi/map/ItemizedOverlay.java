package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu map SDK's marker overlay (the SDK is not served by any registry): it keeps
 * the marker drawable and the items the app adds; a tap on the map view is handed to onTap(int)
 * for the item at that point, else to onTap(GeoPoint, MapView).
 */
public class ItemizedOverlay extends Overlay {
	private final Drawable mDefaultMarker;
	private final MapView mMapView;
	private final List<OverlayItem> mItems = new ArrayList<OverlayItem>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		mDefaultMarker = defaultMarker;
		mMapView = mapView;
	}

	public void addItem(OverlayItem item) {
		mItems.add(item);
	}

	public void addItem(List<OverlayItem> items) {
		mItems.addAll(items);
	}

	public boolean removeItem(OverlayItem item) {
		return mItems.remove(item);
	}

	public boolean removeAll() {
		mItems.clear();
		return true;
	}

	public OverlayItem getItem(int index) {
		return mItems.get(index);
	}

	public ArrayList<OverlayItem> getAllItem() {
		return new ArrayList<OverlayItem>(mItems);
	}

	public int size() {
		return mItems.size();
	}

	public Drawable getDefaultMarker() {
		return mDefaultMarker;
	}

	public MapView getMapView() {
		return mMapView;
	}

	protected boolean onTap(int index) {
		return false;
	}

	public boolean onTap(GeoPoint pt, MapView mapView) {
		return false;
	}

	/** What a tap at pt does: the item there gets onTap(index), an empty spot onTap(pt, view). */
	boolean dispatchTap(GeoPoint pt, MapView mapView) {
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).getPoint().equals(pt)) {
				return onTap(i);
			}
		}
		return onTap(pt, mapView);
	}
}
