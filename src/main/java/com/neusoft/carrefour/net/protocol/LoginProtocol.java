/*
 * Logs the device in by MAC address and OS tag and turns the server's reply into a ResultData, a
 * UserInfoEntity carrying member profile, app update, Wi-Fi SSID, shop and city data. setContext
 * must be called before parsing a reply with user info, because the sex labels and the birthday
 * format come from app resources. parseResponse branches on the response status first: 201 and 301
 * return early with little or no data. Any other status fills the profile and then the optional
 * update, SSID, shop and city sections.
 */
package com.neusoft.carrefour.net.protocol;

import android.content.Context;
import android.util.Log;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.entity.UserInfoEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;
import com.neusoft.carrefour.xml.XML.Doc.Element;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * 로그인 프로토콜
 * 
 */
public class LoginProtocol extends CarrefourAsyncTaskData {
	/** ログ出力フラグ */
	private static final boolean LOG = false;
	/** TAG */
	private static final String TAG = LoginProtocol.class.getSimpleName();
	/** Context */
	protected Context m_oContext = null;
	
	/**
	 * Context 설정
	 */
	public void setContext(Context inContext) {
		m_oContext = inContext;
	}

	/** 取得結果 */
	private ResultData m_oResultData = null;

	/**
	 * 取得結果クラス(ゲッターメソッド)
	 */
	public class ResultData extends UserInfoEntity{
		/**  유저 정보 가져왔는지 */
		private boolean m_bUserInfo = false;

		/**
		 * True only once a result.userInfo section was found and its parsing began.
		 */
		public boolean isUserInfo() {
			return m_bUserInfo;
		}
	}

	/**
	 * 取得結果クラス(ゲッター)
	 * 
	 * @return 取得結果
	 */
	public ResultData getResultData() {
		return m_oResultData;
	}

	/**
	 * AsyncTask リクエストパラメータ部作成
	 * 
	 * @see #addNameValue(NameValuePair)
	 */
	@Override
	public int buildRequest() {
		// Returns 0 when the URL and both parameters were added, and -1 when base setup fails.
		int iRet = -1;

		if (super.buildRequest() == 0) {
			String sSrv = AddressUtil.getHttpAddr();
			String sURL = sSrv + "login.do";
			setUrl(sURL);

			// MACアドレス
			addNameValue(new BasicNameValuePair("mac", DeviceInfo
					.getMacAddress()));
			// os标志
			addNameValue(new BasicNameValuePair("os", "android"));
			iRet = 0;
		}

		return iRet;
	}

	/**
	 * AsyncTask レスポンス解析（会员信息、更新信息、SSID、卖场、城市）
	 */
	@Override
	public int parseResponse() {
		// Returns -1 when the base parse fails or no document exists. Otherwise it stores a
		// ResultData and returns 0, even if parsing threw partway.
		int iRet = -1;
		if (super.parseResponse() != 0) {
			return iRet;
		}
		
		XML.Doc oDoc = getResponseDoc();
		if (oDoc == null) {
			return iRet;
		}
		
		ResultData oResultData = new ResultData();

		try {
			UserInfoEntity oUserInfo = oResultData;			
			ArrayList<XML.Doc.Element> resultInfo = oDoc.get("result");
			// The result element is fetched before the status check. A reply without result
			// therefore throws here and is caught below, leaving an empty ResultData.
			XML.Doc.Element resultElement = resultInfo.get(0);
			
			String sStatus = this.getResponseStatus();
			// Status 201 yields an empty ResultData with isUserInfo false and m_bResponseParseOk
			// unset.
			if ("201".equals(sStatus)) {
				m_oResultData = oResultData;
				return 0;
			}
			else if ("301".equals(sStatus)) {
				// Status 301 means a forced update: userId is set to the marker "update", isforce
				// to "1", and url comes from result.url.
				oUserInfo.userId = "update";
				oUserInfo.hasUpdate = true;
				oUserInfo.isforce = "1";
				oUserInfo.url = resultElement.get("url").get(0).getValue();
				
				// 提示有新版本
				m_oResultData = oResultData;
				return 0;
			}
			
			ArrayList<XML.Doc.Element> contentProductInfo = oDoc.get("result.userInfo");
			if (contentProductInfo == null) {
				m_oResultData = oResultData;
				return 0;
			}
			// From here a missing field throws out to the outer catch, keeping whatever was filled
			// so far.
			oResultData.m_bUserInfo = true;
			
			int i = 0;
			int isize = contentProductInfo.size();
			
			// Every userInfo element writes into the same fields, so with several elements the
			// last one wins.
			for (i = 0; i < isize; i++) {
				XML.Doc.Element userInfo = contentProductInfo.get(i);
				
				oUserInfo.userId = userInfo.get("userId").get(0).getValue();
				if (oUserInfo.userId == null) {
					oUserInfo.userId = "";
				}
				
				oUserInfo.phone = userInfo.get("phone").get(0).getValue();
				// The server may send the literal text "null" for phone, which is cleared the same
				// way as a real null.
				if (oUserInfo.phone == null || oUserInfo.phone.equals("null")) {
					oUserInfo.phone = "";
				}
				
				// 用户
				oUserInfo.username = userInfo.get("username").get(0).getValue();
				if (oUserInfo.username == null) {
					oUserInfo.username = "";
				}
				
				// 性别
				String sex = userInfo.get("sex").get(0).getValue();
				// Maps the server code to a display label: "M" takes entry 0 and "F" entry 1 of
				// R.array.user_sex, and any other value, such as "U", becomes "".
				if ("M".equals(sex)) {
					oUserInfo.sex = m_oContext.getResources().getStringArray(R.array.user_sex)[0];
				}
				else if ("F".equals(sex)) {
					oUserInfo.sex = m_oContext.getResources().getStringArray(R.array.user_sex)[1];
				}
				else {
					oUserInfo.sex = "";
				}
				
				// 생년월일
		        DateFormat df = new SimpleDateFormat(
		        		m_oContext.getResources().getString(R.string.userinfo_birthday_formate));
				// A birthday that is missing or does not match the resource format is caught here
				// and stored as null, instead of aborting the whole parse.
				try {
					oUserInfo.birthday = df.parse(userInfo.get("birthday").get(0).getValue());
				} catch (Exception e) {
					e.printStackTrace();
					oUserInfo.birthday = null;
				}
				
				// 邮箱
				oUserInfo.mail = userInfo.get("mail").get(0).getValue();
				if (oUserInfo.mail == null) {
					oUserInfo.mail = "";
				}
				
				// 签名
				oUserInfo.signature = userInfo.get("signature").get(0).getValue();
				if (oUserInfo.signature == null) {
					oUserInfo.signature = "";
				}
				
				// 城市
				try {
					// my_city has its own catch, so a missing city becomes "" rather than
					// aborting. push_id below gets no null default.
					oUserInfo.my_city = userInfo.get("my_city").get(0).getValue();
				}
				catch(Exception e) {
					e.printStackTrace();
					oUserInfo.my_city = "";
				}
				
				// push id
				oUserInfo.push_id = userInfo.get("push_id").get(0).getValue();
				
				// 매장 id
				oUserInfo.my_shop_id = userInfo.get("my_shop_id").get(0).getValue();
				if (oUserInfo.my_shop_id == null) {
					oUserInfo.my_shop_id = "";
				}
				
				// 매장명
				oUserInfo.my_shop_name = userInfo.get("my_shop_name").get(0).getValue();
				if (oUserInfo.my_shop_name == null) {
					oUserInfo.my_shop_name = "";
				}
			}
			ArrayList<XML.Doc.Element> contentUpdateInfo = oDoc
					.get("result.updateinfo");
			if (contentUpdateInfo != null) {
				for (i = 0; i < contentUpdateInfo.size(); i++) {
					XML.Doc.Element updateInfo = contentUpdateInfo.get(i);	
					try {
						String url = "";
						url = updateInfo.get("url").get(0).getValue();	
						// An empty or unreadable url means the app is current. A non-empty one
						// flags an optional update with isforce "0", unlike the "1" set for status
						// 301. Each updateinfo element overwrites the previous one.
						if (url == null || url.equals("")) {
							Log.e(TAG, "The version is new!");
							oUserInfo.hasUpdate = false;
							oUserInfo.isforce = "";
							oUserInfo.url = "";
						} else {
							Log.e(TAG, "url = " + url);
							oUserInfo.hasUpdate = true;
							oUserInfo.isforce = "0";
							oUserInfo.url = url;
						}
					} catch (Exception e) {
						e.printStackTrace();
						oUserInfo.hasUpdate = false;
						oUserInfo.isforce = "";
						oUserInfo.url = "";
					}					
				}
			}
			// Collects the ssid of every ssidinfo element in document order; ssid is left
			// untouched when the section is absent.
			ArrayList<XML.Doc.Element> contentSsidInfo = oDoc.get("result.ssidList.ssidinfo");
			if (contentSsidInfo != null) {
				ArrayList<String> ssidList = new ArrayList<String>();
				for (i = 0; i < contentSsidInfo.size(); i++) {
					XML.Doc.Element ssidInfo = contentSsidInfo.get(i);
					ssidList.add(ssidInfo.get("ssid").get(0).getValue());
				}
				oUserInfo.ssid = ssidList;
			}
			// shop_id, shop_name and city come from top-level result elements, separate from
			// my_shop_id and my_shop_name inside userInfo. Each is set only when present, and null
			// becomes "".
			ArrayList<XML.Doc.Element> shopIdInfo = oDoc.get("result.shop_id");
			if (shopIdInfo != null) {
				oUserInfo.shop_id = shopIdInfo.get(0).getValue();
				if (oUserInfo.shop_id == null) {
					oUserInfo.shop_id = "";
				}
			}
			ArrayList<XML.Doc.Element> shopNameInfo = oDoc.get("result.shop_name");
			if (shopNameInfo != null) {
				oUserInfo.shop_name = shopNameInfo.get(0).getValue();
				if (oUserInfo.shop_name == null) {
					oUserInfo.shop_name = "";
				}
			}
			ArrayList<XML.Doc.Element> cityInfo = oDoc.get("result.city");
			if (cityInfo != null) {
				oUserInfo.city = cityInfo.get(0).getValue();
				if (oUserInfo.city == null) {
					oUserInfo.city = "";
				}
			}
			
			// Reached only when every section parsed without throwing.
			m_bResponseParseOk = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		m_oResultData = oResultData;
		iRet = 0;
		
		return iRet;		
	}

}
