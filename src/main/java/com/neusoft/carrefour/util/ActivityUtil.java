/*
 * Keeps process-wide static registries: a set of names, a list of activities and one activity
 * marked as the current focus. Callers add and remove entries themselves. The counters report
 * sizes, dump logs each listed activity's title, and destroyAll calls finish on every listed
 * activity without emptying the list.
 */
package com.neusoft.carrefour.util;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ActivityUtil {
	private static final String TAG = "ActivityUtil";
	public static final boolean LOG = false;

	/**
	 * A set, so adding a name already present returns false and leaves the count unchanged.
	 */
	private static HashSet<String> m_oNormalList = new HashSet<String>();
	/**
	 * An ordered list that accepts the same activity twice; remove then drops only the first
	 * match.
	 */
	private static ArrayList<Activity> m_oActivityList = new ArrayList<Activity>();
	/**
	 * Only the two accessors below read or write this; add, remove and destroyAll leave it
	 * untouched.
	 */
	private static Activity m_oCurrentFocus = null;

	public static boolean addNormal(String sName) {
		boolean bRet = false;
		try {
			// A null name is ignored and reported as false rather than thrown.
			if (null != sName) {
				bRet = m_oNormalList.add(sName);
			}
		} catch (Exception ex) {
			Log.e(TAG, "addNormal Error|ex=" + ex);
		}
		return bRet;
	}

	public static boolean delNormal(String sName) {
		boolean bRet = false;
		try {
			if (null != sName) {
				bRet = m_oNormalList.remove(sName);
			}
		} catch (Exception ex) {
			Log.e(TAG, "delNormal Error|ex=" + ex);
		}
		return bRet;
	}

	public static int getNormalSum() {
		int iRet = 0;
		try {
			iRet = m_oNormalList.size();
		} catch (Exception ex) {
			Log.e(TAG, "getNormalSum Error|ex=" + ex);
		}

		return iRet;
	}

	public static Activity getCurrentFocus() {
		return m_oCurrentFocus;
	}

	public static void setCurrentFocus(Activity oCurrentFocus) {
		m_oCurrentFocus = oCurrentFocus;
	}

	public static boolean add(Activity oActivity) {

		boolean bRet = false;
		try {
			// A null activity is never stored, so every entry the loops below read was non-null
			// when it was added.
			if (null != oActivity) {
				bRet = m_oActivityList.add(oActivity);
			}
		} catch (Exception ex) {
			Log.e(TAG, "add Error|ex=" + ex);
		}
		return bRet;
	}

	public static boolean remove(Activity oActivity) {
		boolean bRet = false;
		try {
			if (null != oActivity) {
				bRet = m_oActivityList.remove(oActivity);
			}
		} catch (Exception ex) {
			Log.e(TAG, "remove Error|ex=" + ex);
		}
		return bRet;
	}

	public static int getSum() {
		int iRet = 0;
		try {
			iRet = m_oActivityList.size();
		} catch (Exception ex) {
			Log.e(TAG, "getSum Error|ex=" + ex);
		}

		return iRet;
	}

	/**
	 * Returns the shared list itself, so changes made through it change the registry and the
	 * counts.
	 */
	public static List<Activity> getActivityList() {
		return m_oActivityList;
	}

	public static void dump() {
		if (m_oActivityList != null && m_oActivityList.size() > 0) {
			Log.d(TAG, "dump Debug|dump begin, size="
					+ m_oActivityList.size());
			Activity oActivity;
			for (int i = 0; i < m_oActivityList.size(); i++) {
				oActivity = m_oActivityList.get(i);
				if (oActivity != null) {
					Log.d(TAG, "dump Debug|Title=" + oActivity.getTitle());
				}
			}
			Log.d(TAG, "dump Debug|dump end");
		}
	}

	/**
	 * Each activity only gets finish(); the entries stay listed until remove is called for them,
	 * so getSum still counts them afterwards.
	 */
	public static void destroyAll() {
		Activity oActivity;
		if (m_oActivityList != null && m_oActivityList.size() > 0) {
			for (int i = 0; i < m_oActivityList.size(); i++) {
				oActivity = m_oActivityList.get(i);
				if (oActivity != null) {
					oActivity.finish();
				}
			}
		}
	}
}
