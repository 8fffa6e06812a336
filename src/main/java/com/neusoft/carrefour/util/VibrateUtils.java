package com.neusoft.carrefour.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * A null Vibrator is skipped silently, so a missing service leads to no vibration rather than a
 * crash.
 */
public class VibrateUtils {
	
	/**
	 * 获取震动器
	 * @param oContext
	 * @return
	 */
	public static Vibrator getVibrator( Context oContext )
	{
		Vibrator oVibrator = ( Vibrator ) oContext.getSystemService( Context.VIBRATOR_SERVICE );
		return oVibrator ;
	}
	
	/**
	 * 震动milliseconds毫秒
	 * @param oVibrator 系统震动器
	 * @param lMilliseconds 震动的毫秒数
	 */
	public static void vibrate( Vibrator oVibrator, long lMilliseconds )
	{
		if( oVibrator != null )
		{
			oVibrator.vibrate( lMilliseconds ) ;
		}
	}
	
	/**
	 * 震动
	 * @param oVibrator 系统震动器
	 * @param lPatterns 停止 开启 停止 开启  单位毫秒 偶数 停止奇数 开启
	 * @param isRepeat 设置是否重复震动 ture重复 false不重复
	 */
	public static void vibrate( Vibrator oVibrator, long[] lPatterns, boolean isRepeat )
	{
		if( oVibrator != null )
		{
			// Repeat index 1 loops from the second pattern entry onward. For {100,200,300}, after
			// one full pass it keeps repeating 200,300. -1 plays once.
			oVibrator.vibrate( lPatterns , isRepeat ? 1 :  - 1 ) ;
		}
	}

	/**
	 * 震动milliseconds毫秒
	 * @param oContext
	 * @param lMilliseconds 震动的毫秒数
	 */
	public static void vibrate( Context oContext, long lMilliseconds )
	{
		vibrate( getVibrator(oContext) , lMilliseconds ) ;
	}
	
	/**
	 * 震动
	 * @param oContext
	 * @param lPatterns 停止 开启 停止 开启  单位毫秒 偶数 停止奇数 开启
	 * @param isRepeat 设置是否重复震动 ture重复 false不重复
	 */
	public static void vibrate( Context oContext, long[] lPatterns, boolean isRepeat )
	{
		vibrate( getVibrator(oContext) , lPatterns  , isRepeat ) ;
	}
}
