/*
 * Sends the member's edited profile to modifyUserInfo.do. Both setContext and setUserInfoEntity
 * must be called before buildRequest, since it reads the entity's fields and uses app resources to
 * turn the sex label and birthday back into the wire form that LoginProtocol decodes.
 * parseResponse reads nothing from the reply beyond confirming a document exists, and stores an
 * empty ResultData.
 */
package com.neusoft.carrefour.net.protocol;

import android.content.Context;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.UserInfoEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML.Doc;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.http.message.BasicNameValuePair;

/**
 *    修改个人信息
 */
public class ModifyUserInfoProtocol extends CarrefourAsyncTaskData{
	/** ログ出力フラグ */
	private static final boolean LOG = false;
	/** TAG */
	private static final String TAG = ModifyUserInfoProtocol.class.getSimpleName();
	/** Context */
	protected Context m_oContext = null;
	/** アップデーティングの一般会員の情報のデータモデル */
	protected UserInfoEntity m_oUserInfoEntity = null;
	
	/**
	 * Context 설정
	 */
	public void setContext(Context inContext) {
		m_oContext = inContext;
	}

	/**
	 * 更新会员信息数据模型(セッター)
	 */
	public void setUserInfoEntity(UserInfoEntity inUserInfoEntity) {
		m_oUserInfoEntity = inUserInfoEntity;
	}
	
	/** 取得結果 */
	private ResultData m_oResultData = null;

	/**
	 * 取得結果クラス
	 */
	public class ResultData {
		
	}

	/**
	 * 取得結果クラス(ゲッター)
	 * @return 取得結果
	 */
	public ResultData getResultData() {
		return m_oResultData;
	}

	/**
	 * AsyncTask リクエストヘッダ部作成
	 * @see #addNameValue(NameValuePair)
	 */
	@Override
	public int buildRequest() {
		// Returns 0 after adding all parameters, and -1 when base setup fails.
		int iRet = -1;

		if (super.buildRequest() == 0) {
			String sSrv = AddressUtil.getHttpAddr();
			String sURL = sSrv + "modifyUserInfo.do";
			setUrl(sURL);

			// 会员ID
			addNameValue(new BasicNameValuePair("userId", m_oUserInfoEntity.userId));	
			// 会员名
			addNameValue(new BasicNameValuePair("name", m_oUserInfoEntity.username));
			// 性别
			String []aryShop = m_oContext.getResources().getStringArray(R.array.user_sex);
			if (m_oUserInfoEntity.sex.equals(aryShop[0])) {
				addNameValue(new BasicNameValuePair("sex", "M"));
			}
			else if (m_oUserInfoEntity.sex.equals(aryShop[1])) {
				addNameValue(new BasicNameValuePair("sex", "F"));	
			}
			// 生年月日
			DateFormat mDF = new SimpleDateFormat(
					m_oContext.getResources().getString(R.string.userinfo_birthday_formate));	
		    try {
				addNameValue(new BasicNameValuePair("birthday", mDF.format(m_oUserInfoEntity.birthday)));	
		    } catch (Exception e2) {
				e2.printStackTrace();
				addNameValue(new BasicNameValuePair("birthday", ""));	
		    }
			// 手机号
			addNameValue(new BasicNameValuePair("phone", m_oUserInfoEntity.phone));
			// e-mail
			addNameValue(new BasicNameValuePair("email", m_oUserInfoEntity.mail));
			// 個性化签名
			addNameValue(new BasicNameValuePair("signature", m_oUserInfoEntity.signature));			
			// 卖場
			addNameValue(new BasicNameValuePair("shop_id", m_oUserInfoEntity.my_shop_id));			
			
			iRet = 0;
		}
		
		return iRet;
	}

	@Override
	public int parseResponse() {
		// Returns 0 and stores an empty ResultData whenever the base parse succeeds and a document
		// exists, and -1 otherwise.
		int iRet = -1;
		if (super.parseResponse() == 0) {
			Doc oDoc = getResponseDoc();
			if (oDoc != null) {
				ResultData oResultData = new ResultData();
				oDoc.get("result");
				try {
					m_bResponseParseOk = true;
				}																 
				catch (Exception e) {
					e.printStackTrace();
				}
				
				m_oResultData = oResultData;
				iRet = 0;
			}
		}	
		
		return iRet;	
	}
	
	
	
}
