/*
 * Stores on/off switches for the push prompt and the compass in the "setting" preferences file.
 * Both default to true until set. load must run first; it caches one editor that both setters
 * reuse, committing after each write.
 */
package com.neusoft.carrefour.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class MySettingSharePreferences {
	private static final String TAG = "MySettingSharePreferences";
	public static SharedPreferences mPreferences;
	public static SharedPreferences.Editor mEditor;
	public static String SETTING_SharedPreferences ="setting";
	
	public static String PUSH_PROMPT_SETTING = "push_prompt";
	public static String GPS_VOICE_SETTING = "gps_voice_prompt";
	public static String COMPASS_SETTING = "compass_prompt";

	/**
	 * A failed open is only logged, leaving mPreferences and mEditor null on first use, so getters
	 * and setters would throw NullPointerException.
	 */
	public static void load(Context context, int iMode) {
		try {
			mPreferences = context.getSharedPreferences(SETTING_SharedPreferences, iMode);
			mEditor = mPreferences.edit();
		} catch (Exception e) {
			Log.e(TAG, " load :" + e);
		}
	}
	
	public static  boolean getSettingPushPrompt() {
		// Reads true on a fresh install, before setSettingPushPrompt has stored anything.
		return MySettingSharePreferences.mPreferences.getBoolean(PUSH_PROMPT_SETTING, true);
	}
	
	public static  void setSettingPushPrompt(boolean settingpushprmpt) {
		MySettingSharePreferences.mEditor.putBoolean(PUSH_PROMPT_SETTING, settingpushprmpt);
		MySettingSharePreferences.mEditor.commit();
	}

	public static  boolean getSettingCompass() {
		return MySettingSharePreferences.mPreferences.getBoolean(COMPASS_SETTING, true);
	}
	
	public static  void setSettingCompass(boolean settingcompass) {
		MySettingSharePreferences.mEditor.putBoolean(COMPASS_SETTING, settingcompass);
		MySettingSharePreferences.mEditor.commit();
	}
}
