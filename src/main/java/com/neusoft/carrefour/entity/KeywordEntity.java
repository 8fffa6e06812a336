/*
 * A keyword record whose id and name start null and whose category list starts empty.
 */
package com.neusoft.carrefour.entity;

import java.util.ArrayList;

/**
 * 功能概要：保存关键字实体
 */

public class KeywordEntity
{
	public String id = null; // 关键字ID
	public String name = null; // 关键字名称
	public ArrayList<KeywordCategoryEntity> categorys = new ArrayList<KeywordCategoryEntity>(); // 关键字分类
}
