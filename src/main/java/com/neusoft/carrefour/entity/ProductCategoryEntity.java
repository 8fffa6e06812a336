/*
 * A serializable category node whose string fields default to empty. secondProductCategoryList
 * nests the same type, so a first-level category carries its second-level children and serializes
 * along with them.
 */
package com.neusoft.carrefour.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 功能概要：保存一级分类和二级分类实体
 */

public class ProductCategoryEntity implements Serializable
{
	public String productCategoryId = ""; // 产品一级分类ID
	public String prodcutCategoryName = ""; // 产品一级分类名称
	public String productCount = ""; // 每分类下的产品个数
	public String imageUrl = ""; // 产品分类图片路径
	public String image = ""; // 产品图片缓存路径

	public ArrayList<ProductCategoryEntity> secondProductCategoryList = new ArrayList<ProductCategoryEntity>(); // 产品二级分类列表
}
