/*
 * A public-field record of a shopping list's id, name and in-cart flag. Only the order field
 * starts non-null.
 */
package com.neusoft.carrefour.entity;

public class AddShoppingPopListEntity
{
    public String shoppingId; // 购物清单ID
    public String shoppingName; // 购物清单名称
    public String isInShoppingCart; // 产品是否在购物清单内
    public String productDmCategoryOrder = ""; // 记录当前点击产品排在DM产品列表中第几个，从1开始,用于联动显示四方盒
}
