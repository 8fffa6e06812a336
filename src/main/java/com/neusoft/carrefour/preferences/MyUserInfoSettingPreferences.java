/*
 * Keeps the user's shop id, shop name and two city strings, "my" city and current city, in the
 * "UserInfo" preferences file. load must be called first; it opens the file in the caller's mode
 * and caches one editor that every setter reuses, committing each value immediately. Every getter
 * returns "" when its key was never written, so "" stands for nothing chosen. Each value has its
 * own key, and writing one never changes another.
 */
package com.neusoft.carrefour.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class MyUserInfoSettingPreferences {
	private static final String TAG = "MyUserInfoSettingPreferences";
	public static SharedPreferences mPreferences;
	public static SharedPreferences.Editor mEditor;
	public static String PREFERENCES_USERINFO_NAME = "UserInfo";
	public static String PREFERENCES_USERINFO_MYSHOPNAME ="MyShopName";
	public static String PREFERENCES_USERINFO_MYSHOPID ="MyShopID";
	public static String PREFERENCES_USERINFO_MYCITY ="MyCity";
	public static String PREFERENCES_USERINFO_CURRCITY ="CurrCity";

	/**
	 * Exceptions are only logged; if this fails on a first call the fields stay null and every
	 * accessor throws NullPointerException.
	 */
	public static void load(Context context, int iMode) {
		try {
			mPreferences = context.getSharedPreferences(PREFERENCES_USERINFO_NAME, iMode);
			mEditor = mPreferences.edit();
		} catch (Exception e) {
			Log.e(TAG, " load :" + e);
		}
	}
	
	public static  String getMyShopId() {
		return MyUserInfoSettingPreferences.mPreferences.getString(PREFERENCES_USERINFO_MYSHOPID, "");
	}
	
	/**
	 * Shop id and shop name are separate keys, so storing a new id leaves the old name in place
	 * until setMyShopName is also called.
	 */
	public static  void setMyShopId(String userinfoshopid) {
		MyUserInfoSettingPreferences.mEditor.putString(PREFERENCES_USERINFO_MYSHOPID, userinfoshopid);
		MyUserInfoSettingPreferences.mEditor.commit();
	}

	public static  String getMyShopName() {
		return MyUserInfoSettingPreferences.mPreferences.getString(PREFERENCES_USERINFO_MYSHOPNAME, "");
	}
	
	public static  void setMyShopName(String userinfoshopname) {
		MyUserInfoSettingPreferences.mEditor.putString(PREFERENCES_USERINFO_MYSHOPNAME, userinfoshopname);
		MyUserInfoSettingPreferences.mEditor.commit();
	}
	public static  String getUserInfoMyCity() {
		return MyUserInfoSettingPreferences.mPreferences.getString(PREFERENCES_USERINFO_MYCITY, "");
	}
	
	public static  void setUserInfoMyCity(String userinfomycity) {
		MyUserInfoSettingPreferences.mEditor.putString(PREFERENCES_USERINFO_MYCITY, userinfomycity);
		MyUserInfoSettingPreferences.mEditor.commit();
	}
	public static  String getUserInfoCurrCity() {
		return MyUserInfoSettingPreferences.mPreferences.getString(PREFERENCES_USERINFO_CURRCITY, "");
	}
	
	/**
	 * Writing the current city leaves the stored "my" city untouched, so the two can differ.
	 */
	public static  void setUserInfoCurrCity(String currCity) {
		MyUserInfoSettingPreferences.mEditor.putString(PREFERENCES_USERINFO_CURRCITY, currCity);
		MyUserInfoSettingPreferences.mEditor.commit();
	}
}
