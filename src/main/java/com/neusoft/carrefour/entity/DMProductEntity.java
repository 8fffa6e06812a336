package com.neusoft.carrefour.entity;

import java.util.ArrayList;

/**
 * 功能概要：保存DM下产品列表实体
 */

public class DMProductEntity
{
	/**
	 * Every string starts empty rather than null, so readers can skip null checks.
	 */
	public String productDmCategoryOrder = ""; // 记录当前点击产品排在DM产品列表中第几个，从1开始,用于联动显示四方盒
	public String productNo = ""; // 产品名字后的No
	public String productCode = ""; // 产品号
	public String productScale = ""; // 商
	public String productVender = ""; // 品牌
	public String productPromotion = ""; // 来自接口的预留值若为1，就显示产品标签
	public String productCategoryId = ""; // 产品分类ID
	public String productCategoryName = ""; // 产品分类名称
	public String productDmCategoryId = ""; // DM分类ID
	public String productMapId = ""; // 产品OSE生成的来自地图的产品ID，用来地图显示产品信息
	public String productAreaId = ""; // 产品的区域ID;

	public String productId = ""; // 产品ID
	public String productName = ""; // 产品名称
	public String productPrice = ""; // 产品价格
	public String productDescription = ""; // 产品描述
	public String productStartDate = ""; // 产品开始日期
	public String productEndDate = ""; // 产品结束日期
	public String imageUrl = ""; // 产品图片路径
	public String image = ""; // 图片缓存路径
	public String isInShoppingCart = ""; // 产品是否在购物清单内
	public String proResource = ""; // 产品来自于DM或者umbrella
	public String productUnit = ""; // 产品量词
	/**
	 * Every instance starts with its own empty image list.
	 */
	public ArrayList<String> productImageList = new ArrayList<String>();// 产品图片列表
}
