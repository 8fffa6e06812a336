/*
 * A public-field pair holding a keyword category's id and name, both starting as null.
 */
package com.neusoft.carrefour.entity;

/**
 * 功能概要：保存关键字分类实体
 */

public class KeywordCategoryEntity
{
	public String id; // 关键字分类ID
	public String name; // 关键字分类名称
}
