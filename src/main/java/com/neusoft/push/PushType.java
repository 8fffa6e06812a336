/*
 * String codes matching the "type" value in server push JSON, one per message kind: product list,
 * product id, text, URL, area product id, and the shopping cart share and sync actions.
 */
package com.neusoft.push;

/**
 * 消息推送的类型种别
 * 对应服务器端发过来的json中的"type"的值
 ***********************************
 *
 */
public class PushType {
    /** 推送类别　商品类别　*/
    public static final String PUSH_PRODUCT_LIST = "2";
    /** 推送类别　商品ID　*/
    public static final String PUSH_PRODUCT_INFO = "3";
    /** 推送类别　文本信息　*/
    public static final String PUSH_ADV_INFO = "4";
    /** 推送类别　URL　*/
    public static final String PUSH_URL = "5";
    /**
     * Area product id type. All codes are compared as strings, not numbers.
     */
    public static final String PUSH_AREA_PRODUCT_ID = "6";
    //购物车分享
    public static final String PUSH_SHOPPING_SHARE = "7";
    //购物车同步
    public static final String PUSH_SHOPPING_SYNC = "8";
    //购物车同步取消
    public static final String PUSH_SHOPPING_SYNC_CANCEL = "9";
    //购物车同步锁定
    public static final String PUSH_SHOPPING_SYNC_LOCK = "10";
    //购物车同步删除
    public static final String PUSH_SHOPPING_SYNC_DELETE = "11";
}
