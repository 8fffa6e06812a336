/*
 * Holds shared constant keys and codes: broadcast action names, intent extra keys, first-run flag
 * keys, push message types, navigation and product source codes, request and result codes, sort
 * orders, share types, start-screen codes and log upload defaults. Nothing here holds state;
 * senders and receivers only match when both use the same constant. Several groups reuse the same
 * numbers. The SMS and Weibo share codes are 1 and 2, like ONLY_SHARE and SYNC, and the shopping
 * request and edit codes also overlap. A code is therefore only meaningful together with the key
 * or request it belongs to.
 */
package com.neusoft.carrefour.util;

public class ConstantUtil {
	/** 购物清单变化信号 */
	public static final String INTENT_FILTER_SHOPPINGLIST_ACTION = "ShoppingListChanged";
	/** 网络状态切换发送的信号 */
	public static final String INTENT_FILTER_NETWORK_ACTION = "NetWorkChangedActionMsg";
	/** 选定我的店铺后，全部产品中的“我的店铺”有变化发送（包括：购物清单、库存清单） */
	public static final String INTENT_FILTER_MYSHOP_CHANGED_ACTION = "MyShopChangedOutside";

	/** 新消息通知信号 */
	public static final String INTENT_FILTER_NEW_PUSH_ACTION = "NewPushMessageCome";

	/** 消息已读信号 */
	public static final String INTENT_FILTER_READ_MESSAGE_ACTION = "ReadMessage";

	/** 关闭地图的Key值 */
	public static final String GPSMAP_CLOSE = "GpsMap_close";

	/** 是否首次运行的Key值 */
	public static final String FIRSTRUN = "isFirstRun";
	/**
	 * Per-screen first-run keys beside the general FIRSTRUN key; each string must stay distinct or
	 * two screens would share one flag.
	 */
	public static final String INVENTORY_FIRSTRUN = "InventoryListActivityFirstRun";
	public static final String GPS_FIRSTRUN = "GPSInsideActivityFirstRun";
	public static final String PRODUCT_FIRSTRUN = "ProductActivityFirstRun";
	public static final String DM_FIRSTRUN = "DMBrowserFragmentFirstRun";
	public static final String SEARCH_RESULT_FIRSTRUN = "SearchResultActivityFirstRun";

	/**
	 * Extra keys for passing a DM entry's id, title and list position between screens.
	 */
	public static final String DM_ENTITY_DMID = "dmId";
	public static final String DM_ENTITY_TITLE = "title";
	public static final String DM_ENTITY_POSITION = "position";

	/**
	 * Extra keys for product category ids and names.
	 */
	public static final String PRODUCT_ENTITY_DMCATEGORYID = "dmCategoryId";
	public static final String PRODUCT_ENTITY_PRODUCTCATEGORYID = "productCategoryId";
	public static final String PRODUCT_ENTITY_PRODUCTCATEGORYNAME = "productCategoryName";
	/**
	 * Unlike its neighbours, this constant's value is the short string "1" rather than a
	 * descriptive name.
	 */
	public static final String PRODUCT_ENTITY_ISSINGLELIST = "1";
	/**
	 * Extra key for the all-products flag.
	 */
	public static final String PRODUCT_ENTITY_ISALLPRODUCT="mIsAllProduct";

	/** 登录手机广播intent */
	public static final String BIND_PHONE_INTENT = "BindPhone";
	/** 登录手机广播result */
	public static final String BIND_PHONE_RESULT = "PhoneNum";
	/** 推送类型名key */
	public static final String PUSH_ENTITY_TYPE = "PushEntity";
	
	/** 推送产品信息 */
	public static final int PUSH_TYPE_PRODUCT_INFO = 41;
	
	/** 推送产品清单 */
	public static final int PUSH_TYPE_PRODUCT_LIST = 42;

	/** 新广告信息 */
	public static final int PUSH_TYPE_ADV_INFO = 43;

	/** 区域推荐产品ID */
	public static final int PUSH_TYPE_AREA_PRODUCT = 44;

	/** 网络地址 */
	public static final int PUSH_TYPE_URL = 45;

	/** 数据同步 */
	public static final int PUSH_TYPE_SHARE_SYNC = 46;
	/**
	 * The PUSH_TYPE_* codes above are distinct values from 41 to 46, so a receiver can tell them
	 * apart with a single switch.
	 */
	public static final String PUSH_TYPE = "PushType";

	/** 本地ID */
	public static final String PUSH_ID_LOCAL = "PushLocalId";

	/** 分享ID */
	public static final String PUSH_ID_MSG = "PushMsgId";
	  
	/** 广告ID */
	public static final String PUSH_ID_ADV = "PushAdvId";

	/** 区域ID */
	public static final String PUSH_ID_AREA = "PushAreaId";

	/** 门店实体名 */
	public static final String STORE_ENTITY = "StoreEntity";

	/** 根节点实体名 */
	public static final String NAVIGATION_TYPE = "navigationType";
	/** 根节点类型－搜索列表 */
	public static final int PRODUCT_LIST_NAVIGATION_TYPE = 1;
	/** 根节点类型－购物清单 */
	public static final int PRODUCT_AREA_NAVIGATION_TYPE = 2;
	/** 根节点类型－搜索 */
	public static final int PRODUCT_NAVIGATION_TYPE = 0;

	/** 产品列表根节点实体名 */
	public static final String PRODUCT_LIST_NAVIGATION_ENTITY = "productListNavigationEntity";
	/** 产品列表锁定实体名 */
	public static final String PRODUCT_LIST_LOCKED = "productListLocked";
	/** 二级产品分类 */
	public static final String SECONDPRODUCTCATEGOTYLIST = "secondProductCategoryList";

	/** 产品详细信息返回码 */
	public static final int COMPASS_START_PRODUCT_DETAIL_RETURN_CODE = 49;

	/** 商品推荐商品详细信息 */
	public static final String PRODUCT_SOURCE_TPYE_ZONE = "4";
	/** 推荐商品详细信息 */
	public static final String PRODUCT_SOURCE_TPYE_PUSH = "3";
	/** 促销商品详细信息 */
	public static final String PRODUCT_SOURCE_TPYE_DM = "2";
	/** 广告商品详细信息 */
	public static final String PRODUCT_SOURCE_TPYE_ADV = "1";
	/** 搜索到的详细信息 */
	public static final String PRODUCT_SOURCE_TPYE_SEARCH = "0";

	/** 产品详细信息返回码 */
	public static final int PRODUCT_RETURN_CODE = 48;

	/** 跳转后的界面 */
	public static final String START_ACTIVITY_TYPE = "StartActivityType";
	/** 跳转后的界面－ZONE */
	public static final int START_ACTIVITY_TYPE_ZONE = 27;
	/** 跳转后的界面－DM */
	public static final int START_ACTIVITY_TYPE_DM = 22;
	/** 跳转后的界面－LOADING */
	public static final int START_ACTIVITY_TYPE_LOADING = 23;
	/** 跳转后的界面－PUSH */
	public static final int START_ACTIVITY_TYPE_PUSH = 24;
	/** 跳转后的界面－SMS */
	public static final int START_ACTIVITY_TYPE_SMS = 25;
	/** 跳转后的界面－ADV */
	public static final int START_ACTIVITY_TYPE_ADV = 26;

	/** 跳转后的界面－GPS */
	public static final int START_ACTIVITY_TYPE_GPS = 28;

	/** GPS界面跳转后标题 */
	public static final String START_ACTIVITY_TITLE = "StartActivityTitle";

	/** smsUri */
	public static final String SMS_URI = "SMSUri";
	
	/** 升序 */
	public static final int PRICE_ASC = 1;
	/** 降序 */
	public static final int PRICE_DESC = 0;
	
	/** 升序 */
	public static final int NAME_ASC = 3;
	/** 降序 */
	public static final int NAME_DESC = 2;
	/** 升序 */
	public static final int CATEGORY_ASC = 5 ;
	/** 降序 */
	public static final int CATEGORY_DESC = 4 ;

	/** 搜索延迟时间 */
	public static final int SEARCH_DELAY_TIME = 2000;

	/** 购物清单中用于传输购物清单ID的Key */
	public static final String SHOPPING_EDIT_LIST_ID = "ShoppingListId";

	/** 购物清单编辑，分为列表名称编辑与产品数量编辑 */
	public static final String SHOPPING_EDIT_TYPE = "ShoppingEditType";

	/**
	 * 自定义购物清单列表进入编辑页面代码
	 * */
	public static final int ADD_SHOPPING_RESULT_CODE = 1;
	/**
	 * ADD and EDIT are 1 and 2 and INVENTORY_ADD_NEW_PRODUCT is 3. SHPPING_LIST_EDIT and
	 * SHPPING_PRODUCT_EDIT reuse 1 and 2 for the list-name and product-quantity edit types, so the
	 * two groups must be read against their own key.
	 */
	public static final int EDIT_SHOPPING_RESULT_CODE = 2;
	public static final int INVENTORY_ADD_NEW_PRODUCT = 3;
	public static final int SHPPING_LIST_EDIT = 1;

	public static final int SHPPING_PRODUCT_EDIT = 2;

	/** 分享来源Key */
	public static final String SHRE_FROM_ID = "ShareMacFrom";
	/**
	 * Extra key for the share id, paired with the source key SHRE_FROM_ID above.
	 */
	public static final String SHRE_ID = "ShareId";
	/** 分享类型 */
	public static final String SHRE_TYPE = "ShareType";
	/** 微信分享APP ID */
	public static final String SHARE_WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

	/** 不分享返回码 */
	public static final int SHARE_TYPE_NO_SHARE = 0;
	/** 仅分享返回码 */
	public static final int SHARE_TYPE_ONLY_SHARE = 1;
	/** 同步分享返回码 */
	public static final int SHARE_TYPE_SYNC = 2;
	/** 好友分享返回码 */
	public static final int SHARE_TYPE_FRIEND = 3;
	/** 个人分享返回码 */
	public static final int SHARE_TYPE_PERSONAL = 4;
	/** 邮件分享返回码 */
	public static final int SHARE_TYPE_EMAIL = 5;
	
    /** 短信分享返回码 */
    public static final int SHARE_TYPE_SMS = 1;
    /** 微博分享返回码 */
    public static final int SHARE_TYPE_WEIBO = 2;
	
	/** 启动Application的类型Key */
	public static final String START_APP_TYPE = "StartAppType";

	/** DMBrowserFragment */
	public static final int START_FRAGMENT_DMBROESER = 1;
	/** MapFragment */
	public static final int START_FRAGMENT_MAP = 2;
	/** FeedBackFragment */
	public static final int START_FRAGMENT_FEEDBACK = 3;
	/** MssageFragmrnt */
	public static final int START_FRAGMENT_MESSAGE = 4;
	/** UserInfoFragment */
	public static final int START_FRAGMENT_USERINFO = 5;
	/** SettingFragment */
	public static final int START_FRAGMENT_SETTING = 6;
	/** IntrodctionActivity */
	public static final int START_FRAGMENT_INTRODCTION = 7;
	/** VersionFragment */
	public static final int START_FRAGMENT_VERSION = 8;

	/**
	 * 10 * 60 * 1000 = 600000, which is ten minutes when counted in milliseconds.
	 */
	public static final int DEFAULT_UPLOAD_LOG_TIMEINTERVAL = (10 * 60 * 1000);
	/**
	 * Default cap of 500 for the log database count.
	 */
	public static final int DEFAULT_UPLOAD_LOG_DBMAXCOUNT = (500);
	/**
	 * The default record count is -1, the only negative value among these upload defaults.
	 */
	public static final int DEFAULT_UPLOAD_LOG_RECORDCOUNT = (-1);
}
