package com.neusoft.carrefour.entity;

/**
 * 功能概要：保存 adv 的实体
 */

public class ADVEntity
{
    // 广告返回类型常量
    public static final String ADV_PRODUCT_LIST = "proList";// 产品列表
    public static final String ADV_PRODUCT_INFO = "proInfo";// 产品信息
    public static final String ADV_WAP_RUL = "wapUrl";// 广告URL
    public static final String ADV_INFO = "advInfo";// 广告信息

    public String advId;// 广告ID
    public String image;// 广告图片地址
    public String imageUrl;// 广告图片路径
    public String advType;// 广告类型
    public String advTitle;// 广告标题
    public String advDescription;// 广告描述
    public String advStartDate;// 广告开始日期
    public String advEndDate;// 广告结束日期
    public String advReturnType;// 广告返回类型
    public String advWapUrl;// 广告链接
}
