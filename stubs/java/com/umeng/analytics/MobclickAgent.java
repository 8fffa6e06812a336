/*
 * Unlike the Umeng SDK, which records sessions, pages and events and sends them to its service,
 * every call here only writes one debug log line, and only after setDebugMode(true).
 */
package com.umeng.analytics;

import java.util.Map;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng analytics SDK (not served by any registry): only the calls the app makes
 * through MobclickAgentUtil. It sends nothing; each call is written to the log.
 */
public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static boolean sDebug;

	private static void log(String what) {
		if (sDebug) {
			Log.d(TAG, what);
		}
	}

	public static void setSessionContinueMillis(long millis) {
		log("setSessionContinueMillis " + millis);
	}

	public static void onError(Context context) {
		log("onError");
	}

	public static void updateOnlineConfig(Context context) {
		log("updateOnlineConfig");
	}

	public static void openActivityDurationTrack(boolean track) {
		log("openActivityDurationTrack " + track);
	}

	public static void setDebugMode(boolean debug) {
		sDebug = debug;
	}

	public static void onResume(Context context) {
		log("onResume " + context);
	}

	public static void onPause(Context context) {
		log("onPause " + context);
	}

	public static void onPageStart(String page) {
		log("onPageStart " + page);
	}

	public static void onPageEnd(String page) {
		log("onPageEnd " + page);
	}

	public static void onEvent(Context context, String eventId) {
		log("onEvent " + eventId);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		log("onEvent " + eventId + " " + map);
	}

	public static void onEvent(Context context, String eventId, String label) {
		log("onEvent " + eventId + " " + label);
	}

	public static void onEventBegin(Context context, String eventId) {
		log("onEventBegin " + eventId);
	}

	public static void onEventEnd(Context context, String eventId) {
		log("onEventEnd " + eventId);
	}

	public static void onEventBegin(Context context, String eventId, String label) {
		log("onEventBegin " + eventId + " " + label);
	}

	public static void onEventEnd(Context context, String eventId, String label) {
		log("onEventEnd " + eventId + " " + label);
	}

	public static void onKillProcess(Context context) {
		log("onKillProcess");
	}
}
