/*
 * Downloads the product category tree for the user's shop and keeps only the top-level categories
 * that have sub-categories. buildRequest runs only after the base class setup succeeds; it sets
 * getBaseProductCategory.do, the shop_id parameter and a per-shop cache file name. parseResponse
 * walks result.list.productCategoryInfo, building a ProductCategoryEntity with id, name and icon
 * for each, then fills its secondProductCategoryList from secondList.secondInfo. The filtered list
 * is stored in a ResultData returned by getResultData.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.ProductCategoryEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourNetUtils;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class GetBaseProductCategoryProtocol extends CarrefourAsyncTaskData
{
	private static final boolean LOG = false;
    private static final String TAG = "GetBaseProductCategoryProtocol";
	
	private ResultData m_oResultData = null;
	public ResultData getResultData(){
		return m_oResultData;
	}
	
	public int buildRequest()
	{
		int iRet = -1;
		
		if(super.buildRequest() == 0)
		{
			String addr = AddressUtil.getHttpAddr() + "getBaseProductCategory.do";
			setUrl(addr);
			
			String cacheFile = null;		
			addNameValue(new BasicNameValuePair("shop_id",UserData.getShopId()));
			
			// For shop 12 the cache name becomes DM_CATEGORY_shop_id=12_dm_id=_productCategory,
			// with nothing after dm_id.
			cacheFile = "DM_CATEGORY_shop_id=" + UserData.getShopId();
			cacheFile += "_dm_id=";
			cacheFile += "";
			cacheFile += "_productCategory";
			setSavedFile(cacheFile);
			
			iRet = 0;
		}
		
		return iRet;
	}
	
	/**
	 * Returns 0 whenever a document was parsed, even if an element threw; m_bResponseParseOk tells
	 * whether the whole reply was read.
	 */
	public int parseResponse()
	{
		int iRet = -1;
		
		if(super.parseResponse() == 0)
		{
			XML.Doc oDoc = getResponseDoc();
			if(oDoc != null)
			{
				ResultData oResultData = new ResultData();
				// Replaces the list set by the field initializer with a fresh empty one before any
				// category is added.
				oResultData.mProductCategoryList = new ArrayList<ProductCategoryEntity>();
				String str = "result";
				String sProductCategoryList = str + ".list.productCategoryInfo";
				try{
					ArrayList<XML.Doc.Element> eProdcutCategoryInfo = oDoc.get(sProductCategoryList);
					if ((eProdcutCategoryInfo != null)) {
						int isize = eProdcutCategoryInfo.size();
						for (int i = 0; i < isize; i++) {
							XML.Doc.Element productInfo = eProdcutCategoryInfo.get(i);
							ProductCategoryEntity prodcutCategoryEntity = new ProductCategoryEntity();
							
							prodcutCategoryEntity.productCategoryId = productInfo.get("categoryId").get(0)
									.getValue();
							
							prodcutCategoryEntity.prodcutCategoryName = productInfo.get("categoryName")
									.get(0).getValue();
							
							prodcutCategoryEntity.imageUrl = productInfo.get("icon")
									.get(0).getValue();
							
							// Category icons go in the ad image directory, under the name
							// CarrefourNetUtils.getImageName derives from the icon URL.
							prodcutCategoryEntity.image = AddressUtil.getADVImagePath() + "/" + CarrefourNetUtils.getImageName(prodcutCategoryEntity.imageUrl);
							
							String sSecondList = "secondList.secondInfo";
							ArrayList<XML.Doc.Element> eProdcutCategoryList = productInfo.get(sSecondList);
							if(eProdcutCategoryList != null){
								prodcutCategoryEntity.secondProductCategoryList = new ArrayList<ProductCategoryEntity>();
								// productCount is the sub-category count as text, e.g. 3
								// secondInfo elements give "3"; it is set before any sub-category
								// is read.
								prodcutCategoryEntity.productCount = "" + eProdcutCategoryList.size();
								for(int j = 0; j<eProdcutCategoryList.size(); j++){
									XML.Doc.Element secondProductInfo = eProdcutCategoryList.get(j);
									ProductCategoryEntity secondProdcutCategoryEntity = new ProductCategoryEntity();
									
									// Sub-categories carry only an id and a name, taken from
									// secondId and secondName.
									secondProdcutCategoryEntity.productCategoryId = secondProductInfo.get("secondId").get(0)
											.getValue();
									
									secondProdcutCategoryEntity.prodcutCategoryName = secondProductInfo.get("secondName")
											.get(0).getValue();
									
									prodcutCategoryEntity.secondProductCategoryList.add(secondProdcutCategoryEntity);
								}
							}
							
							
							// only categories with sub-categories are kept
							if(prodcutCategoryEntity.secondProductCategoryList.size() != 0){
								oResultData.mProductCategoryList.add(prodcutCategoryEntity);
							}
							
						}
					}
					
					m_bResponseParseOk = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				// Set even after an exception, so the categories accepted before it are kept.
				m_oResultData = oResultData;
				iRet = 0;
			}
		}
		
		return iRet;
	}
	
	/**
	 * Holds the filtered top-level categories; the list is filled only by parseResponse of the
	 * enclosing protocol.
	 */
	public class ResultData{
		private ArrayList<ProductCategoryEntity> mProductCategoryList = new ArrayList<ProductCategoryEntity>();
		
		public ArrayList<ProductCategoryEntity> getProductCategoryList(){
			return mProductCategoryList;
		}
	}

}
