package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu map SDK's map view (the SDK is not served by any registry). It draws no
 * map; it keeps the controller's centre and zoom and the overlays the app adds, and tap(GeoPoint)
 * hands a tap at a point to the overlays as the SDK does.
 */
public class MapView extends View {
	private static final String KEY_CENTER_LAT = "baidu.mapview.center.lat";
	private static final String KEY_CENTER_LNG = "baidu.mapview.center.lng";
	private static final String KEY_ZOOM = "baidu.mapview.zoom";

	private final MapController mController = new MapController();
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private int mRefreshCount;
	private boolean mDestroyed;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mController.getCenter();
	}

	public float getZoomLevel() {
		return mController.getZoomLevel();
	}

	public void refresh() {
		mRefreshCount++;
		invalidate();
	}

	/** How many times the app asked for a redraw. */
	public int getRefreshCount() {
		return mRefreshCount;
	}

	/** A tap at pt, handed to the marker overlays from the top down as the SDK does. */
	public boolean tap(GeoPoint pt) {
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			Overlay o = mOverlays.get(i);
			if (o instanceof ItemizedOverlay && ((ItemizedOverlay) o).dispatchTap(pt, this)) {
				return true;
			}
		}
		return false;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
		mDestroyed = true;
		mOverlays.clear();
	}

	public boolean isDestroyed() {
		return mDestroyed;
	}

	public void onSaveInstanceState(Bundle state) {
		GeoPoint center = mController.getCenter();
		if (center != null) {
			state.putInt(KEY_CENTER_LAT, center.getLatitudeE6());
			state.putInt(KEY_CENTER_LNG, center.getLongitudeE6());
		}
		state.putFloat(KEY_ZOOM, mController.getZoomLevel());
	}

	public void onRestoreInstanceState(Bundle state) {
		if (state.containsKey(KEY_CENTER_LAT)) {
			mController.setCenter(new GeoPoint(state.getInt(KEY_CENTER_LAT), state.getInt(KEY_CENTER_LNG)));
		}
		if (state.containsKey(KEY_ZOOM)) {
			mController.setZoom(state.getFloat(KEY_ZOOM));
		}
	}
}
