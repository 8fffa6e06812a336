/*
 * Remembers the current shopping list id in the "rememberInfo" preferences file. Calls must go
 * initalize, then load, then set or get. Until load succeeds, the getter returns null and the
 * setter returns false instead of throwing. Each write makes a fresh editor.
 */
package com.neusoft.carrefour.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class MyRememberInfoPreferences {
	private static final boolean LOG = false;
	private static final String TAG = "MyRememberInfoPreferences";
	private static Context m_oContext = null;
	private static int m_iMode = Context.MODE_PRIVATE;
	private static SharedPreferences m_oPreferences = null;

	/**
	 * 参数说明:
	 * 1. Context oContext 上下文
	 * 2. int iMode 模式
	 * 
	 * 返回值: boolean 初始化结果,成功返回true，否则返回false
	 */
	public static boolean initalize( Context oContext, int iMode ) {
		// Only the first non-null context is kept; later calls return false and leave it unchanged
		// until uninitalize clears it.
		boolean bRet = false;

		if ( m_oContext == null ) {
			if ( oContext != null ) {
				m_oContext = oContext;

				bRet = true;
			}
		}

		return bRet;
	}
	
	/**
	 * Clears only the context, so preferences already loaded stay usable; unload is what makes set
	 * return false and get return null until load runs again.
	 */
	public static boolean uninitalize() {
		m_oContext = null;

		return true;
	}
	
	public static boolean load() {
		boolean bRet = false;

		if ( m_oContext != null ) {
			try {
				// Opens the file with m_iMode, which stays MODE_PRIVATE.
				m_oPreferences = m_oContext.getSharedPreferences( REMEMBERINFO_DOC, m_iMode );
				bRet = true;
			} catch( Exception ex ) {
				ex.printStackTrace();
			}
		}

		return bRet;
	}

	public static void unload() {
		m_oPreferences = null;
	}

	public static boolean setCurrentShoppingList( String sShoppingListID ) {
		boolean bRet = false;

		if ( m_oPreferences != null ) {
			SharedPreferences.Editor oEditor = m_oPreferences.edit();
			if ( oEditor != null ) {
				oEditor.putString( "ShoppingListID", sShoppingListID );
				// Returns commit's own result, so false can also mean the write to disk failed.
				bRet = oEditor.commit();
			}
		}

		return bRet;
	}

	public static String getCurrentShoppingList() {
		String sRet = null;

		if ( m_oPreferences != null ) {
			// Null comes back both when nothing was loaded and when no id was ever stored.
			sRet = m_oPreferences.getString( "ShoppingListID", null );
		}

		return sRet;
	}

	private static final String REMEMBERINFO_DOC = "rememberInfo";
}
