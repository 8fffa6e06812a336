/*
 * Wraps the Umeng MobclickAgent analytics SDK in static methods, so callers report sessions, page
 * views and custom events through one place. init is meant to run first. It sets a ten-second
 * session continuation window, turns on error reporting, refreshes the online config, switches off
 * automatic per-activity duration tracking and sets debug mode from LOG. Because automatic
 * tracking is off, onResume and onPause report both the session and a page named after the
 * caller's simple class name, so they should be called in pairs from the same component. The event
 * methods forward an event ID, optionally with a label or a key-value map. The Begin/End pairs
 * time an event between two calls.
 */
package com.neusoft.carrefour.util;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/***
 * MobclickAgent工具类
 * <p>本类是对Umeng的通用类的封装，用来统计数字埋点 <p>
 *
 */
public class MobclickAgentUtil {

	/**
	 * Log tag used only by the onEvent overloads.
	 */
	private static final String TAG = "MobclickAgentUtil";

	/**
	 * A compile-time constant set to true, so event IDs are always written to logcat and init
	 * always enables the SDK's debug mode; setting it to false removes both.
	 */
	private static final boolean LOG = true;
	
	// 友盟统计事件ID
	public static final String EVENT_A1 = "a1";
	/**
	 * These strings are what callers pass as eventId, so changing a value changes the ID sent to
	 * the analytics service.
	 */
	public static final String EVENT_A2 = "a2";
	public static final String EVENT_A3 = "a3";
	public static final String EVENT_A4 = "a4";
	public static final String EVENT_A5 = "a5";
	public static final String EVENT_A6 = "a6";
	public static final String EVENT_A7 = "a7";
	public static final String EVENT_A8 = "a8";

	public static final String EVENT_B1 = "b1";
	public static final String EVENT_B2 = "b2";
	public static final String EVENT_B3 = "b3";
	public static final String EVENT_B4 = "b4";

	public static final String EVENT_C1 = "c1";
	public static final String EVENT_C2 = "c2";
	public static final String EVENT_C3 = "c3";
	public static final String EVENT_C4 = "c4";
	public static final String EVENT_C5 = "c5";

	public static final String EVENT_D1 = "d1";
	public static final String EVENT_D2 = "d2";
	public static final String EVENT_D3 = "d3";
	public static final String EVENT_D4 = "d4";
	public static final String EVENT_D5 = "d5";
	public static final String EVENT_D6 = "d6";
	public static final String EVENT_D7 = "d7";
	public static final String EVENT_D8 = "d8";
	public static final String EVENT_D9 = "d9";
	public static final String EVENT_D10 = "d10";
	public static final String EVENT_D11 = "d11";

	public static final String EVENT_E1 = "e1";

	public static final String EVENT_F1 = "f1";
	public static final String EVENT_F2 = "f2";
	public static final String EVENT_F3 = "f3";

	public static final String EVENT_G1 = "g1";
	public static final String EVENT_G2 = "g2";
	public static final String EVENT_G3 = "g3";

	/**
	 * 初始化MobclickAgent相关信息
	 * @param context
	 */
	public static void init(Context context){
		// 设置判断页面关闭的延迟时间
		MobclickAgent.setSessionContinueMillis(10000L);

	    // 开启错误统计
	    MobclickAgent.onError(context);
	    // 更新配置
	    MobclickAgent.updateOnlineConfig(context);
	    // 禁止默认的页面统计方式
	    MobclickAgent.openActivityDurationTrack(false);
	    // 开启debug 模式
	    MobclickAgent.setDebugMode(LOG);
	}	
	
	/**
     * <b>描述：App Resume的时候调用该方法</b>
     * <p>
     *  1.以类名（不含包名）作为页面名开始页面统计<br>
     *
     * @param context
     */
	public static void onResume(Context context){
		MobclickAgent.onResume(context);
		String pageName = context.getClass().getName();
		// Strips the package from the class name. For "com.example.HomeActivity", lastIndexOf(".")
		// is 11, so the substring starts at 12 and gives "HomeActivity". With no dot, lastIndexOf
		// returns -1 and the whole name is kept.
		String str = pageName.substring(pageName.lastIndexOf(".")+1, pageName.length());
		// This page start is paired with the onPageEnd in onPause, which derives the same name
		// from the same class.
		MobclickAgent.onPageStart(str);
	}
	
	/**
     * <b>描述：App Pause的时候调用该方法</b>
     * <p>
     *  1.以类名（不含包名）作为页面名结束页面统计<br>
     *
     * @param context
     */
	public static void onPause(Context context){
		MobclickAgent.onPause(context);
		String pageName = context.getClass().getName();
		// Same derivation as in onResume, so a context of the same class ends the page it started.
		String str = pageName.substring(pageName.lastIndexOf(".")+1, pageName.length());
		MobclickAgent.onPageEnd(str);
	}
	
	/**
     * <b>描述：onPause的时候用于页面End</b>
     * <p>
     *
     * @param name
     */
	public static void onPageEnd(String name){
		// For page names chosen by the caller rather than derived from a Context class; the name
		// must equal the one given to onPageStart.
		MobclickAgent.onPageEnd(name);
	}
	
	/**
     * <b>描述：onResume的时候用于页面start</b>
     * <p>
     *
     * @param name
     */
	public static void onPageStart(String name){
		// Must be matched by onPageEnd with the identical string.
		MobclickAgent.onPageStart(name);
	}
	
	/**
     * <b>描述：onEvent函数</b>
     * <p>
     *
     * @param context
     * @param eventId
     */
	public static void onEvent(Context context, String eventId){
		// Only the ID is logged; the label and map variants log their own forms.
		if(LOG) Log.d(TAG, "eventId="+eventId);
		MobclickAgent.onEvent(context, eventId);
	}
	
	/**
     * <b>描述：onEvent函数</b>
     * <p>
     *
     * @param context
     * @param eventId
     * @param map
     */
	public static void onEvent(Context context, String eventId, HashMap<String, String> map){
		// The suffix is appended straight after the ID, and the map contents are not logged.
		if(LOG) Log.d(TAG, "eventId="+eventId+"HashMap function");
		MobclickAgent.onEvent(context, eventId, map);
	}
	
	/**
     * <b>描述：onEvent函数</b>
     * <p>
     *
     * @param context
     * @param eventId
     * @param label
     */
	public static void onEvent(Context context, String eventId, String label){
		if(LOG) Log.d(TAG, "eventId="+eventId+",label="+label);
		MobclickAgent.onEvent(context, eventId, label);
	}
	
	/**
     * <b>描述：onEventBegin函数</b>
     * <p>
     *
     * @param context
     * @param eventId
     */
	public static void onEventBegin(Context context, String eventId){
		// Starts timing; the matching onEventEnd must use the same eventId.
		MobclickAgent.onEventBegin(context, eventId);
	}
	
	/**
     * <b>描述：onEventEnd函数</b>
     * <p>
     *
     * @param context
     * @param eventId
     */
	public static void onEventEnd(Context context, String eventId){
		MobclickAgent.onEventEnd(context, eventId);
	}
	
	/**
     * <b>描述：onEventBegin函数</b>
     * <p>
     *
     * @param context
     * @param eventId
     * @param flag
     */
	public static void onEventBegin(Context context, String eventId, String flag){
		// The end call passes the same eventId and flag as this call so the two can be paired.
		MobclickAgent.onEventBegin(context, eventId, flag);
	}
	
	/**
     * <b>描述：onEventEnd函数</b>
     * <p>
     *
     * @param context
     * @param eventId
     * @param flag
     */
	public static void onEventEnd(Context context, String eventId, String flag){
		MobclickAgent.onEventEnd(context, eventId, flag);
	}
	
	/**
     * <b>描述：onKillProcess函数</b>
     * <p>
     *
     * @param context
     */
	public static void onKillProcess(Context context){
		MobclickAgent.onKillProcess(context);
	}
}
