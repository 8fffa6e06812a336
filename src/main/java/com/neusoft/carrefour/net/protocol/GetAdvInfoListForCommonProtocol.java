/*
 * Fetches one page of products attached to an advertisement from getAdvInfoList.do and turns the
 * XML reply into DMProductEntity objects. Callers set the ad id, page number, page size and sort
 * order before buildRequest, which also derives a cache file name from the ad id, order and page.
 * parseResponse reads the total count and current page from the first result list. It then builds
 * one entity per productInfo child, with its image list and local image path, and stores
 * everything in a ResultData that getResultData returns.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.entity.DMProductEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourNetUtils;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 *
 * 获取广告商品列表
 */

public class GetAdvInfoListForCommonProtocol extends CarrefourAsyncTaskData {
    /**
     * The defaults describe an empty reply: total count "0", current page -1 and an empty list,
     * which is what callers see when the server sends no result.list.
     */
    public class ResultData {
        private String mTotalCount = "0";
        private int mCurrPage = -1;
        private ArrayList<DMProductEntity> entityList;

        public ResultData() {
            entityList = new ArrayList<DMProductEntity>();
        }

        /**
         * @return totalCount
         */
        public String getTotalCount() {
            return mTotalCount;
        }

        /**
         * @return CurrPage
         */
        public int getCurrPage() {
            return mCurrPage;
        }

        /**
         * @return 广告商品列表
         */
        public ArrayList<DMProductEntity> getEntityList() {
            return entityList;
        }
    }

    private static final String TAG = "GetAdvInfoListForCommonProtocol";
    private static final boolean LOG = false;

    protected String m_sAdvId = null;
    /**
     * The page settings default to -1 and are sent as the text "-1" if they are never set.
     */
    protected int m_iCurrPage = -1;
    protected int m_iPageCount = -1;
    protected String m_sType = null;
    protected String m_sOrderBy = null;
    private ResultData m_oResultData = null;

    /**
     * @return m_oResultData 返回值
     */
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

    public void setType(String sType) {
        m_sType = sType;
    }

    @Override
    public int buildRequest() {
        // 调用父类方法
        if (0 != super.buildRequest()) {
            return -1;
        }
        // 构造请求的url
        StringBuilder oStrURLBuilder = new StringBuilder();
        oStrURLBuilder.append(AddressUtil.getHttpAddr());
        // 服务器接口：获取广告商品列表接口
        oStrURLBuilder.append("getAdvInfoList.do");

        // 设置URL
        setUrl(oStrURLBuilder.toString());

        // 添加参数
        addNameValue(new BasicNameValuePair("adv_id", m_sAdvId));
        addNameValue(new BasicNameValuePair("curr_page", String.valueOf(m_iCurrPage)));
        addNameValue(new BasicNameValuePair("page_size", String.valueOf(m_iPageCount)));
        // String.valueOf turns an unset order into the text "null", and that text is sent as
        // order_by.
        addNameValue(new BasicNameValuePair("order_by", String.valueOf(m_sOrderBy)));
        addNameValue(new BasicNameValuePair("isSingleList", "1"));

        // The cache name differs by ad, order and page but not by page size; for example ad "12",
        // order "price" and page 2 give RECOMMEND_MESSAGE_CONTENT_adv_id=12_order_by=price_2.
        String cacheFile = "RECOMMEND_MESSAGE_CONTENT_adv_id=" + m_sAdvId
                         + "_order_by=" + m_sOrderBy
                         + "_" + m_iCurrPage;

        setSavedFile(cacheFile);

        return 0;
    }

    @Override
    public int parseResponse() {
        // 调用父类方法
        if (0 != super.parseResponse()) {
            return -1;
        }
        // 获取装载解析结果的XML对象
        XML.Doc oDoc = getResponseDoc();
        if (oDoc == null) {
            return -1;
        }
        ResultData oResultData = new ResultData();
        // Products are collected in this local list and assigned to the result only after every
        // product has parsed, so an exception partway through leaves the result with its empty
        // list.
        ArrayList<DMProductEntity> entityList = new ArrayList<DMProductEntity>();
        try {
            ArrayList<XML.Doc.Element> contentListInfo = oDoc.get("result.list");
            // A reply with no list element counts as a successful, empty page.
            if (contentListInfo == null || contentListInfo.size() <= 0) {
                m_bResponseParseOk = true;
            } else {
                oResultData.mTotalCount = contentListInfo.get(0).getAttribute("totalCount");
                // curr_page must be numeric text; otherwise Integer.valueOf throws, and the outer
                // catch abandons the parse with only totalCount filled in.
                oResultData.mCurrPage = Integer.valueOf(contentListInfo.get(0).getAttribute("curr_page"));
                XML.Doc.Element listInfo = contentListInfo.get(0);
                // 一个分页里的所有产品信息
                ArrayList<XML.Doc.Element> contentProductInfo = listInfo.get("productInfo");
                if (contentProductInfo != null) {
                    int jsize  = contentProductInfo.size();
                    for (int j = 0; j < jsize; j++) {
                        XML.Doc.Element productInfo = contentProductInfo.get(j);
                        XML.Doc.Element element;
                        DMProductEntity entity = new DMProductEntity();
                        // Each of these fields is required: an exception while reading any of them
                        // ends the whole parse through the outer catch.
                        entity.productId = productInfo.get("productId").get(0).getValue();
                        entity.productName = productInfo.get("productName").get(0).getValue();
                        entity.productPrice = productInfo.get("productPrice").get(0).getValue();
                        entity.productMapId = productInfo.get("productMap").get(0).getValue();
                        entity.productAreaId  = productInfo.get("productArea").get(0).getValue();
                        entity.imageUrl = productInfo.get("productIcon").get(0).getValue();
                        entity.productPromotion = productInfo.get("productPromotion").get(0).getValue();
                        entity.productScale = productInfo.get("productScale").get(0).getValue();
                        entity.productCategoryId = productInfo.get("productCategoryId").get(0).getValue();
                        entity.productCategoryName = productInfo.get("productCategoryName").get(0).getValue();
                        // productUnit is the only optional field here; it falls back to an empty
                        // string when it cannot be read.
                        try {
                            entity.productUnit = productInfo.get("productUnit").get(0).getValue();
                        } catch (Exception e) {
                            e.printStackTrace();
                            entity.productUnit = "";
                        }

                        // The image list is read from the current product.
                        ArrayList<XML.Doc.Element> contentImageE = productInfo.get("imageList");
                        // Only the first imageList element is used, and a product without one gets
                        // no images added.
                        ArrayList<XML.Doc.Element> contentImageInfo = (contentImageE != null && contentImageE.size() > 0)
                                ? contentImageE.get(0).get("image") : null;

                        if (contentImageE != null && contentImageInfo != null) {
                            element = contentImageE.get(0);
                            // Indexes this product's imageList children by their own count.
                            for (int q = 0; q < contentImageInfo.size(); q++) {
                                entity.productImageList.add(element.get("image").get(q).getValue());
                            }
                        }
                        // The local path joins the ad image directory with the name that
                        // getImageName derives from imageUrl; for example directory "/adv" and
                        // name "p1.jpg" give "/adv/p1.jpg".
                        entity.image = AddressUtil.getADVImagePath() + "/"
                                     + CarrefourNetUtils.getImageName(entity.imageUrl);
                        entityList.add(entity);
                    }
                }
                oResultData.entityList = entityList;
            }
            // This line is reached only when nothing above threw, but the result object is stored
            // and 0 is returned either way, so m_bResponseParseOk is the real success signal.
            m_bResponseParseOk =  true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        m_oResultData = oResultData;
        return 0;
    }
}
