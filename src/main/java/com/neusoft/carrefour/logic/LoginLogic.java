/*
 * Wraps the login protocol and tracks pending logins in a static list shared by all instances.
 * buildRequest puts the instance at the front, and parseResponse removes it and records whether it
 * was the newest. A successful build clears the cached user's shop id and name and logs the user
 * out. Parsing then stores user info according to the status.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.UserInfoEntity;
import com.neusoft.carrefour.net.protocol.LoginProtocol;
import com.neusoft.carrefour.preferences.MyUserInfoSettingPreferences;

import java.util.ArrayList;

public class LoginLogic extends LoginProtocol {
	private static final String TAG = "LoginLogic";
	private static final boolean LOG = false;

	/**
	 * Newest login first; an instance is added even when the base build fails, and it stays in the
	 * list until its parseResponse runs.
	 */
	private static ArrayList<LoginLogic> m_lLoginLogics = new ArrayList<LoginLogic>();
	private boolean m_bRecentLogin = false;
	
	public static boolean isLogining() {
		return !m_lLoginLogics.isEmpty();
	}
	
	public boolean isRecentLogin() {
		return m_bRecentLogin;
	}
	
	@Override
	public int buildRequest() {
		int iRet = -1;
		m_lLoginLogics.add(0, this);
		if(super.buildRequest() == 0) {
			UserInfoEntity oUserInfoEntity = UserData.getUserInfo();
			if (oUserInfoEntity != null) {
				//换用户登录，当前守候shop_id及name初始化
				oUserInfoEntity.shop_id = "";
				oUserInfoEntity.shop_name = "";
			}
			UserData.Logout();
			iRet = 0;
		}

		return iRet;
	}

	@Override
	public int parseResponse() {
		int iRet = -1;

		// True only when no other login was built after this one. parseResponse must follow
		// buildRequest, or get(0) throws on an empty list.
		m_bRecentLogin = (this == m_lLoginLogics.get(0));
		m_lLoginLogics.remove(this);

		if(super.parseResponse() == 0) {
			ResultData oResultData = getResultData();
			if(oResultData != null) {
				if("201".equals(getResponseStatus())) {// query user info to login
					iRet = 0;
				} else if("301".equals(getResponseStatus())) {// change user, new user login.
					UserData.Logout();
					UserData.setUserInfo(oResultData);
					iRet = 0;
				} else if("200".equals(getResponseStatus()) && oResultData.isUserInfo()) {// query user info success.
					try {
						MyUserInfoSettingPreferences.load(m_oContext, 0);
						MyUserInfoSettingPreferences.setMyShopId(oResultData.my_shop_id);
						MyUserInfoSettingPreferences.setMyShopName(oResultData.my_shop_name);
						MyUserInfoSettingPreferences.load(m_oContext, 0);

						UserData.setUserInfo(oResultData);
						UserData.Login();
						iRet = 0;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Any other status with result data present still returns 0.
					iRet = 0;
				}
			}
		}

		return iRet;
	}
}
