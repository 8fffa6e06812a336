/*
 * Keeps update marker strings in the "dataUpdate" preferences file. There is one key each for
 * "adv", "dm" and "Category", plus one "map" key per shop. load must run first: it opens the file
 * in the caller's mode and caches one editor that every update method reuses, and commit writes
 * the value before the method returns. Every getter returns "0" when its key has never been
 * written.
 */
package com.neusoft.carrefour.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.neusoft.carrefour.data.UserData;

public class MyDataUpdateInfoPreferences {
	private static final String TAG = "MyDataUpdateInfoPreferences";
	public static SharedPreferences mPreferences;
	public static SharedPreferences.Editor mEditor;
	public static String PREFERENCES_USERINFO_TRACKING = "Tracking";
	public static String DATA_UPDATA_SharedPreferences ="dataUpdate";

	/**
	 * If opening the file throws, the error is only logged and both fields keep their old values,
	 * null on a first call, so later getters and setters throw NullPointerException.
	 */
	public static void load(Context context, int iMode) {
		try {
			mPreferences = context.getSharedPreferences(DATA_UPDATA_SharedPreferences, iMode);
			mEditor = mPreferences.edit();
		} catch (Exception e) {
			Log.e(TAG, " load :" + e);
		}
	}
	
	public static  void updateADVTimestamp(String timestamp) {
		MyDataUpdateInfoPreferences.mEditor.putString("adv", timestamp);
		MyDataUpdateInfoPreferences.mEditor.commit();
	}
	
	public static  String getADVTimestamp() {
		return MyDataUpdateInfoPreferences.mPreferences.getString("adv", "0");
	}
	
	public static  void updateDMTimestamp(String timestamp) {
		MyDataUpdateInfoPreferences.mEditor.putString("dm", timestamp);
		MyDataUpdateInfoPreferences.mEditor.commit();
	}
	
	public static  String getDMTimestamp() {
		return MyDataUpdateInfoPreferences.mPreferences.getString("dm", "0");
	}
	
	public static  void updateCategoryTimestamp(String timestamp) {
		MyDataUpdateInfoPreferences.mEditor.putString("Category", timestamp);
		MyDataUpdateInfoPreferences.mEditor.commit();
	}
	
	public static  String getCategoryTimestamp() {
		return MyDataUpdateInfoPreferences.mPreferences.getString("Category", "0");
	}
	
	public static  void updateMapTimestamp(String timestamp) {
		// The key is rebuilt from the shop id at each call, so a shop id of 12 gives "map12" and
		// each shop keeps its own value.
		MyDataUpdateInfoPreferences.mEditor.putString("map"+UserData.getShopId(), timestamp);
		MyDataUpdateInfoPreferences.mEditor.commit();
	}
	
	public static  String getMapTimestamp() {
		// The lookup only finds the stored value while UserData.getShopId() returns the same id
		// used when writing.
		return MyDataUpdateInfoPreferences.mPreferences.getString("map"+UserData.getShopId(), "0");
	}

}
