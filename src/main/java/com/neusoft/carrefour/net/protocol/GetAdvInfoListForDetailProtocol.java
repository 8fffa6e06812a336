/*
 * Requests the detail of a single advertised product by reusing ProductDetailProtocol: the parent
 * prepares and parses the request, and this subclass points it at getAdvInfoList.do with the ad id
 * and device MAC address. Responses are cached under a file name built from the current shop id
 * and the ad id; for example shop "5" and ad "12" give DETAIL_shop_id=5_adv_id=12.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.util.AddressUtil;

import org.apache.http.message.BasicNameValuePair;

/**
 *
 * 获取单个广告产品详细信息
 */

public class GetAdvInfoListForDetailProtocol extends ProductDetailProtocol {
    private static final String TAG = "GetProductInfoProtocol";
    private static final boolean LOG = false;
    protected String m_sAdvId = null;

    public void setAdvId(String sAdvId) {
        m_sAdvId = sAdvId;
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
        // 服务器接口：获取广告商品详细信息接口
        oStrURLBuilder.append("getAdvInfoList.do");

        // 设置URL
        setUrl(oStrURLBuilder.toString());

        // 添加参数
        addNameValue(new BasicNameValuePair("adv_id", m_sAdvId));
        addNameValue(new BasicNameValuePair("mac_adr", DeviceInfo.getMacAddress()));

        String cacheFile = "DETAIL_shop_id=" + UserData.getShopId();
        cacheFile += "_adv_id=" + m_sAdvId;
        setSavedFile(cacheFile);
        return 0;
    }

    /**
     * All parsing is done by the parent; this override only passes on its result as 0 or -1.
     */
    @Override
    public int parseResponse() {
        // 调用父类方法
        if (0 != super.parseResponse()) {
            return -1;
        }
        return 0;
    }

}
