/*
 * After a "200" response, marks user info as no longer needed and caches the submitted user info.
 * It broadcasts "MyShopChangedOutside" when the stored shop id differs from the submitted one.
 * Finally it saves the submitted shop id and name to preferences.
 */
package com.neusoft.carrefour.logic;

import android.content.Intent;

import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.net.protocol.ModifyUserInfoProtocol;
import com.neusoft.carrefour.preferences.MyDefaultSharePreferences;
import com.neusoft.carrefour.preferences.MyUserInfoSettingPreferences;

/**
 * 修改用户信息 Logic类
 */
public class ModifyUserInfoLogic extends ModifyUserInfoProtocol {
	private static final String TAG = "LoginLogic";
	private static final boolean LOG = false;

	@Override
	public int buildRequest() {
		int iRet = -1;
		if(super.buildRequest() == 0) {
			iRet = 0;
		}

		return iRet;
	}
	
	@Override
	public int parseResponse() {
		
		int iRet = -1;
		// 服务端结果处理
		if(super.parseResponse() == 0) {
			ResultData oResultData = getResultData();
			if(oResultData != null) {
				// Only a "200" status returns 0: any other means the change was not saved.
				if("200".equals(getResponseStatus())) {
					//修改成功后本地存储之前居住地与修改后的比较，判断是否向中心进行更换守候shop消息广播
					MyUserInfoSettingPreferences.load(m_oContext, 0);
					MyDefaultSharePreferences.setNoNeedUserInfo(true);
					UserData.setUserInfo(m_oUserInfoEntity);
					//居住地更换用户更换后
					String myShopIdOld = MyUserInfoSettingPreferences.getMyShopId();
					String myShopIdNew = m_oUserInfoEntity.my_shop_id;
					if(myShopIdOld != null && myShopIdNew != null && !myShopIdOld.equals("") && !myShopIdNew.equals("") && !myShopIdOld.equals(myShopIdNew)){

						Intent msgIntent=new Intent();
						msgIntent.setAction("MyShopChangedOutside");
						m_oContext.sendBroadcast(msgIntent);

					}

					MyUserInfoSettingPreferences.setMyShopName(m_oUserInfoEntity.my_shop_name);
					MyUserInfoSettingPreferences.setMyShopId(m_oUserInfoEntity.my_shop_id);
					iRet = 0;
				}
			}
		}
		
		return iRet;
	}
}
