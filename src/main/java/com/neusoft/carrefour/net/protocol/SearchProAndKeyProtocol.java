/*
 * Sends a product and keyword search for the current shop and turns the reply into one list of
 * SearchResult items. Callers set page, page size and product name first; buildRequest posts them
 * with the shop id to searchProAndKey.do. parseResponse then reads three parts of the reply in
 * order: keyword suggestions with their categories, the paging attributes of result.list, and the
 * products under that list. Keyword results are appended before product results, and the resulting
 * ResultData is exposed through getResultData.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.DMProductEntity;
import com.neusoft.carrefour.entity.KeywordCategoryEntity;
import com.neusoft.carrefour.entity.KeywordEntity;
import com.neusoft.carrefour.entity.SearchResult;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourNetUtils;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.util.StringFuncsUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class SearchProAndKeyProtocol extends CarrefourAsyncTaskData{
	private static final boolean LOG = false;
	private static final String TAG = SearchProAndKeyProtocol.class.getSimpleName();
	
	private static final String ORDERBY_PRICE_ASC = "p.PRICE_ASC"; /* 价格升序排序 */
	private static final String ORDERBY_PRICE_DESC = "p.PRICE_DESC"; /* 价格降序排序 */
	private static final String ORDERBY_NAME_ASC = "p.NAME_ASC"; /* 名称升序排序 */
	private static final String ORDERBY_NAME_DESC = "p.NAME_DESC"; /* 名称降序排序 */
	private static final String ORDERBY_CATEGORY_ASC = "p.CATEGORY_ASC"; /* 类别ID升序 */
	private static final String ORDERBY_CATEGORY_DESC = "p.CATEGORY_DESC"; /* 类别ID降序 */
	
	/**
	 * These are the request-side paging values, kept at 1 or above by the setters. They are sent
	 * as curr_page and page_size and are separate from the paging echoed back in ResultData.
	 */
	private int m_iCurrPage = 1; /* 当前页 */
	private int m_iPageSize = 1; /* 页大小 */
	private String m_sProductName = null; /* 商品名称 */
	
	private ResultData m_oResultData = null;
	
	/**
	 * Holds one parsed reply. Its paging fields start at 1, 1 and 0 and keep those values when the
	 * reply has no result.list header. The result list starts empty and is only ever appended to.
	 */
	public class ResultData {
		private int m_iCurrPage = 1; /* 当前页 */
		private int m_iPageSize = 1; /* 页大小 */
		private int m_iTotalCount = 0; /* 结果总数 */
		private String m_sOrderBy = null; /* 排序字段 */
		private String m_sOrderDirection = null; /* 排序方向 */
		private ArrayList<SearchResult> m_oSearchResult = new ArrayList<SearchResult>(); /* 查询结果集 */
		
		public int getCurrPage() {
			return m_iCurrPage;
		}
		
		public int getPageSize() {
			return m_iPageSize;
		}
		
		public int getTotalCount() {
			return m_iTotalCount;
		}
		
		public String getOrderBy() {
			return m_sOrderBy;
		}
		
		public String getOrderDirection() {
			return m_sOrderDirection;
		}
		
		public ArrayList<SearchResult> getSearchResults() {
			return m_oSearchResult;
		}
		
	}
	
	public int getCurrPage() {
		return m_iCurrPage;
	}
	
	public void setCurrPage(int iCurrPage) {
		// Values below 1 are raised to 1, so setCurrPage(0) or setCurrPage(-5) stores 1, while
		// setCurrPage(3) stores 3.
		m_iCurrPage = 1 > iCurrPage ? 1 : iCurrPage;
	}
	
	public int getPageSize() {
		return m_iPageSize;
	}
	
	public void setPageSize(int iPageSize) {
		// Uses the same clamp as the page: setPageSize(0) stores 1.
		m_iPageSize = 1 > iPageSize ? 1 : iPageSize;
	}
	
	public String getProductName() {
		return m_sProductName;
	}
	
	public void setProductName(String sProductName) {
		m_sProductName = sProductName;
	}
	
	public ResultData getResultData() {
		return m_oResultData;
	}
	
	public int buildRequest() {
		int iRet = -1;
		if (super.buildRequest() == 0) {
			// 设置地址
			String addr = AddressUtil.getHttpAddr() + "searchProAndKey.do"; 
			setUrl(addr);
			
			// 添加参数
			addNameValue(new BasicNameValuePair("shop_id", UserData.getShopId()));
			// Numbers are sent as decimal text built by string concatenation; for example, page 2
			// becomes "2".
			addNameValue(new BasicNameValuePair("curr_page", "" + m_iCurrPage));
			addNameValue(new BasicNameValuePair("page_size", "" + m_iPageSize));
			// The product name is passed exactly as set, including null when setProductName was
			// never called.
			addNameValue(new BasicNameValuePair("productName", m_sProductName));
			
			iRet = 0;
		}
		return iRet;
	}
	
	public int parseResponse() {
		int iRet = -1;
		if (super.parseResponse() != 0)
			return iRet;
		
		XML.Doc oDoc = getResponseDoc();
		
		if (oDoc == null)
			return iRet;
		
		ResultData oResultData = new ResultData();
		
		try {
			////// 解析 keywords /////////////////////////
			ArrayList<XML.Doc.Element> oKeywordInfos = oDoc.get("result.keyList.keywordInfo");
			oDoc.get("result.keyList");
			if (oKeywordInfos != null) {
				ArrayList<SearchResult> oKeywordEntitys = new ArrayList<SearchResult>();
				for (int i = 0, isize = oKeywordInfos.size(); i < isize; i++) {
					XML.Doc.Element oKeyword = oKeywordInfos.get(i);
					KeywordEntity oKeywordEntity = new KeywordEntity();
					// The id comes from DeviceInfo.getMyUUID(), not from the reply.
					oKeywordEntity.id = DeviceInfo.getMyUUID();
					oKeywordEntity.name = oKeyword.get("keyword").get(0).getValue();
					ArrayList<XML.Doc.Element> oCategorys = oKeyword.get("categoryList.category");
					for (int j = 0, jsize = oCategorys.size(); j < jsize; j++) {
						XML.Doc.Element oCategory = oCategorys.get(j);
						KeywordCategoryEntity oKeywordCategoryEntity = new KeywordCategoryEntity();
						oKeywordCategoryEntity.id = oCategory.get("categoryId").get(0).getValue();
						oKeywordCategoryEntity.name = oCategory.get("categoryName").get(0).getValue();
						oKeywordEntity.categorys.add(oKeywordCategoryEntity);
						
					}
					
					SearchResult oSearchResult = new SearchResult();
					oSearchResult.setServerData(true);
					oSearchResult.setKeywordEntity(oKeywordEntity);
					oKeywordEntitys.add(oSearchResult);
					
				}
				
				// Keywords go into the result list first, so any products parsed below follow
				// them.
				oResultData.m_oSearchResult.addAll(oKeywordEntitys);
				
			}
			
			////// 解析 list header /////////////////////////
			ArrayList<XML.Doc.Element> oListHeaders = oDoc.get("result.list");
			if (oListHeaders != null) {
				XML.Doc.Element oListHeader = oListHeaders.get(0);
				if (oListHeader != null) {
					// Header attributes are converted with StringFuncsUtil.toInt. ORDERBY and
					// ORDERDIRECTION stay as raw attribute text.
					oResultData.m_iCurrPage = StringFuncsUtil.toInt(oListHeader.getAttribute("CURR_PAGE"), 10);
					oResultData.m_iPageSize = StringFuncsUtil.toInt(oListHeader.getAttribute("PAGE_SIZE"), 10);
					oResultData.m_iTotalCount = StringFuncsUtil.toInt(oListHeader.getAttribute("TOTALCOUNT"), 10);
					oResultData.m_sOrderBy = oListHeader.getAttribute("ORDERBY");
					oResultData.m_sOrderDirection = oListHeader.getAttribute("ORDERDIRECTION");
					
					// Echoed paging is clamped like the request fields, so a CURR_PAGE of 0
					// becomes 1. TOTALCOUNT is not clamped and may be 0.
					oResultData.m_iCurrPage = 1 > oResultData.m_iCurrPage ? 1 : oResultData.m_iCurrPage;
					oResultData.m_iPageSize = 1 > oResultData.m_iPageSize ? 1 : oResultData.m_iPageSize;
				}
			}
			
			
			////// 解析 products /////////////////////////
			ArrayList<XML.Doc.Element> oProducts = oDoc.get("result.list.productInfo");
			if (oProducts != null) {
				ArrayList<SearchResult> oProductEntitys = new ArrayList<SearchResult>();
				for (int i = 0, isize = oProducts.size(); i < isize; i++) {
					XML.Doc.Element oDmProduct = oProducts.get(i);
					DMProductEntity oDmProductEntity = new DMProductEntity();
					// These fields are required. If one is missing, the chained lookup throws.
					// Because products are added to the result only after the loop finishes, none
					// of them reach it, while the keyword results added earlier remain.
					oDmProductEntity.productDmCategoryOrder = oDmProduct.get("productDmCategoryOrder").get(0).getValue();
					oDmProductEntity.productId = oDmProduct.get("productId").get(0).getValue();
					oDmProductEntity.productNo = oDmProduct.get("productNo").get(0).getValue();
					oDmProductEntity.productName = oDmProduct.get("productName").get(0).getValue();
					oDmProductEntity.productPrice = oDmProduct.get("productPrice").get(0).getValue();
					oDmProductEntity.productUnit = oDmProduct.get("productUnit").get(0).getValue();
					oDmProductEntity.productScale = oDmProduct.get("productScale").get(0).getValue();
					oDmProductEntity.productStartDate = oDmProduct.get("productStartDate").get(0).getValue();
					oDmProductEntity.productEndDate = oDmProduct.get("productEndDate").get(0).getValue();
					oDmProductEntity.productCategoryId = oDmProduct.get("productCategoryId").get(0).getValue();
					oDmProductEntity.productCategoryName = oDmProduct.get("productCategoryName").get(0).getValue();
					oDmProductEntity.proResource = oDmProduct.get("proResource").get(0).getValue();
					oDmProductEntity.productDmCategoryId = oDmProduct.get("productDmCategoryId").get(0).getValue();
					oDmProductEntity.productMapId = oDmProduct.get("productMapId").get(0).getValue();
					oDmProductEntity.productAreaId = oDmProduct.get("productAreaId").get(0).getValue();
					
					oDmProductEntity.imageUrl = oDmProduct.get("productIcon").get(0).getValue();
					// This is a local path built from the advertisement image directory and the
					// file name that CarrefourNetUtils.getImageName takes from productIcon.
					oDmProductEntity.image = AddressUtil.getADVImagePath() + "/" + 
							CarrefourNetUtils.getImageName(oDmProductEntity.imageUrl);
					
					// Optional fields are copied only when present; otherwise they keep the
					// DMProductEntity default.
					if(oDmProduct.get("productPromotion") != null){
						oDmProductEntity.productPromotion = oDmProduct.get("productPromotion").get(0).getValue();
					}
					if(oDmProduct.get("isInShoppingCart") != null){
						oDmProductEntity.isInShoppingCart = oDmProduct.get("isInShoppingCart").get(0).getValue();
					}
					if(oDmProduct.get("productDescription") != null){
						oDmProductEntity.productDescription = oDmProduct.get("productDescription").get(0).getValue();
					}
					SearchResult oSearchResult = new SearchResult();
					oSearchResult.setServerData(true);
					oSearchResult.setDmProductEntity(oDmProductEntity);
					oProductEntitys.add(oSearchResult);
					
				}
				
				oResultData.m_oSearchResult.addAll(oProductEntitys);
			}
			
			
			m_bResponseParseOk = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The ResultData is stored even after a caught exception, so it may hold only the sections
		// parsed before the failure. The parse-ok flag is set only when every section succeeded.
		m_oResultData = oResultData;
		iRet = 0;
		return iRet;
	}
}
