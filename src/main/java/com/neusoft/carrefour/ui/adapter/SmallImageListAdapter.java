/*
 * Abstract base for list adapters that show small images; one static bitmap cache is shared by
 * every subclass and every instance, and release() frees it for all of them at once.
 */
package com.neusoft.carrefour.ui.adapter;

import com.neusoft.carrefour.data.BitmapCache;

public abstract class SmallImageListAdapter extends CarrefourBaseAdapter
{
	private static final String TAG = "SmallImageListAdapter";
	private static final boolean LOG = false;
	
	// 存放缓存图片的容器
	protected static BitmapCache m_oBitmapCache = new BitmapCache();

	/**
	 * Clears the shared cache for every adapter built on this class, including adapters that are
	 * still on screen.
	 */
	public static void release()
	{
		m_oBitmapCache.release();
	}

}
