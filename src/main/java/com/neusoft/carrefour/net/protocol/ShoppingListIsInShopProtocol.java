/*
 * Asks the server where the products of a locally stored shopping list can be found in the shop.
 * buildRequest loads the list by id from ShoppingData and sends its product ids, split into
 * regular and custom groups, as comma-joined strings. parseResponse turns each returned
 * productInfo into a ResultData holding the product id, an existence flag and, for existing
 * products, the area id, area name and map id. The list is read through getResultData after
 * parsing.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class ShoppingListIsInShopProtocol extends CarrefourAsyncTaskData
{
	private final static String TAG = "ShoppingListIsInShopProtocol";
	private final static boolean LOG = false;
	
	/**
	 * Must name a list held locally, because buildRequest reads the products from ShoppingData and
	 * not from this object.
	 */
	private String												m_sShoppingListId							= null;
	
	/**
	 * Fields start as empty strings, so products not found in the shop report empty area and map
	 * values rather than null.
	 */
	public  class ResultData
	{
		//商品ID
		private String m_sProductId = "";
		//商品是否存在
		private String m_sIsExist = "";
		//商品所在区域ID
		private String m_sAreaid = "";
		//商品所在区域名称
		private String m_sAreaname = "";
		//商品所在地图的ID
		private String m_sMapid = "";
		
		public String getProductId() {
			return m_sProductId;
		}
		public void setProductId(String sProductId) {
			this.m_sProductId = sProductId;
		}
		public String getIsExist() {
			return m_sIsExist;
		}
		public void setIsExist(String sIsExist) {
			this.m_sIsExist = sIsExist;
		}
		public String getAreaid() {
			return m_sAreaid;
		}
		public void setAreaid(String sAreaid) {
			this.m_sAreaid = sAreaid;
		}
		public String getAreaname() {
			return m_sAreaname;
		}
		public void setAreaname(String sAreaname) {
			this.m_sAreaname = sAreaname;
		}
		public String getMapid() {
			return m_sMapid;
		}
		public void setMapid(String sMapid) {
			this.m_sMapid = sMapid;
		}
	}
	
	private ArrayList<ResultData> m_oResultData										= null;
	
	public String getShoppingListId() {
		return m_sShoppingListId;
	}
	
	public void setShoppingListId(String productListId) {
		this.m_sShoppingListId = productListId;
	}
	
	public ArrayList<ResultData> getResultData() {
		return m_oResultData;
	}

	@Override
	public int buildRequest() 
	{
		int iRet = -1;
		if (0 == super.buildRequest())
		{
			
			String url = AddressUtil.getHttpAddr() + "getInShopProductInfoListByIds.do";
			setUrl( url );

			String proIds = "";
			String customIds = "";
			
			ShoppingListEntity mShoppingListEntity = ShoppingData.Instance().getShoppingListDataFromLocalById( m_sShoppingListId );
			ArrayList<ShoppingListProductEntity> m_sShoppingList = mShoppingListEntity.productList;
			// For example, products A (custom "0"), B (custom "1") and C (custom "0") give proIds
			// "A,C" and customids "B". Entries with a null or empty id, or with any other custom
			// flag, are left out of both.
			for ( int i = 0; i < m_sShoppingList.size(); i++ )
			{
				ShoppingListProductEntity mShoppingListProductEntity = m_sShoppingList.get( i );
				if ( mShoppingListProductEntity != null )
				{
					String productId = mShoppingListProductEntity.productId;
					
					if ( productId == null || productId.equals("") )
					{
						continue;
					}
					
					String productIsCustom = mShoppingListProductEntity.productIsCustom;
					
					//非自定义商品
					if ( productIsCustom != null && productIsCustom.equals("0") )
					{
						// The comma is added only when the string already holds an id, so no
						// leading separator appears.
						proIds = proIds + (proIds.equals("")?"":",") + productId;
					}
					//自定义商品
					else if ( productIsCustom != null && productIsCustom.equals("1") )
					{
						customIds = customIds + (customIds.equals("")?"":",") + productId;
					}
				}
			}
			
			// Both parameters are always sent, as empty strings when no product falls in that
			// group.
			addNameValue(new BasicNameValuePair("proIds", proIds));
			addNameValue(new BasicNameValuePair("customids", customIds));
			
			iRet = 0;
			
		}
		return iRet;
	}

	@Override
	public int parseResponse() 
	{
		int iRet = -1;
		if (0 == super.parseResponse())
		{
			XML.Doc oDoc = getResponseDoc();
			if (null != oDoc)
			{
				ArrayList<ResultData> oResultData = new ArrayList<ResultData>();
				ArrayList<XML.Doc.Element> oResult = oDoc.get("result");
				if (null != oResult)
				{
					do
					{
						try
						{
							// Only the first result element is read; each of its list.productInfo
							// children becomes one ResultData, in response order.
							XML.Doc.Element oElement = oResult.get(0);
							ArrayList<XML.Doc.Element> list =  oElement.get("list.productInfo");
							// An exception from any lookup in this loop is caught below, returning
							// -1 while the entries added so far are still stored.
							int isize = list.size();
							for ( int i = 0; i < isize; i++ )
							{
								ResultData data = new ResultData();
								XML.Doc.Element product = list.get( i );
								String proId = product.get("productId").get(0).getValue();
								String isExist = product.get("isExist").get(0).getValue();
								
								String areaid = "";
								String areaname = "";
								String mapid = "";
								// Area and map fields are read only when isExist is "1"; otherwise
								// they stay empty strings.
								if ( isExist.equals("1") )
								{
									areaid = product.get("areaid").get(0).getValue();
									areaname = product.get("areaname").get(0).getValue();
									mapid = product.get("mapid").get(0).getValue();
								}
								
								data.setProductId( proId );
								data.setIsExist( isExist );
								data.setAreaid( areaid );
								data.setAreaname( areaname );
								data.setMapid( mapid );
								
								oResultData.add( data );
							}
							
							m_bResponseParseOk = true;
							iRet = 0;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					while (false);
					
					m_oResultData = oResultData;
				}
			}
		}
		return iRet;
	}

}
