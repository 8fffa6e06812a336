/*
 * Requests one page of products from getDmProductList.do and parses the reply. There are two
 * modes: a non-empty DM id asks for that DM's listing with optional category filters and sort
 * order, and otherwise a product-name search is sent. The setters must run before buildRequest,
 * which reads these fields to build both the request parameters and the cache file name.
 * parseResponse takes the first result.list element from getResponseDoc and turns each productInfo
 * child into a DMProductEntity. It stores these, with the total count and page, in a ResultData
 * read through getResultData.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.DMProductEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourNetUtils;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;
import com.neusoft.carrefour.xml.XML.Doc.Element;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * The interface to get the product list in one dm
 * 
 */
public class GetDmProductListProtocol extends CarrefourAsyncTaskData {
	private static final String TAG = "GetDmProductListProtocol";
	private static final boolean LOG = false;

	protected String m_sIsSingleList = null;
	protected String m_sOrderBy = null;
	protected String m_sDmId = null;
	protected String m_sDMCategoryId = null;
	protected String m_sCategoryId = null;
	protected String m_sProductName = null;
	/**
	 * Both paging fields default to -1, and buildRequest sends them as the text "-1" if the caller
	 * never sets them.
	 */
	protected int m_iCurrPage = -1;
	protected int m_iPageCount = -1;
	/**
	 * Stays null until parseResponse runs with a successful parent parse and a non-null document.
	 */
	private ResultData m_oResultData = null;

	/**
	 * Construction
	 */
	public GetDmProductListProtocol() {

	}

	/**
	 * Set the order way
	 * 
	 * @param sOrderBy
	 *            the order way
	 */
	public void setOrderBy(String sOrderBy) {
		m_sOrderBy = sOrderBy;
		return;
	}

	public String getOrderBy() {
		return m_sOrderBy;
	}

	/**
	 * Set the mark of product page
	 * 
	 * @param isSingleList
	 *            the single list mark
	 */
	public void setIsSingleList(String isSingleList) {
		m_sIsSingleList = isSingleList;
	}

	/**
	 * Set the dm id
	 * 
	 * @param sDmId
	 *            the dm id
	 */
	public void setDmId(String sDmId) {
		m_sDmId = sDmId;
		return;
	}

	public String getDmId() {
		return m_sDmId;
	}

	public void setDmCategoryId(String sDMCategoryId) {
		m_sDMCategoryId = sDMCategoryId;
		return;
	}

	public String getDmCategoryId() {
		return m_sDMCategoryId;
	}

	/**
	 * Set procut category id
	 * 
	 * @param sProdcutCategoryId
	 *            the product category id
	 */
	public void setProdcutCategoryId(String sProdcutCategoryId) {
		m_sCategoryId = sProdcutCategoryId;
		return;
	}

	public String getProdcutCategoryId() {
		return m_sCategoryId;
	}

	/**
	 * Set product search name
	 * 
	 * @param sProductName
	 *            the product name
	 */
	public void setProductName(String sProductName) {
		m_sProductName = sProductName;
		return;
	}

	/**
	 * Set current page
	 * 
	 * @param iCurrPage
	 *            the page index
	 */
	public void setCurrPage(int iCurrPage) {
		m_iCurrPage = iCurrPage;
		return;
	}

	public void setPageCount(int iPageCount) {
		m_iPageCount = iPageCount;
	}

	public ResultData getResultData() {
		return m_oResultData;
	}

	@Override
	public int buildRequest() {
		// Stays -1 when the parent's buildRequest fails, in which case no URL, parameters or cache
		// name are set.
		int iRet = -1;

		// Call the parent's function of this function.
		if (super.buildRequest() == 0) {
			// Set url
			String sUrl = AddressUtil.getHttpAddr() + "getDmProductList.do";
			setUrl(sUrl);

			// Set parameters
			addNameValue(new BasicNameValuePair("shop_id", UserData
					.getShopId()));

			String sCacheFile = null;
			// A null or empty DM id selects the search branch. For example, shop "S1", DM id "12",
			// DM category "3", no product category, order "price" and page 2 give the name
			// "DM_PRODUCT_LIST_shop_id=S1_dmid=12_dmCategoryId=3_order_by=price_2". Each optional
			// filter appears in both the name and the parameters only when it is non-empty.
			if (m_sDmId != null && m_sDmId.length() > 0) {

				sCacheFile = "DM_PRODUCT_LIST_shop_id=" + UserData.getShopId()
						+ "_dmid=" + m_sDmId;
				if (m_sDMCategoryId != null && m_sDMCategoryId.length() > 0) {
					sCacheFile += "_dmCategoryId=" + m_sDMCategoryId;
					addNameValue(new BasicNameValuePair("dmCategoryId",
							m_sDMCategoryId));
				}
				if (m_sCategoryId != null && m_sCategoryId.length() > 0) {
					sCacheFile += "_categoryId=" + m_sCategoryId;
					addNameValue(new BasicNameValuePair("categoryId",
							m_sCategoryId));
				}

				// A null sort order is concatenated as the text "null" into the cache name. Page
				// size is not part of the name.
				sCacheFile += "_order_by=" + m_sOrderBy + "_" + m_iCurrPage;

				addNameValue(new BasicNameValuePair("dm_id", m_sDmId));
				addNameValue(new BasicNameValuePair("mac_adr", DeviceInfo
						.getMacAddress()));
				addNameValue(new BasicNameValuePair("order_by", m_sOrderBy));
				addNameValue(new BasicNameValuePair("isSingleList", "1"));
			} else {

				// The name holds only the shop, product name and page, so a null product name
				// appears as "null". Requests that differ only in page size share one name.
				sCacheFile = "SEARCH_shop_id=" + UserData.getShopId()
						+ "_ProductName=" + m_sProductName + "_" + m_iCurrPage;
				addNameValue(new BasicNameValuePair("productName",
						m_sProductName));
			}
			// Both branches send the page index and page size.
			addNameValue(new BasicNameValuePair("curr_page", String
					.valueOf(m_iCurrPage)));
			addNameValue(new BasicNameValuePair("page_size", String
					.valueOf(m_iPageCount)));

			setSavedFile(sCacheFile);
			iRet = 0;
		}

		return iRet;
	}

	@Override
	public int parseResponse() {

		// Returns -1 only when the parent parse fails or no document exists. A caught exception
		// below still returns 0, but m_bResponseParseOk is not set to true on that path.
		int iRet = -1;

		// Call the parent's function of this function.
		if (super.parseResponse() == 0) {
			XML.Doc oDoc = getResponseDoc();
			if (oDoc != null) {
				ResultData oResultData = new ResultData();

				// Go through to resolve.
				try {
					// Only the first result.list element is read. totalCount is kept as a string,
					// and curr_page goes through Integer.valueOf, so a non-numeric value throws
					// into the catch.
					ArrayList<Element> list = oDoc.get("result.list");
					// With no list, ResultData keeps its defaults ("0", -1, an empty list) and the
					// parse still counts as successful.
					if (list != null) {
						oResultData.mTotalCount = list.get(0).getAttribute(
								"totalCount");
						oResultData.mCurrPage = Integer.valueOf((list.get(0))
								.getAttribute("curr_page"));
						ArrayList<Element> contentProductInfo = list.get(0)
								.get("productInfo");
						List<DMProductEntity> entityList = new ArrayList<DMProductEntity>();
						if (contentProductInfo != null) {
							int jsize = contentProductInfo.size();
							for (int j = 0; j < jsize; j++) {
								// Required children such as productId are read with get(0) and no
								// null check, so one missing element aborts the whole loop. Only
								// productDescription, productPromotion and isInShoppingCart are
								// checked and may be left at their defaults.
								Element productInfo = contentProductInfo.get(j);
								DMProductEntity entity = new DMProductEntity();
								entity.productId = productInfo
										.get("productId").get(0).getValue();
								entity.productName = productInfo
										.get("productName").get(0).getValue();
								entity.productPrice = productInfo
										.get("productPrice").get(0).getValue();
								if (productInfo.get("productDescription") != null)
									entity.productDescription = productInfo
											.get("productDescription").get(0)
											.getValue();
								if (productInfo.get("productPromotion") != null)
									entity.productPromotion = productInfo
											.get("productPromotion").get(0)
											.getValue();
								entity.productStartDate = productInfo
										.get("productStartDate").get(0)
										.getValue();
								entity.productEndDate = productInfo
										.get("productEndDate").get(0).getValue();
								entity.imageUrl = productInfo
										.get("productIcon").get(0).getValue();
								if (productInfo.get("isInShoppingCart") != null)
									entity.isInShoppingCart = productInfo
											.get("isInShoppingCart").get(0)
											.getValue();
								// The local image location is the ADV image directory, a slash,
								// and the name CarrefourNetUtils.getImageName derives from the
								// icon URL.
								entity.image = AddressUtil.getADVImagePath()
										+ "/"
										+ CarrefourNetUtils
												.getImageName(entity.imageUrl);
								entity.productUnit = productInfo
										.get("productUnit").get(0).getValue();
								entity.productCategoryId = productInfo
										.get("productCategoryId").get(0)
										.getValue();
								entity.productCategoryName = productInfo
										.get("productCategoryName").get(0)
										.getValue();
								entity.proResource = productInfo
										.get("proResource").get(0).getValue();

								entityList.add(entity);
							}
						}

						// Assigned only after the loop finishes, so a failure partway through
						// leaves the empty default list rather than a partial one.
						oResultData.entityList = entityList;
					}
					m_bResponseParseOk = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Stored even after a caught exception, so a return of 0 always comes with a
				// non-null ResultData.
				m_oResultData = oResultData;
				iRet = 0;
			}
		}

		return iRet;
	}

	/**
	 * The enclosing class writes these fields directly while parsing, and callers get read-only
	 * access.
	 */
	public class ResultData {
		private String mTotalCount = "0";
		private int mCurrPage = -1;
		private List<DMProductEntity> entityList = new ArrayList<DMProductEntity>();

		public String getTotalCount() {
			return mTotalCount;
		}

		public int getCurrPage() {
			return mCurrPage;
		}

		public List<DMProductEntity> getEntityList() {
			return entityList;
		}

	}

}
