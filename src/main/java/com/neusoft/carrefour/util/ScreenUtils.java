package com.neusoft.carrefour.util;

import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 
 * DisplayMetrics取得的屏幕宽度、高度、密度等
 *
 */
public class ScreenUtils {
	/**
	 * All values stay 0 (and mDm null) until init has been called.
	 */
	private static int mWidth;
	private static int mHeight;
	private static float mDensity;
	
	private static DisplayMetrics mDm = null;
	/**
	 * <b>描述：初始化屏幕信息参数</b>
	 * <p>
	 * 使用DisplayMetrics类中的属性来获取屏幕信息 <br>
	 * widthPixels和heightPixels表示屏幕的宽和高 <br>
	 * 
	 * </p>
	 * 
	 * @param wm
	 *            <br>
	 *            用来获取各种属性
	 * 
	 */
	public static void init(WindowManager wm) {
        // A new object is filled each time, so calling init again after a rotation replaces every
        // cached value together.
        DisplayMetrics dm = new DisplayMetrics();
    	wm.getDefaultDisplay().getMetrics(dm);
        mDm = dm;
        
    	mWidth = dm.widthPixels;
    	// Pixel sizes for the current orientation at the time of init; they are not refreshed on
    	// their own.
    	mHeight = dm.heightPixels;
    	// Scale factor, e.g. 2.0 means one dp is two pixels.
    	mDensity = dm.density;
	}

	/**
     * 
     * <b>描述：取得DisplayMetrics类</b>
     * <p>
     *
     * return DisplayMetrics<br>
     */
	public static DisplayMetrics getDm() {
	    
		return mDm;
	}

	/**
     * 
     * <b>描述：取得屏幕密度</b>
     * <p>
     *
     * return float<br>
     */
	public static float getDensity() {
	    
		return mDensity;
	}

	/**
     * 
     * <b>描述：取得屏幕宽度</b>
     * <p>
     *
     * return int<br>
     */
	public static int getWidth() {
	    
		return mWidth;
	}

	/**
     * 
     * <b>描述：取得屏幕高度</b>
     * <p>
     *
     * return int<br>
     */
	public static int getHeight() {
	    
		return mHeight;
	}
}
