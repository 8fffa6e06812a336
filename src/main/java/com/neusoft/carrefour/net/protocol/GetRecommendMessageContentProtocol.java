/*
 * Fetches one page of recommended products for a message content from
 * getMessageContentByMessageContentId.do, sending paging and ordering parameters with isSingleList
 * set to "1". The reply becomes a list of DMProductEntity together with the total count and the
 * current page, stored in ResultData. The setters must be called before buildRequest: unset paging
 * values are sent as "-1", and an unset orderBy is sent as "null".
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.entity.DMProductEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourNetUtils;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class GetRecommendMessageContentProtocol extends CarrefourAsyncTaskData {
	private static final boolean 	LOG = false;
	private static final String		TAG = GetRecommendMessageContentProtocol.class.getSimpleName();

	protected String m_sAdvId = null;
	/**
	 * -1 is a plain default and is sent as the text "-1" if the setter is not called.
	 */
	protected int m_iCurrPage = -1;
	protected int m_iPageCount = -1;
	protected String m_sOrderBy = null;

	/**构造方法*/
	public GetRecommendMessageContentProtocol() {
	}

	private ResultData m_oResultData = null;

	public ResultData getResultData() {
		return m_oResultData;
	}
	public void setOrderBy(String sOrderBy) {
		m_sOrderBy = sOrderBy;
	}
	public String getOrderBy() {
		return m_sOrderBy;
	}
	
	
	public void setAdvId(String sAdvId) {
		m_sAdvId = sAdvId;
	}
	
	public void setCurrPage(int iCurrPage) {
		m_iCurrPage = iCurrPage;
	}

	public void setPageCount(int iPageCount) {
		m_iPageCount = iPageCount;
	}
	
	/**
	 * 创建请求
	 */
	@Override
	public int buildRequest() {
		
		int iRet = -1;

		do {
			if (super.buildRequest() != 0) {
				break;
			}

			String sUrl = AddressUtil.getHttpAddr() + 
					"getMessageContentByMessageContentId.do";
			this.setUrl(sUrl);

			
			this.addNameValue(new BasicNameValuePair("messageContentId", m_sAdvId));
			this.addNameValue(new BasicNameValuePair("curr_page", String.valueOf(m_iCurrPage)));
			this.addNameValue(new BasicNameValuePair("page_size", String.valueOf(m_iPageCount)));
			// String.valueOf on a null String yields "null", so an unset order is sent as that
			// text.
			this.addNameValue(new BasicNameValuePair("order_by", String.valueOf(m_sOrderBy)));
			this.addNameValue(new BasicNameValuePair("isSingleList", "1"));
			// Example: id "a1", order "price" and page 2 give
			// "RECOMMEND_MESSAGE_CONTENT_messageContentId=a1_order_by=price_2". page_size is not
			// part of the key.
			String sCacheFileName = "RECOMMEND_MESSAGE_CONTENT"
					+ "_messageContentId=" + m_sAdvId
					+ "_order_by=" + m_sOrderBy
					+ "_" + m_iCurrPage;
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
			
			ArrayList<DMProductEntity> entityList = new ArrayList<DMProductEntity>();
			DMProductEntity dmProductEntity;
			ArrayList<XML.Doc.Element> contentListInfo;
			try {
				contentListInfo = oDoc.get("result.list");
				 
				// An absent or empty "list" yields an empty result, which counts as a successful
				// parse.
				if(contentListInfo == null || contentListInfo.size() <= 0) {
					m_bResponseParseOk = true;
					m_oResultData = oResultData;
					iRet = 0;
					break;
				}
				// totalCount is kept as a string. curr_page goes through Integer.valueOf, so a
				// missing or non-numeric value throws into the catch.
				oResultData.mTotalCount = contentListInfo.get(0).getAttribute("totalCount");
				oResultData.mCurrPage = Integer.valueOf(contentListInfo.get(0).getAttribute("curr_page"));
				/**获取推荐商品列表具体信息*/
				XML.Doc.Element productInfo;
				// Only the first "list" element is read for products.
				XML.Doc.Element listInfo = contentListInfo.get(0);
				ArrayList<XML.Doc.Element> contentProductInfo = listInfo.get("productInfo"); ;
				
				if(contentProductInfo != null) {
					
					int jsize = contentProductInfo.size();
					
					for(int j = 0; j < jsize; j++) {
						productInfo = contentProductInfo.get(j);
						dmProductEntity = new DMProductEntity();
						
						// These ten tags are required; a missing one throws into the outer catch.
						dmProductEntity.productId = productInfo.get("productId").get(0).getValue();
						dmProductEntity.productName = productInfo.get("productName").get(0).getValue();
						dmProductEntity.productPrice = productInfo.get("productPrice").get(0).getValue();
						dmProductEntity.productMapId = productInfo.get("productMap").get(0).getValue();
						dmProductEntity.productAreaId = productInfo.get("productArea").get(0).getValue();
						dmProductEntity.imageUrl = productInfo.get("productIcon").get(0).getValue();
						dmProductEntity.productPromotion = productInfo.get("productPromotion").get(0).getValue();
						dmProductEntity.productScale = productInfo.get("productScale").get(0).getValue();
						dmProductEntity.productCategoryId = productInfo.get("productCategoryId").get(0).getValue();
						dmProductEntity.productCategoryName = productInfo.get("productCategoryName").get(0).getValue();
						
						// productUnit is optional and becomes "" when it is absent.
						try {
							dmProductEntity.productUnit = productInfo.get("productUnit").get(0).getValue();
						} catch (Exception e) {
							e.printStackTrace();
							dmProductEntity.productUnit = "";
						}
						
						
						//获取商品图片列表
						ArrayList<XML.Doc.Element> contentImageE = productInfo.get("imageList");
						// imageList is optional, and only the image children of its first element
						// are read.
						ArrayList<XML.Doc.Element> contentImageInfo = (contentImageE != null && contentImageE.size() > 0) ? contentImageE.get(0).get("image") : null;
						if(contentImageInfo != null){
							for(int q = 0; q < contentImageInfo.size(); q++){
								// Adds each image of this product's own imageList.
								dmProductEntity.productImageList.add(contentImageInfo.get(q).getValue());
							}
						}
						
						// The local image path is the ADV image directory, then "/", then the name
						// derived from productIcon.
						dmProductEntity.image = AddressUtil.getADVImagePath() + "/" + CarrefourNetUtils.getImageName(dmProductEntity.imageUrl);
						
						entityList.add(dmProductEntity);
					}
				}

				// The list is attached only after the loop completes. On an exception, the result
				// keeps its empty default list but keeps any totalCount and currPage already read.
				oResultData.entityList = entityList;
				
				m_bResponseParseOk = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Stored even after an exception, so callers see a partial result with
			// m_bResponseParseOk left unset.
			m_oResultData = oResultData;

			iRet = 0;
		} while (false);

		return iRet;
	}

	/**
	 * DMProductEntity列表类
	 */
	public class ResultData {
		/**商品总个数*/
		private String mTotalCount = "0";
		/**当前页*/
		private int mCurrPage = -1;
		/**
		 * Starts empty so callers get an empty list rather than null when nothing was parsed.
		 */
		private ArrayList<DMProductEntity> entityList = new ArrayList<DMProductEntity>();
		
		public String getTotalCount() {
			return mTotalCount;
		}
		public int getCurrPage() {
			return mCurrPage;
		}
		public ArrayList<DMProductEntity> getEntityList() {
			return entityList;
		}
		
		
		
	}
}
