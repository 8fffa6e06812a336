/*
 * Describes one product entry inside a shopping list: the owning list id, its position, a selected
 * flag ("0" or "1"), product identity, price and unit kept as strings, quantity defaulting to 1,
 * category, label and map position, and action metadata. clone copies another entry's values onto
 * this instance so an existing object can be reused.
 */
package com.neusoft.carrefour.entity;

import java.io.Serializable;

/**
 * 购物清单所包含的商品实体类。
 */
public class ShoppingListProductEntity implements Serializable {
	private static final long serialVersionUID = 13L;

	/** 该购物清单记录所属的购物清单id */
	public String listId = "";
	/** 该产品在该清单中的顺序位置 */
	public int productOrder = -1;
	/** 该产品在该清单中的选中标志（0-未选中 1-选中） */
	public String productIsSelected = "0";
	/** 是自定义商品还是普通商品 */
	public String productIsCustom = "";
	/** 商品id */
	public String productId = "";
	/** 商品名称 */
	public String productName = "";
	/** 商品价格 */
	public String productPrice = "";
	/** 商品的购买数量 */
	public int productQuantity = 1;
	/** 商品单位 */
	public String productUnit = "";
	/** 备注 */
	public String productRemark = "";
	/** 产品图标(gif的Url或id) */
	public String productIcon = "";
	/** 商品分类id */
	public String category_id = "";
	/** 商品分类名称 */
	public String category_name = "";
	
	/** 行为动作的时间 */
	public String actionDate = "";
	/** 是否在店内 */
	public String isInShop = "";
	/** 我的店铺id */
	public String myShopId = "";
	/** 客户版本号 */
	public String clientVersion = "";
	
	/** 操作人的userId */
	public String actionShopId = "";
	/** 数据来源方式 */
	public String sourceType = "";
	/** 数据来源ID */
	public String sourceId = "";
	/** 商品是否存在 */
	public String isExist = "";
	/** 自定义商品label ID */
	public String areaId = "";
	/** 自定义商品label 名称 */
	public String areaName = "";
	/** 自定义商品label 所在的mapId */
	public String mapId = "";
	/** 是否变色 */
	public int isChangeColor = 0;
	
	/** 添加产品列表时候，所选择的当前产品的updateMode（add，update） */
	public String productMode = "update";
	
	/**
	 * 复制当前实体。
	 * 
	 * @param oSLPE
	 */
	public void clone(ShoppingListProductEntity oSLPE) {
		// Fields are copied by plain assignment, so both entries share the same String instances,
		// which strings being immutable makes harmless. productIcon and productMode are not
		// assigned here and keep this entry's current values.
		this.listId = oSLPE.listId;
		this.productOrder = oSLPE.productOrder;
		this.productIsSelected = oSLPE.productIsSelected;
		this.productIsCustom = oSLPE.productIsCustom;
		this.productId = oSLPE.productId;
		this.productName = oSLPE.productName;
		this.productPrice = oSLPE.productPrice;
		this.productQuantity = oSLPE.productQuantity;
		this.productUnit = oSLPE.productUnit;
		this.productRemark = oSLPE.productRemark;
		this.category_id = oSLPE.category_id;
		this.category_name = oSLPE.category_name;
		this.actionDate = oSLPE.actionDate;
		this.isInShop = oSLPE.isInShop;
		this.myShopId = oSLPE.myShopId;
		this.clientVersion = oSLPE.clientVersion;
		this.actionShopId = oSLPE.actionShopId;
		this.sourceType = oSLPE.sourceType;
		this.sourceId = oSLPE.sourceId;
		this.areaId = oSLPE.areaId;
		this.areaName = oSLPE.areaName;
		this.mapId = oSLPE.mapId;
		this.isExist = oSLPE.isExist;
		this.isChangeColor = oSLPE.isChangeColor;
	}
}
