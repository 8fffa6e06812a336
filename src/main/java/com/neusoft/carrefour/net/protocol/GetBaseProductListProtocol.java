/*
 * Requests one page of products for the user's shop and parses the reply into DMProductEntity
 * objects plus paging data. Callers set the category, order, current page and page size through
 * the setters before buildRequest. buildRequest always sends shop_id, curr_page and page_size, and
 * adds categoryId, mac_adr and order_by only when a category id is given. parseResponse reads
 * totalCount and curr_page from the first result.list element, then the product fields of each
 * productInfo child, copying optional fields only when they are present. The outcome is returned
 * by getResultData as a ResultData.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.DMProductEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourNetUtils;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class GetBaseProductListProtocol extends CarrefourAsyncTaskData {
	private static final boolean LOG = false;
	private static final String TAG = "GetBaseProductListProtocol";

	/**
	 * buildRequest in this class reads m_sCategoryId and m_sOrderBy; m_sDmId and m_sProductName
	 * are only stored here.
	 */
	protected String m_sOrderBy = null;
	protected String m_sDmId = null;
	protected String m_sCategoryId = null;
	protected String m_sProductName = null;
	
	/**
	 * Both stay -1 until set, and are sent as they are, so an unset page goes out as curr_page=-1.
	 */
	protected int m_iCurrPage = -1;
	protected int m_iPageCount = -1;
	
	public void setOrderBy(String order_by) {
		m_sOrderBy = order_by;
	}

	public String getOrderBy() {
		return m_sOrderBy;
	}

	public void setDmId(String strDmId) {
		m_sDmId = strDmId;
	}

	public String getDmId() {
		return m_sDmId;
	}

	public void setProdcutCategoryId(String strProdcutCategoryId) {
		m_sCategoryId = strProdcutCategoryId;
	}

	public String getProdcutCategoryId() {
		return m_sCategoryId;
	}

	public void setProductName(String strProductName) {
		m_sProductName = strProductName;
	}
	
	public void setCurrPage(int iCurrPage) {
		 m_iCurrPage = iCurrPage;
	}
	
	public void setPageCount(int iPageCount) {
		m_iPageCount = iPageCount;
	}
	
	private ResultData m_oResultData = null;

	public ResultData getResultData() {
		return m_oResultData;
	}
	
	public int buildRequest() {
		int iRet = -1;

		if (super.buildRequest() == 0) {
			String addr = AddressUtil.getHttpAddr() + "getBaseProductList.do";
			setUrl(addr);
			
			// Stays null when no category id is given, so setSavedFile receives null for an
			// unfiltered request.
			String cacheFile = null;

			addNameValue(new BasicNameValuePair("shop_id",UserData.getShopId()));
			
			if(m_sCategoryId != null && m_sCategoryId.length()>0){
				// For shop 12, category 7, order price and page 2 the name is
				// ALL_PRODUCT_LIST_shop_id=12_categoryId=7_order_by=price_2; the page size is not
				// part of it.
				cacheFile = "ALL_PRODUCT_LIST_shop_id=" + UserData.getShopId();
				cacheFile += "_categoryId=" + m_sCategoryId;
				cacheFile += "_order_by=" + m_sOrderBy + "_" + m_iCurrPage;
				
				addNameValue(new BasicNameValuePair("categoryId",m_sCategoryId));
				addNameValue(new BasicNameValuePair("mac_adr", DeviceInfo.getMacAddress()));
				addNameValue(new BasicNameValuePair("order_by",m_sOrderBy));
			}
			addNameValue(new BasicNameValuePair("curr_page", ""+m_iCurrPage));
			addNameValue(new BasicNameValuePair("page_size",""+m_iPageCount));			
			
			setSavedFile(cacheFile);
			
			iRet = 0;
		}

		return iRet;
	}

	/**
	 * Returns 0 whenever a document exists, even if a field threw; m_bResponseParseOk marks a full
	 * parse.
	 */
	public int parseResponse() {
		int iRet = -1;

		if (super.parseResponse() == 0) {
			XML.Doc oDoc = getResponseDoc();
			if (oDoc != null) {
				ResultData oResultData = new ResultData();
				String str = "result";
				String commonInfoResult = str + ".list";
				
				try{
					// totalCount
					ArrayList<XML.Doc.Element> eCommonInfo = oDoc.get(commonInfoResult);
					
					if (eCommonInfo != null) {
						oResultData.mTotalCount = eCommonInfo.get(0).getAttribute("totalCount");
						// A curr_page that is not an integer makes Integer.valueOf throw; the
						// catch below absorbs it and the result keeps its empty entity list.
						oResultData.mCurrPage = Integer.valueOf(eCommonInfo.get(0).getAttribute("curr_page"));
						List<DMProductEntity> entityList = new ArrayList<DMProductEntity>();					
						ArrayList<XML.Doc.Element> eContentProductInfo = eCommonInfo.get(0).get("productInfo");
						if(eContentProductInfo != null){
							int jsize = eContentProductInfo.size();
							for (int j = 0; j < jsize; j++) {
								XML.Doc.Element productInfo = eContentProductInfo.get(j);
								DMProductEntity entity = new DMProductEntity();
		
								// Product id, name and price are read without a null check, so a
								// missing one throws and stops the loop; the optional fields below
								// are guarded.
								entity.productId = productInfo.get("productId").get(0).getValue();
		
								entity.productName = productInfo.get("productName").get(0).getValue();
								
								entity.productPrice = productInfo.get("productPrice").get(0).getValue();
								
								if (productInfo.get("productDescription") != null) {
									entity.productDescription = productInfo.get("productDescription").get(0).getValue();
								}
		
								if (productInfo.get("productPromotion") != null) {
									entity.productPromotion = productInfo.get("productPromotion").get(0).getValue();
								}
								
								if (productInfo.get("productStartDate") != null) {
									entity.productStartDate = productInfo.get("productStartDate").get(0).getValue();
								}
								
								if (productInfo.get("productEndDate") != null) {
									entity.productEndDate = productInfo.get("productEndDate").get(0).getValue();
								}
		
								if (productInfo.get("isInShoppingCart") != null) {
									entity.isInShoppingCart = productInfo.get("isInShoppingCart").get(0).getValue();
								}
								
								// Without productIcon, imageUrl and image keep whatever defaults
								// DMProductEntity gives them.
								if (productInfo.get("productIcon") != null) {
									entity.imageUrl = productInfo.get("productIcon").get(0).getValue();
									entity.image = AddressUtil.getADVImagePath() + "/"
											+ getImageName(entity.imageUrl);
								}
								
								// productUnit, productCode, productScale and productCategoryId are
								// required in the same way as the id, name and price.
								entity.productUnit = productInfo.get("productUnit").get(0).getValue();
								
								entity.productCode = productInfo.get("productCode").get(0).getValue();
								
								entity.productScale = productInfo.get("productScale").get(0).getValue();
								
								entity.productCategoryId = productInfo.get("productCategoryId").get(0).getValue();
								
								if (productInfo.get("productCategoryName") != null) {
									entity.productCategoryName = productInfo.get("productCategoryName").get(0).getValue();
								}
								
								if (productInfo.get("proResource") != null) {
									entity.proResource = productInfo.get("proResource").get(0).getValue();
								}
								
								entityList.add(entity);
							}
						}
						// Reached only when result.list exists and every product parsed; otherwise
						// the result keeps its initial empty list.
						oResultData.entityList = entityList;
					}

					m_bResponseParseOk = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Set even after an exception; if the exception came from the product loop, the
				// result still has totalCount and curr_page but an empty entity list.
				m_oResultData = oResultData;
				iRet = 0;
			}
		}
		return iRet;
	}

	// local file name: hash of the url plus its extension
	private static String getImageName(String url) {
		return CarrefourNetUtils.getImageName(url);
	}

	public class ResultData {
		
		/**
		 * The defaults "0" and -1 remain until parseResponse reads result.list.
		 */
		private String mTotalCount = "0";
		private int mCurrPage = -1;
		
		private List<DMProductEntity> entityList = new ArrayList<DMProductEntity>();
		
		public String getTotalCount(){
			return mTotalCount;
		}
		
		public int getCurrPage(){
			return mCurrPage;
		}
		
		public List<DMProductEntity> getEntityList(){
			return entityList;
		}
	}
}
