/*
 * Requests the category tree for one DM from getProductCategory.do and turns the XML reply into a
 * two-level category list. buildRequest first lets the base class prepare, then sets the URL, the
 * "dmid" parameter and a cache key built from the shop id and the DM id. parseResponse runs after
 * the base parse, reads the response document and stores a ResultData that getResultData then
 * returns. setCurrentDmId has to be called before buildRequest, because the id goes into both the
 * parameter and the cache key.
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

public class GetProductCategoryProtocol extends CarrefourAsyncTaskData {
	private static final boolean LOG = false;
	private static final String  TAG = GetProductCategoryProtocol.class.getSimpleName();

	/**
	 * Sent as "dmid" and embedded in the cache key; it stays null until setCurrentDmId is called.
	 */
	protected String m_oCurrentDmId = null;
	
	/**构造方法*/
	public GetProductCategoryProtocol() {
	}

	public void setCurrentDmId(String sCurrentDmId) {
		m_oCurrentDmId = sCurrentDmId;
	}

	/**
	 * Assigned only by parseResponse; it stays null if the base parse fails or there is no
	 * response document.
	 */
	private ResultData m_oResultData = null;

	public ResultData getResultData() {
		return m_oResultData;
	}

	/**
	 * 创建请求
	 */
	@Override
	public int buildRequest() {
		
		int iRet = -1;

		// The do/while(false) lets any failed step break straight to returning -1; only reaching
		// the end sets 0.
		do {
			if (super.buildRequest() != 0) {
				break;
			}
			
			String sUrl = AddressUtil.getHttpAddr();
			sUrl = sUrl + "getProductCategory.do";
			this.setUrl(sUrl);
			
			this.addNameValue(new BasicNameValuePair("dmid",m_oCurrentDmId));
			
			// Example: shop id "12" and DM id "7" give
			// "DM_CATEGORY_shop_id=12_dm_id=7_productCategory".
			String sCacheFileName = "DM_CATEGORY"
					+ "_shop_id=" + UserData.getShopId()
					+ "_dm_id=" + m_oCurrentDmId
					+ "_productCategory";
			// 记录缓存key
			setSavedFile(sCacheFileName);
			
			iRet = 0;
		} while (false);
		
		return iRet;
	}

	/**
	 * 结析应答
	 */
	@Override
	public int parseResponse() {

		int iRet = -1;


		do {
			if (super.parseResponse() != 0) {
				break;
			}

			XML.Doc oDoc = this.getResponseDoc();
			if (null == oDoc) {
				break;
			}

			ResultData oResultData = new ResultData();
			ArrayList<XML.Doc.Element> dataE = oDoc.get("result");

			oResultData.mProductCategoryList = new ArrayList<ProductCategoryEntity>();
			ProductCategoryEntity prodcutCategoryEntity = null;
			
			ArrayList<XML.Doc.Element> prodcutCategoryInfo;
			try {
				prodcutCategoryInfo = oDoc.get("result.list.productCategoryInfo");
				ArrayList<XML.Doc.Element> listInfo = oDoc.get("result.list");
				
				// If either path is absent, an empty result with timestamp "" is stored and
				// counted as a successful parse.
				if (prodcutCategoryInfo == null || listInfo == null) {
					m_bResponseParseOk = true;
					m_oResultData = oResultData;
					iRet = 0;
					break;
				}
				
				// The timestamp is taken from an attribute of the first "list" element only.
				XML.Doc.Element dmListE = listInfo.get(0);
				oResultData.m_sTimestamp = dmListE.getAttribute("timestamp");
				
				XML.Doc.Element productInfo;
				ProductCategoryEntity secondProdcutCategoryEntity;
				ArrayList<XML.Doc.Element> secondProdcutCategoryInfo;
				XML.Doc.Element secondProductInfo;
				int isize = prodcutCategoryInfo.size();
				for (int i = 0; i < isize; i++) {
					productInfo = prodcutCategoryInfo.get(i);

					prodcutCategoryEntity = new ProductCategoryEntity();
					// categoryId, categoryName and count are required; a missing tag throws, and
					// the outer catch then keeps the categories already added but leaves
					// m_bResponseParseOk unset.
					prodcutCategoryEntity.productCategoryId = productInfo.get("categoryId").get(0).getValue();
					prodcutCategoryEntity.prodcutCategoryName = productInfo.get("categoryName").get(0).getValue();
					prodcutCategoryEntity.productCount = productInfo.get("count").get(0).getValue();
					// The icon is optional: a failure leaves imageUrl and image unset, and parsing
					// of this category continues.
					try {
						prodcutCategoryEntity.imageUrl = productInfo.get("icon").get(0).getValue();
						// The local image path is the ADV image directory, then "/", then the
						// image name derived from the icon URL.
						prodcutCategoryEntity.image = AddressUtil.getADVImagePath() + "/" + CarrefourNetUtils.getImageName(prodcutCategoryEntity.imageUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
							
					secondProdcutCategoryInfo = productInfo.get("secondList.secondInfo");
					if (secondProdcutCategoryInfo != null) {
						prodcutCategoryEntity.secondProductCategoryList = new ArrayList<ProductCategoryEntity>();
						for (int j = 0; j < secondProdcutCategoryInfo.size(); j++) {
							secondProductInfo = secondProdcutCategoryInfo.get(j);

							secondProdcutCategoryEntity = new ProductCategoryEntity();

							secondProdcutCategoryEntity.productCategoryId = secondProductInfo.get("secondId").get(0).getValue();
							secondProdcutCategoryEntity.prodcutCategoryName = secondProductInfo.get("secondName").get(0).getValue();
							secondProdcutCategoryEntity.productCount = secondProductInfo.get("secondCount").get(0).getValue();
							
							// A second-level entry is kept only if its count is non-null and not
							// "0"; for example, count "5" is kept and "0" is dropped.
							if (!(null == secondProdcutCategoryEntity.productCount) && !secondProdcutCategoryEntity.productCount.equals("0")) {
								prodcutCategoryEntity.secondProductCategoryList.add(secondProdcutCategoryEntity);
							}
						}
					}
					// A first-level category is added only if at least one of its second-level
					// entries survived the count filter.
					if (prodcutCategoryEntity.secondProductCategoryList.size() != 0) {
						oResultData.mProductCategoryList.add(prodcutCategoryEntity);
					}
				}
				
				// Reached only when the whole loop finishes without an exception. m_oResultData
				// and the return value 0 are set either way, so this flag is what tells a full
				// parse from a partial one.
				m_bResponseParseOk = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_oResultData = oResultData;

			iRet = 0;
		} while (false);

		return iRet;
	}

	/**
	 * ProductCategoryEntity列表类(导购)
	 */
	public class ResultData {
		/**
		 * These defaults are what callers see for an empty or partly parsed reply.
		 */
		private String m_sTimestamp = "";
		private ArrayList<ProductCategoryEntity> mProductCategoryList = new ArrayList<ProductCategoryEntity>();
		
		public String getTimestamp() {
			return m_sTimestamp;
		}
		
		public ArrayList<ProductCategoryEntity> getProductCategoryList() {
			return mProductCategoryList;
		}
	}
}
