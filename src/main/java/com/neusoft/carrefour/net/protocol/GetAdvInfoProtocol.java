/*
 * Loads the advertisement entries for the current shop and a given ad id from getAdvInfo.do.
 * buildRequest sends the shop id, ad id and MAC address, and names a cache file after the shop and
 * ad. parseResponse turns each result.advInfo element into an ADVEntity with title, description,
 * remote image URL and local image path, and collects them in a ResultData list.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.ADVEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourNetUtils;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 *
 * 获得广告链接信息列表
 */

public class GetAdvInfoProtocol extends CarrefourAsyncTaskData {
    /**
     * The list itself is the result; the class adds no fields of its own.
     */
    @SuppressWarnings("serial")
    public class ResultData extends ArrayList<ADVEntity> {
    }

    private static final String TAG = "GetAdvInfoProtocol";
    private static final boolean LOG = false;
    private ResultData m_oResultData = null;
    // 广告Id
    private String m_sADVId = null;

    /**
     * @return m_oResultData 返回值
     */
    public ResultData getResultData() {
        return m_oResultData;
    }

    /**
     * 广告ID
     * @return m_sADVId
     */
    public String getId() {
        return m_sADVId;
    }

    /**
     * 广告ID
     * @param sInId id
     */
    public void setId(String sInId) {
        m_sADVId = sInId;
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
        // 服务器接口：广告图片接口
        oStrURLBuilder.append("getAdvInfo.do");

        // 设置URL
        setUrl(oStrURLBuilder.toString());

        // 添加参数
        addNameValue(new BasicNameValuePair("shop_id", UserData.getShopId()));
        addNameValue(new BasicNameValuePair("adv_id", m_sADVId));
        addNameValue(new BasicNameValuePair("mac_adr", DeviceInfo.getMacAddress()));

        // For example shop "5" and ad "12" give the cache name ADV_ADV_shop_id=5_adv_id=12; a null
        // ad id appears as the text "null".
        String cacheFile = "ADV_ADV_shop_id=" + UserData.getShopId();
        cacheFile += "_adv_id=" + m_sADVId;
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
        // Entities are added straight into the stored result, so if a later element throws, the
        // entries parsed before it are kept while m_bResponseParseOk is not set.
        ResultData oResultData = new ResultData();

        try {
            ArrayList<XML.Doc.Element> contentADVInfo = oDoc.get("result.advInfo");
            int isize = contentADVInfo.size();
            for (int i = 0; i < isize; i++) {
                ADVEntity oEntity = new ADVEntity();
                XML.Doc.Element productInfo = contentADVInfo.get(i);
                oEntity.advId = productInfo.get("advId").get(0).getValue();
                oEntity.advTitle = productInfo.get("advTitle").get(0).getValue();
                oEntity.advDescription = productInfo.get("advDescription").get(0).getValue();
                // The image URL is read from the child named advImgge; a missing child among these
                // four ends the loop through the catch.
                oEntity.imageUrl = productInfo.get("advImgge").get(0).getValue();

                oEntity.image = AddressUtil.getADVImagePath() + "/"
                              + CarrefourNetUtils.getImageName(oEntity.imageUrl);

                oResultData.add(oEntity);
            }
            // An advInfo list with no entries still counts as success, with an empty result.
            m_bResponseParseOk =  true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        m_oResultData = oResultData;
        return 0;
    }
}
