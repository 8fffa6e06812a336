/*
 * Holds one shopping list as a serializable value object: its identity, owner and share fields, a
 * sync marker, the total price, and the products it contains. It also carries three separate
 * groups of int states: list status in the 20s, sync status in the 30s, and cancel-or-delete
 * status in the 40s. clone overwrites this object from another entity, and isValid decides whether
 * an entity has its minimum fields filled.
 */
package com.neusoft.carrefour.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 购物清单实体类。
 */
public class ShoppingListEntity implements Serializable {
	private static final long serialVersionUID = 12L;
	
	/** 我的购物清单 */
	public static final String SHOPPING_LIST_TYPE_MYSELF = "1";
	/** 朋友的购物清单 */
	public static final String SHOPPING_LIST_TYPE_FRIEND = "2";
	/** 其他分享方式的购物清单 */
	public static final String SHOPPING_LIST_TYPE_SHOP = "3";
	
	/** 购物清单列表状态:下载 */
	public static final int LIST_STATUS_DOWNLOAD = 23;	
	/** 购物清单列表状态:正常 */
	public static final int LIST_STATUS_NORMAL = 24;
	/** 购物清单列表状态:待删除 */
	public static final int LIST_STATUS_TO_DELETE = 25;
	/** 购物清单列表状态:上传中 */
	public static final int LIST_STATUS_UPLOADING = 21;
	/** 购物清单列表状态:准备上传 */
	public static final int LIST_STATUS_READY_TO_UPLOAD = 22;
	
	/** 购物清单同步状态:尚未登录不能同步 */
	public static final int LIST_STATUS_NO_SYNC = 31;
	/** 购物清单同步状态:准备同步 */
	public static final int LIST_STATUS_SYNCING = 32;
	/** 购物清单同步状态:购物清单被锁定 */
	public static final int LIST_STATUS_LOCKED = 33;
	
	/** 购物清单取消删除状态:删除 */
	public static final int LIST_STATUS_DELETE = 43;
	/** 购物清单取消删除状态:取消 */
	public static final int LIST_STATUS_CANCEL = 42;
	/** 购物清单取消删除状态:保存 */
	public static final int LIST_STATUS_RETAIN = 41;
	
	/** 购物清单ID */
	public String id = "";
	/** 购物清单的名称 */
	public String name = "";
	/** 重命名名称 */
	public String rename = "";
	/** 创建时间 */
	public String createDate = "";
	/** 拥有者USER_ID */
	public String userId = "";
	/** 分享人USER_ID */
	public String targetShareName = "";
	/** 分享的目标 */
	public String targetShareId = "";
	/** 同步标识 */
	public String serverModifyTime = "1970-01-01 00:00:00";
	/** 总价格 */
	public float totalPrice = 0;
	/** 顺序位置 */
	public int shoppingListOrder = -1;
	/** 产品的已选标记数 */
	public int prodcutSelectedCount = 0;
	/** 购物清单中的商品列表 */
	public ArrayList<ShoppingListProductEntity> productList = new ArrayList<ShoppingListProductEntity>();
	
	/** 购物清单列表状态 */
	public int status = LIST_STATUS_NORMAL;
	
   /** 购物清单同步状态 */
	public int syncStatus = LIST_STATUS_NO_SYNC;
	
 	/** 购物清单取消删除状态 */
 	public int cancelOrDelete = LIST_STATUS_RETAIN;
	
 	/** 购物清单类型：1-我的购物清单（默认） 2-朋友的购物清单 3-其他分享方式的购物清单*/
	public String shoppingListType = SHOPPING_LIST_TYPE_MYSELF;
 	
 	/** 该购物清单被选出的产品列表的updateMode标志：add-添加产品列表时候所有选中的产品为add，update-默认状态 */
 	public String listMode = "update";
	
 	/**
	 * 复制当前实体（商品列表只复制其中的商品引用）。
	 * 
	 * @param oSLE
	 */
	public void clone(ShoppingListEntity oSLE) {
		// Copies every field from oSLE onto this object by plain assignment, so strings and
		// product objects end up shared with oSLE rather than duplicated.
		this.id = oSLE.id;
		this.name = oSLE.name;
		this.rename = oSLE.rename;
		this.createDate = oSLE.createDate;
		this.shoppingListType = oSLE.shoppingListType;
		this.userId = oSLE.userId;
		this.targetShareName = oSLE.targetShareName;
		this.targetShareId = oSLE.targetShareId;
		this.serverModifyTime = oSLE.serverModifyTime;
		this.totalPrice = oSLE.totalPrice;
		this.shoppingListOrder = oSLE.shoppingListOrder;
		this.prodcutSelectedCount = oSLE.prodcutSelectedCount;
		// This entity keeps its own list object and refills it, so anyone holding this.productList
		// sees the new contents. The products themselves are the same instances as in oSLE, so
		// editing one product changes it in both lists.
		this.productList.clear();
		for (int i = 0; i < oSLE.productList.size(); i++) {
			this.productList.add(oSLE.productList.get(i));
		}
		this.status = oSLE.status;
		this.listMode = oSLE.listMode;
		this.syncStatus = oSLE.syncStatus;
		this.cancelOrDelete = oSLE.cancelOrDelete;
	}

	/**
	 * 购物清单对象的有效性判断。
	 * 
	 * @param oSLE 购物清单对象
	 * @return true-对象有效 false-对象无效
	 */
	public static boolean isValid(ShoppingListEntity oSLE) {
		// Checks run in order and stop at the first failure: a null entity, then a null or empty
		// id, name or createDate, each gives false. For example, an entity with id "5" and name ""
		// fails at the name check whatever its createDate. Other fields, including the product
		// list, are not inspected.
		boolean bRet = true;
		
		if (null == oSLE) {
			bRet = false;
		} else if (null == oSLE.id
				|| 1 > oSLE.id.length()) {
			bRet = false;
		} else if (null == oSLE.name
				|| 1 > oSLE.name.length()) {
			bRet = false;
		} else if (null == oSLE.createDate
				|| 1 > oSLE.createDate.length()) {
			bRet = false;
		}
		
		return bRet;
	}
	
}
