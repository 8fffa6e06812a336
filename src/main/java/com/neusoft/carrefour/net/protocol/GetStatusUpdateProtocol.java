/*
 * Asks the server whether the shop's advertisement, DM, product category and in-store map content
 * have changed since the timestamps the caller holds, and turns the reply into four boolean flags.
 * buildRequest must run first: it sets the endpoint URL and posts the shop ID, the device MAC
 * address and the four timestamps. parseResponse then reads the first statusList entry of the
 * response document into a fresh ResultData, which getResultData hands back. The timestamp fields
 * are protected and have no setter here, so they stay null unless assigned before buildRequest.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;
import com.neusoft.carrefour.xml.XML.Doc;
import com.neusoft.carrefour.xml.XML.Doc.Element;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class GetStatusUpdateProtocol extends CarrefourAsyncTaskData{
	/** ログ出力フラグ */
	private static final boolean LOG = false;
	/** TAG */
	private static final String TAG = GetStatusUpdateProtocol.class.getSimpleName();
	
	/** データ情報 - 广告信息タイムスタンプ **/
	protected String m_sAdvTime = null;
	/** データ情報 - DM信息タイムスタンプ **/
	protected String m_sDmTime = null;
	/** データ情報 - 商品目录信息タイムスタンプ **/
	protected String m_sCategoryTime = null;
	/** データ情報 - 店内地图信息タイムスタンプ **/
	protected String m_sMapTime = null;
	
	/** データ情報 - ResultData **/
	private ResultData m_oResultData = null;
	
	/**
	 * 取得結果クラス(ゲッターメソッド)
	 */
	public class ResultData{
		/** データ情報 - 广告信息是否有更新 **/
		private boolean m_bAdvHasUpdate = false;
		/** データ情報 - DM信息是否有更新 **/
		private boolean m_bDmHasUpdate = false;
		/** データ情報 - 商品目录信息是否有更新 **/
		private boolean m_bCategoryHasUpdate = false;
		/** データ情報 - 店内地图信息是否有更新 **/
		private boolean m_bMapHasUpdate = false;
		
		/**
		 * 广告信息是否有更新（ゲッター）
		 * @return 广告信息是否有更新
		 */
		public boolean getAdvHasUpdate(){
			return m_bAdvHasUpdate;
		}
		
		/**
		 * DM信息是否有更新（ゲッター）
		 * @return DM信息是否有更新
		 */
		public boolean getDmHasUpdate(){
			return m_bDmHasUpdate;
		}
		
		/**
		 * 商品目录信息是否有更新（ゲッター）
		 * @return 商品目录信息是否有更新
		 */
		public boolean getCategoryHasUpdate(){
			return m_bCategoryHasUpdate;
		}
		
		/**
		 * 店内地图信息是否有更新（ゲッター）
		 * @return 店内地图信息是否有更新
		 */
		public boolean getMapHasUpdate(){
			return m_bMapHasUpdate;
		}
	}
	
	/**
	 * 取得結果クラス(ゲッター)
	 * @return 取得結果
	 */
	public ResultData getResultData(){
		return m_oResultData;
	}
	
	/**
	 * AsyncTask リクエストヘッダ部作成
	 * @see {@link #addNameValue(NameValuePair)}
	 */
	@Override
	public int buildRequest() {
		// Returns 0 when the request is ready, or -1 when the base class setup fails; in that case
		// no URL or parameters are added.
		int iRet = -1;

		if (super.buildRequest() == 0) {
			String sSrv = AddressUtil.getHttpAddr();
			// The base address is joined directly to the endpoint name, so it must already end
			// with the path separator.
			String sURL = sSrv + "getStatusUpdate.do";
			setUrl(sURL);
			
			// ショップID
			addNameValue(new BasicNameValuePair("shopid", UserData.getShopId()));
			// MACアドレス
			addNameValue(new BasicNameValuePair("mac", DeviceInfo.getMacAddress()));
			// 广告信息タイムスタンプ
			addNameValue(new BasicNameValuePair("advertisementtimestamp", m_sAdvTime));
			// DM信息タイムスタンプ
			addNameValue(new BasicNameValuePair("dmtimestamp", m_sDmTime));
			// 商品目录信息タイムスタンプ
			addNameValue(new BasicNameValuePair("pcategorytimestamp", m_sCategoryTime));
			// 店内地图信息タイムスタンプ
			addNameValue(new BasicNameValuePair("maptimestamp", m_sMapTime));

			iRet = 0;
		}

		return iRet;
	}

	/**
	 * AsyncTask의 처리대상의 리스폰스에서 의미가 있는 데이터를 취득하는 함수
	 * @see {@link #getResponseDoc()}
	 */
	@Override
	public int parseResponse() {
		int iRet = -1;
		
		// Returns 0 once a document was read and a ResultData stored. Returns -1 when the base
		// parse fails, no document exists or statusList is absent, and in that last case the
		// previous result is left in place.
		if (super.parseResponse() == 0) {
			Doc oDoc = getResponseDoc();
			if (oDoc != null) {
				ResultData oResultData = new ResultData();
				
				try {
					ArrayList<XML.Doc.Element> contentUpdateInfo = oDoc.get("result.statusList");
					if (contentUpdateInfo == null) {
						return iRet;
					}

					// Only the first statusList entry is read and any others are ignored. Each
					// flag becomes true only for the exact, case-sensitive text "true", so "TRUE",
					// "1" or "false" all leave it false.
					XML.Doc.Element updateInfo = contentUpdateInfo.get(0);
					
					// 广告信息仅当返回标志位是true时认为有更新
					if(updateInfo.get("advertisementStatus").get(0).getValue().equals("true")){
						oResultData.m_bAdvHasUpdate = true;	
					}
					// DM信息仅当返回标志位是true时认为有更新
					if(updateInfo.get("dmStatus").get(0).getValue().equals("true")){
						oResultData.m_bDmHasUpdate = true;	
					}
					// 商品目录信息仅当返回标志位是true时认为有更新
					if(updateInfo.get("pcategoryStatus").get(0).getValue().equals("true")){
						oResultData.m_bCategoryHasUpdate = true;	
					}
					// 店内地图信息仅当返回标志位是true时认为有更新
					if(updateInfo.get("mapStatus").get(0).getValue().equals("true")){
						oResultData.m_bMapHasUpdate = true;	
					}
					
					// Reached only when all four status elements exist. If one is missing, the
					// exception skips this line: flags set before it survive and the rest stay
					// false, and the method still stores the result and returns 0 with
					// m_bResponseParseOk unset.
					m_bResponseParseOk = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				m_oResultData = oResultData;
				iRet = 0;
			}
		}

		return iRet;
	}

}
