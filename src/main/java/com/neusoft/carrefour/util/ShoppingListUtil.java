/*
 * Groups shopping-list products by area for in-store navigation and DM products by category name
 * for sectioned lists. Both groupings use LinkedHashMap, so groups keep the order in which their
 * first product appears. An area map from classifyByAreaIDs can be narrowed in place to unselected
 * products and then turned into a comma-joined area id parameter. Selection is a string flag: "1"
 * is selected, "0" is unselected, and only "0" counts as unselected.
 */
package com.neusoft.carrefour.util;

import com.neusoft.carrefour.entity.DMProductEntity;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 购物清单工具类
 * <p>按区域、分类对清单商品分组，供指南针导航和DM分类列表使用</p>
 */
public class ShoppingListUtil {
	/** 日志用TAG */
	private static final String TAG = "ShoppingListUtil";
	/** 区域ID之间的分隔符（请求参数areaIds） */
	private static final String AREA_IDS_SEPARATOR = ",";

	/**
	 * 按区域ID对清单中的商品分组（没有区域ID的商品不在店内，不参与分组）
	 */
	public static Map<String, ArrayList<ShoppingListProductEntity>> classifyByAreaIDs(ShoppingListEntity oShoppingListEntity) {
		// Insertion order is kept: products in areas A, B, A give {A:[p1,p3], B:[p2]}.
		Map<String, ArrayList<ShoppingListProductEntity>> oRet = new LinkedHashMap<String, ArrayList<ShoppingListProductEntity>>();
		if (null == oShoppingListEntity || null == oShoppingListEntity.productList) {
			return oRet;
		}
		for (ShoppingListProductEntity oProduct : oShoppingListEntity.productList) {
			// Null products and products with a null or empty areaId are skipped, so they appear
			// in no group.
			if (null == oProduct || null == oProduct.areaId || oProduct.areaId.length() < 1) {
				continue;
			}
			ArrayList<ShoppingListProductEntity> oList = oRet.get(oProduct.areaId);
			if (null == oList) {
				oList = new ArrayList<ShoppingListProductEntity>();
				oRet.put(oProduct.areaId, oList);
			}
			oList.add(oProduct);
		}
		return oRet;
	}

	/**
	 * 在原Map上只保留未选中（productIsSelected为"0"）的商品，去掉没有商品的区域
	 */
	public static void filterMapByUnSelected(Map<String, ArrayList<ShoppingListProductEntity>> oAreaMap) {
		if (null == oAreaMap) {
			return;
		}
		// Removal goes through the iterators, since removing through the map or list while a
		// for-each loop runs over it throws ConcurrentModificationException.
		Iterator<Map.Entry<String, ArrayList<ShoppingListProductEntity>>> oIt = oAreaMap.entrySet().iterator();
		while (oIt.hasNext()) {
			ArrayList<ShoppingListProductEntity> oList = oIt.next().getValue();
			if (null != oList) {
				Iterator<ShoppingListProductEntity> oProductIt = oList.iterator();
				while (oProductIt.hasNext()) {
					ShoppingListProductEntity oProduct = oProductIt.next();
					// Keeps only products whose flag equals "0"; null products and any other flag
					// value, including null, are removed.
					if (null == oProduct || !"0".equals(oProduct.productIsSelected)) {
						oProductIt.remove();
					}
				}
			}
			// An area whose list is null or emptied by the filter is dropped, so every key left
			// has at least one product.
			if (null == oList || oList.isEmpty()) {
				oIt.remove();
			}
		}
	}

	/**
	 * 区域ID以逗号连接；没有区域时返回null
	 */
	public static String toAreaIDsString(Map<String, ArrayList<ShoppingListProductEntity>> oAreaMap) {
		String[] sAreaIDs = getAreaIDs(oAreaMap);
		// Null for a null or empty map, never an empty string; {A1:[..], A4:[..]} gives "A1,A4" in
		// map order.
		if (sAreaIDs.length < 1) {
			return null;
		}
		StringBuilder oBuilder = new StringBuilder();
		for (int i = 0; i < sAreaIDs.length; i++) {
			if (0 < i) {
				oBuilder.append(AREA_IDS_SEPARATOR);
			}
			oBuilder.append(sAreaIDs[i]);
		}
		return oBuilder.toString();
	}

	/**
	 * 取得Map中的全部区域ID
	 */
	public static String[] getAreaIDs(Map<String, ArrayList<ShoppingListProductEntity>> oAreaMap) {
		if (null == oAreaMap) {
			return new String[0];
		}
		// Order follows the map's own iteration order, which is first-appearance order for maps
		// built here.
		return oAreaMap.keySet().toArray(new String[oAreaMap.size()]);
	}

	/**
	 * 设置全部商品的选中状态
	 */
	public static void setAllSelected(ArrayList<ShoppingListProductEntity> oProductList, boolean bSelected) {
		if (null == oProductList) {
			return;
		}
		for (ShoppingListProductEntity oProduct : oProductList) {
			if (null != oProduct) {
				oProduct.productIsSelected = bSelected ? "1" : "0";
			}
		}
	}

	/**
	 * 清单商品是否已全部选中
	 */
	public static boolean isAllSelected(ArrayList<ShoppingListProductEntity> oProductList) {
		if (null != oProductList) {
			for (ShoppingListProductEntity oProduct : oProductList) {
				// True for a null or empty list; only a "0" flag counts as unselected, so a null
				// flag counts as selected.
				if (null != oProduct && "0".equals(oProduct.productIsSelected)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 按分类名称对DM商品分组，保持原顺序（分类名称作为列表的分组标题）
	 */
	public static LinkedHashMap<String, ArrayList<DMProductEntity>> classifyByCategorys(ArrayList<DMProductEntity> oProductList) {
		LinkedHashMap<String, ArrayList<DMProductEntity>> oRet = new LinkedHashMap<String, ArrayList<DMProductEntity>>();
		if (null == oProductList) {
			return oRet;
		}
		for (DMProductEntity oProduct : oProductList) {
			if (null == oProduct) {
				continue;
			}
			// A null category name is grouped under "", together with products whose name is
			// already empty.
			String sKey = null != oProduct.productCategoryName ? oProduct.productCategoryName : "";
			ArrayList<DMProductEntity> oList = oRet.get(sKey);
			if (null == oList) {
				oList = new ArrayList<DMProductEntity>();
				oRet.put(sKey, oList);
			}
			oList.add(oProduct);
		}
		return oRet;
	}
}
