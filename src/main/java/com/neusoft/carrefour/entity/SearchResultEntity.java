package com.neusoft.carrefour.entity;

/**
 * 功能概要：保存搜索后结果的实体
 */

public class SearchResultEntity {
	public String productId; // 产品ID
	public String productName; // 产品名称
	public String productPrice; // 产品价格
	public String productDescription; // 产品描述
	public String image; // 产品图片缓存路径
	public String imageUrl; // 产品图片路径
}
