/*
 * Requests the categories of one DM from getDmCategory.do for the shop id held in UserData, and
 * keeps only the categories whose products_size is not zero. buildRequest also passes setSavedFile
 * a name built from the shop id and DM id, so each pair gets its own name. setDmId must be called
 * before buildRequest. Whenever a document arrived, parseResponse returns 0 with a non-null
 * ResultData, even if a bad category stops parsing partway.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.DMCategoryEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 获取DM下所有Category列表信息的类
 * 
 */

public class GetDmCategoryProtocol extends CarrefourAsyncTaskData
{
	private static final boolean LOG = false;
	private static final String TAG = "GetDmCategoryProtocol";

	protected String m_sDmId = null;
	private ResultData m_oResultData = null;

	public void setDmId(String sDmId)
	{
		m_sDmId = sDmId;
	}

	public ResultData getResultData()
	{
		return m_oResultData;
	}

	@Override
	public int buildRequest()
	{
		int iRet = -1;

		if (super.buildRequest() == 0)
		{
			
			String addr = AddressUtil.getHttpAddr() + "getDmCategory.do";
			setUrl(addr);

			addNameValue(new BasicNameValuePair("shop_id", UserData.getShopId()));
			addNameValue(new BasicNameValuePair("dm_id", m_sDmId));
			addNameValue(new BasicNameValuePair("mac_adr", DeviceInfo.getMacAddress()));
			// e.g. shop 12 and DM 5 give DM_CATEGORY_shop_id=12_dm_id=5_dmCategory.
			String cacheFile = "DM_CATEGORY_shop_id=" + UserData.getShopId()
					+ "_dm_id=" + m_sDmId
					+ "_dmCategory";

			setSavedFile(cacheFile);

			iRet = 0;
		}

		return iRet;
	}

	@Override
	public int parseResponse()
	{
		int iRet = -1;
		// parse response document
		if (super.parseResponse() == 0)
		{
			com.neusoft.carrefour.xml.XML.Doc oDoc = getResponseDoc();
			if (oDoc != null)
			{
				ResultData oResultData = new ResultData();
				// Starts empty so that the published list is non-null even when nothing parses.
				oResultData.m_oDmCategoryList = new ArrayList<DMCategoryEntity>();
				try
				{
					@SuppressWarnings("unchecked")
					ArrayList<com.neusoft.carrefour.xml.XML.Doc.Element> dmCategoryInfo = oDoc.get("result.list.dmCategoryInfo");
					// With no category element the list stays empty, yet the parse flag is still
					// set below.
					if (dmCategoryInfo != null)
					{
						int isize = dmCategoryInfo.size();
						for (int i = 0; i < isize; i++)
						{
							com.neusoft.carrefour.xml.XML.Doc.Element dmInfo = dmCategoryInfo
									.get(i);

							DMCategoryEntity mDMCategoryEntity = new DMCategoryEntity();
							// productNum
							mDMCategoryEntity.productNum = Integer
									.parseInt(dmInfo.getAttribute("products_size"));
							mDMCategoryEntity.dmCategoryId = dmInfo
									.get("dmCategoryId").get(0).getValue();
							mDMCategoryEntity.dmCategoryName = dmInfo
									.get("dmCategoryName").get(0).getValue();

							// Categories without products are skipped, e.g. products_size "0" is
							// dropped and "3" is kept.
							if (mDMCategoryEntity.productNum != 0)
							{
								oResultData.m_oDmCategoryList
										.add(mDMCategoryEntity);
							}
						}
					}

					m_bResponseParseOk = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// Published even after an exception, holding whatever categories were added before
				// it.
				m_oResultData = oResultData;

				iRet = 0;
			}
		}

		return iRet;
	}

	public class ResultData
	{
		private ArrayList<DMCategoryEntity> m_oDmCategoryList = new ArrayList<DMCategoryEntity>();

		/**
		 * @return 返回DMCategory列表信息
		 */
		public ArrayList<DMCategoryEntity> getDmCategoryList()
		{
			return m_oDmCategoryList;
		}
	}
}
