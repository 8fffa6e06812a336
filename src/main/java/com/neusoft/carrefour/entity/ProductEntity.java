package com.neusoft.carrefour.entity;

import java.util.ArrayList;

/**
 * 功能概要：保存产品列表实体
 */

public class ProductEntity
{
	public String productId; // 产品ID
	public String productImage; // 产品图片的缓存路径
	public String productImageUrl; // 产品图片路径
	public String productName; // 产品名称
	public String productPrice; // 产品价格
	public String productShareMessage; // 产品分享信息
	public String productStartDate; // 产品开始日期
	public String productEndDate; // 产品结束日期
	public String productAreaId; // 产品的区域ID
	public String productAreaName; // 产品的区域名称
	public String proResource; // 0代表从umbrella中获取,1代表从DM中获取所有信息
	public String productLink; // 产品链接，如果为空字符串，即不显示右箭头，如果向服务器请求产品列表时，有这个值，则显示右箭头，并且不能进入
	// 产品详情界面
	public String productCode; // 产品号
	public String productScale; // 商
	public String productPromotion; // 来自接口的预留值若为1，就显示产品标签
	public String productMapId; // 产品OSE生成的来自地图的产品ID，用来地图显示产品信息
	public String productUnit; // 关键字产品量词
	public String isExceed; // 0:数量正常;1:数量大于99
	public String isExist;// 判断产品是否存在于清单内 "0":不存在;"1":存在
	/**
	 * Only 0 and 1 are described for this flag.
	 */
	public int mark = 0;// 保存当前显示在屏幕上是否是购物车列表  0：产品列表 1：购物车列表
	public ArrayList<String> productImageList = new ArrayList<String>(); // 产品图片列表
}
