/*
 * Reads and writes app-wide flags and server address strings in the application's default
 * SharedPreferences rather than a named file. load must be called before any accessor; it fetches
 * the default preferences for the context and caches a single editor that every setter reuses.
 * Each setter writes one key and commits at once, ignoring the boolean that commit returns.
 * Boolean getters fall back to their own defaults and string getters to "" when a key is absent.
 */
package com.neusoft.carrefour.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class MyDefaultSharePreferences {
	private static final String TAG = "MyDefaultSharePreferences";
	private static SharedPreferences mPreferences;
	private static SharedPreferences.Editor mEditor;
	private static String PREFERENCES_USERINFO_NONEEDUSERINFO = "no_need_user_info";
	private static String PREFERENCES_ENTER_SHOP_PROMPT = "enter_shop_prompt";

	/**
	 * An exception here is only logged; mPreferences and mEditor then stay as they were, null on a
	 * first call, so accessors would throw NullPointerException.
	 */
	public static void load(Context context) {
		try {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			mEditor = mPreferences.edit();
		} catch (Exception e) {
			Log.e(TAG, " load :" + e);
		}
	}

	public static boolean getNoNeedUserInfo() {// 默认需要，false 表示需要，true 表示不需要
		return mPreferences.getBoolean(PREFERENCES_USERINFO_NONEEDUSERINFO, false);
	}

	public static void setNoNeedUserInfo(boolean isNoNeedUserInfo) {
		mEditor.putBoolean(PREFERENCES_USERINFO_NONEEDUSERINFO, isNoNeedUserInfo);
		mEditor.commit();
	}

	/**
	 * Defaults to true, so on a fresh install the prompt reads as enabled until false is stored.
	 */
	public static boolean getEnterShopPrompt() {
		return mPreferences.getBoolean(PREFERENCES_ENTER_SHOP_PROMPT, true);
	}

	public static void setEnterShopPrompt(boolean isEnterShopPrompt) {
		mEditor.putBoolean(PREFERENCES_ENTER_SHOP_PROMPT, isEnterShopPrompt);
		mEditor.commit();
	}

	/**
	 * Returns "" until the matching setter stores a value, so "" means nothing saved.
	 */
	public static String getCarrefourMac() {
		return mPreferences.getString("carrefour_mac", "");
	}

	public static void setCarrefourMac(String shopid) {
		mEditor.putString("carrefour_mac", shopid);
		mEditor.commit();
	}

	/**
	 * An empty string is returned until a version string has been saved.
	 */
	public static String getClientVersion() {
		return mPreferences.getString("client_version", "");
	}

	public static void setClientVersion(String clientVersion) {
		mEditor.putString("client_version", clientVersion);
		mEditor.commit();
	}

	/**
	 * This and the four address getters below each read their own key and return "" when unset, so
	 * callers see "" for an address that was never configured.
	 */
	public static String getNormalInsideIp() {
		return mPreferences.getString("ip_normal_inside", "");
	}

	public static void setNormalInsideIp(String ipNormalInside) {
		mEditor.putString("ip_normal_inside", ipNormalInside);
		mEditor.commit();
	}

	public static String getNormalOutsideIp() {
		return mPreferences.getString("ip_normal_outside", "");
	}

	public static void setNormalOutsideIp(String ipNormalOutside) {
		mEditor.putString("ip_normal_outside", ipNormalOutside);
		mEditor.commit();
	}

	public static String getShareIp() {
		return mPreferences.getString("ip_share_addrss", "");
	}

	public static void setShareIp(String ipShareAddrss) {
		mEditor.putString("ip_share_addrss", ipShareAddrss);
		mEditor.commit();
	}

	public static String getPushInsideIp() {
		return mPreferences.getString("ip_push_inside", "");
	}

	public static void setPushInsideIp(String ipPushInside) {
		mEditor.putString("ip_push_inside", ipPushInside);
		mEditor.commit();
	}

	public static String getPushOutsideIp() {
		return mPreferences.getString("ip_push_outside", "");
	}

	public static void setPushOutsideIp(String ipPushOutside) {
		mEditor.putString("ip_push_outside", ipPushOutside);
		mEditor.commit();
	}

	/**
	 * Same rule as the other address keys: "" until setIpInterface stores a value.
	 */
	public static String getIpInterface() {
		return mPreferences.getString("ip_interface", "");
	}

	public static void setIpInterface(String ipInterface) {
		mEditor.putString("ip_interface", ipInterface);
		mEditor.commit();
	}
	/**
	 * Defaults to true, unlike getNoNeedUserInfo which defaults to false.
	 */
	public static boolean getIsAddDefaultInvent() {
		return mPreferences.getBoolean("addDefaultInvent",true);
	}

	public static void setIsAddDefaultInvent(boolean isAdd) {
		mEditor.putBoolean("addDefaultInvent", isAdd);
		mEditor.commit();
	}

}
