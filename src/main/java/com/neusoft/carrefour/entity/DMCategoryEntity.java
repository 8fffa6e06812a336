/*
 * A public-field record of a category's id, name and product count, all starting at non-null
 * defaults.
 */
package com.neusoft.carrefour.entity;

/**
 * 功能概要：保存DM分类实体
 */

public class DMCategoryEntity
{
    public String dmCategoryId = "";// 分类ID
    public String dmCategoryName = "";// 分类名称
    public int productNum = 0;// 产品数量
}
