/*
 * Gives its subclasses one static BitmapCache shared by every instance of every subclass, and a
 * static release that releases that cache.
 */
package com.neusoft.carrefour.ui.adapter;

import com.neusoft.carrefour.data.BitmapCache;

public abstract class DetailGalleryAdapter extends CarrefourBaseAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = "DetailGalleryAdapter";
	@SuppressWarnings("unused")
	private static final boolean LOG = false;

	protected static BitmapCache m_oBitmapCache = new BitmapCache();

	public static void release() {
		m_oBitmapCache.release();
	}
}
