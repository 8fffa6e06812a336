/*
 * Holds three log limits in the "ServerConfig" preferences file: a log time interval, an upload
 * maximum and a database maximum. load must run first and caches one editor shared by the setters,
 * each of which commits immediately. When a key is missing the getters supply 600000, -1 and 500.
 */
package com.neusoft.carrefour.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class MyServerConfigPreferences {
	private static final String TAG = "MyServerConfigPreferences";
	public static SharedPreferences mPreferences;
	public static SharedPreferences.Editor mEditor;
	public static String PREFERENCES_SERVER_CONFIG = "ServerConfig";
	public static String PREFERENCES_LOG_TIME_INTERVAL ="LogtimeInterval";
	public static String PREFERENCES_LOG_UPLOAD_MAX ="UploadMax";
	public static String PREFERENCES_LOG_DATABASE_MAX ="DatabaseMax";

	/**
	 * A failure here is only logged, leaving the fields null on a first call, so every getter and
	 * setter would then throw NullPointerException.
	 */
	public static void load(Context context, int iMode) {
		try {
			mPreferences = context.getSharedPreferences(PREFERENCES_SERVER_CONFIG, iMode);
			mEditor = mPreferences.edit();
		} catch (Exception e) {
			Log.e(TAG, " load :" + e);
		}
	}
	public static int  getLogTimeInterval(){
		// The default 600000 equals what setLogTimeInterval(10) stores: 10 * 60 * 1000.
		return MyServerConfigPreferences.mPreferences.getInt(PREFERENCES_LOG_TIME_INTERVAL, 600000);
	}
	// interval is given in minutes and stored in milliseconds
	public static void setLogTimeInterval(int timeinterval){
		// The multiplication is int arithmetic, so any value above 35791 wraps around; for example
		// 35792 stores -2147447296.
		MyServerConfigPreferences.mEditor.putInt(PREFERENCES_LOG_TIME_INTERVAL, timeinterval*60*1000);
		MyServerConfigPreferences.mEditor.commit();
	}
	public static int  getUploadMax(){
		// Returns -1 until setUploadMax stores a value.
		return MyServerConfigPreferences.mPreferences.getInt(PREFERENCES_LOG_UPLOAD_MAX, -1);
	}
	public static void setUploadMax(int uploadmaxnum){
		MyServerConfigPreferences.mEditor.putInt(PREFERENCES_LOG_UPLOAD_MAX, uploadmaxnum);
		MyServerConfigPreferences.mEditor.commit();
	}
	public static int  getDatabaseMax(){
		return MyServerConfigPreferences.mPreferences.getInt(PREFERENCES_LOG_DATABASE_MAX, 500);
	}
	public static void setDatabaseMax(int databasemaxnum){
		MyServerConfigPreferences.mEditor.putInt(PREFERENCES_LOG_DATABASE_MAX, databasemaxnum);
		MyServerConfigPreferences.mEditor.commit();
	}
}
