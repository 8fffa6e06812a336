/*
 * Does substring search over in-memory shopping lists, matching the query against list names and
 * against the product names inside each list. Every search method funnels into the four-argument
 * searchDataFromLocal. It builds separate match lists for lists and for products, then
 * concatenates the ones the caller asked for, with lists first. The one-argument variants take
 * their data from ShoppingData's local lists; the others search a list the caller passes in.
 * toShoppingLists and toShoppingListProducts then pull the entities out of a mixed result list by
 * their type checks.
 */
package com.neusoft.carrefour.util;

import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.entity.SearchResult;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;

import java.util.ArrayList;

/**
 * 
 * 搜索工具类
 * <p> 本类用来实现搜索功能</p>
 *
 */
public class SearchUtils {
    /** 日志开关 */
    private static final boolean LOG = Settings.DEBUG;
    /** 日志用TAG */
    private static final String TAG = "SearchUtils";
    
    
    /**
     * <b>描述：从本地数据查找</b>
     * <p>根据传递过来的文本，从本地数据中查找购物清单和产品信息</p>
     *
     * @param sText <br>
     * 查找文本 <br>
     * 
     * @return ArrayList<SearchResult> <br>
     */
    public static ArrayList<SearchResult> searchDataFromLocal(String sText) {
        // This empty list is replaced by the core method's result, which is never null; at worst
        // it is empty.
        ArrayList<SearchResult> oRet = new ArrayList<SearchResult>();
        ArrayList<ShoppingListEntity> oShoppingListEntitys = null;
        
        oShoppingListEntitys = ShoppingData.Instance().getShoppingListsDataFromLocal();
        
        // Both flags are true, so lists whose names match and products whose names match are
        // returned, lists first.
        oRet = SearchUtils.searchDataFromLocal(oShoppingListEntitys, sText, true, true);

        return oRet;
    }
    
    /**
     * <b>描述：从本地数据查找</b>
     * <p>根据传递过来的文本，从给定的购物清单中查找购物清单和产品信息 </p>
     *
     * @param oShoppingListEntitys <br>
     * 购物清单信息 <br>
     * 
     * @param sText <br>
     * 查找文本 <br>
     * @return ArrayList<SearchResult> <br>
     */
    public static ArrayList<SearchResult> searchDataFromLocal(ArrayList<ShoppingListEntity> oShoppingListEntitys,
            String sText) {
        ArrayList<SearchResult> oRet = new ArrayList<SearchResult>();
        
        oRet = SearchUtils.searchDataFromLocal(oShoppingListEntitys, sText, true, true);

        return oRet;
    }
    
    /**
     * <b>描述：从本地查找购物数据</b>
     * <p>根据传递过来的文本，从本地数据中查找购物清单 </p>
     *
     * @param sText <br>
     * 查找的购物清单名字 <br>
     * 
     * @return ArrayList<SearchResult> <br>
     */
    public static ArrayList<SearchResult> searchShoppingListFromLocal(String sText) {
        ArrayList<SearchResult> oRet = new ArrayList<SearchResult>();
        ArrayList<ShoppingListEntity> oShoppingListEntitys = null;
        
        oShoppingListEntitys = ShoppingData.Instance().getShoppingListsDataFromLocal();
        
        // The product flag is false. The core method still scans products, but their matches are
        // dropped from the result.
        oRet = SearchUtils.searchDataFromLocal(oShoppingListEntitys, sText, true, false);

        return oRet;
    }
    
    /**
     * <b>描述：从本地查找数据</b>
     * <p>根据传递过来的文本，从给定的购物清单中查找购物清单 </p>
     *
     * @param oShoppingListEntitys <br>
     * 本地购物清单数据<br>
     * 
     * @param sText <br>
     * 查找的购物清单名字 <br>
     * 
     * @return ArrayList<SearchResult> <br>
     */
    public static ArrayList<SearchResult> searchShoppingListFromLocal(ArrayList<ShoppingListEntity> oShoppingListEntitys,
            String sText) {
        ArrayList<SearchResult> oRet = new ArrayList<SearchResult>();
        
        // Same list-only search as above, over the caller's data instead of ShoppingData.
        oRet = SearchUtils.searchDataFromLocal(oShoppingListEntitys, sText, true, false);

        return oRet;
    }
    
    /**
     * <b>描述：根据搜索结果返回购物清单信息</b>
     * <p> </p>
     *
     * @param oSearchResults <br>
     * 搜索结果集列表 <br>
     * 
     * @return ArrayList<ShoppingListEntity> <br>
     */
    public static ArrayList<ShoppingListEntity> toShoppingLists(ArrayList<SearchResult> oSearchResults) {
        ArrayList<ShoppingListEntity> oRet = new ArrayList<ShoppingListEntity>();
        SearchResult oSearchResult = null;

        if (oSearchResults != null) {
            for (int i = 0; i < oSearchResults.size(); i++) {
                oSearchResult = oSearchResults.get(i);
                // Null entries are skipped, and the kept entities stay in their input order.
                if ((oSearchResult != null) && (oSearchResult.isShoppingList())) {
                    oRet.add(oSearchResult.getShoppingListEntity());
                }
            }
        }

        return oRet;
    }

    /**
     * <b>描述：根据搜索结果返回购物清单产品信息</b>
     * <p> </p>
     *
     * @param oSearchResults <br>
     * 搜索结果信息集 <br>
     * 
     * @return ArrayList<ShoppingListProductEntity> <br>
     */
    public static ArrayList<ShoppingListProductEntity> toShoppingListProducts(ArrayList<SearchResult> oSearchResults) {
        ArrayList<ShoppingListProductEntity> oRet = new ArrayList<ShoppingListProductEntity>();
        SearchResult oSearchResult = null;

        if (oSearchResults != null) {
            for (int i = 0; i < oSearchResults.size(); i++) {
                oSearchResult = oSearchResults.get(i);
                // Null entries are skipped; the parent list entity is not returned here, only the
                // product entity.
                if ((oSearchResult != null) && (oSearchResult.isShoppingListProduct())) {
                    oRet.add(oSearchResult.getShoppingListProductEntity());
                }
            }            
        }
        
        return oRet;
    }

    /**
     * <b>描述：从本地查找数据</b>
     * <p>文本为空时返回全部购物清单，不查找产品 </p>
     *
     * @param oShoppingLists <br>
     * 本地购物清单列表数据 <br>
     * 
     * @param sText <br>
     * 查找的产品名字或者购物清单名字 <br>
     * 
     * @param bShopingList <br>
     * 是否包含购物清单 <br>
     * 
     * @param bProduct <br>
     * 是否包含产品信息 <br>
     * 
     * @return ArrayList<SearchResult> <br>
     */
    public static ArrayList<SearchResult> searchDataFromLocal(ArrayList<ShoppingListEntity> oShoppingLists, String sText,
            boolean bShopingList, boolean bProduct) {
        // Stays empty when oShoppingLists is null.
        ArrayList<SearchResult> oRet = new ArrayList<SearchResult>();
        ArrayList<SearchResult> oMatchShoppingList = null;
        ArrayList<SearchResult> oMatchProductList = null;
        
        if (oShoppingLists != null) {
            boolean bIsTextNull = false;
            String s = null;

            // A null query and a whitespace-only query both end up empty. For example, "  milk "
            // becomes "milk", while "   " becomes "" and sets bIsTextNull.
            if (sText == null) {
                s = "";
            } else {
                s = sText.trim();
            }

            if (1 > s.length()) {
                bIsTextNull = true;
            }
            
            oMatchShoppingList = new ArrayList<SearchResult>();
            oMatchProductList = new ArrayList<SearchResult>();
            
            for (int i = 0; i < oShoppingLists.size(); i++) {
                ShoppingListEntity oShoppingListEntity = oShoppingLists.get(i);
                
                // Lists with a null or empty name are skipped entirely, including all of their
                // products.
                if ((oShoppingListEntity != null)
                        && (oShoppingListEntity.name != null)
                        && (1 <= oShoppingListEntity.name.length())) {
                    
                    // An empty query matches every named list, so a blank search returns all of
                    // them. Otherwise matching is a case-sensitive String.contains: "Weekly shop"
                    // matches "shop" but not "Shop".
                    if (bIsTextNull || (oShoppingListEntity.name.contains(s))) {
                        SearchResult oSearchResult = new SearchResult();
                        oSearchResult.setServerData(false);
                        // i is the position in the input list, counting skipped entries, so
                        // callers can index straight back into oShoppingLists.
                        oSearchResult.setShoppingListIndex(i);
                        oSearchResult.setShoppingListEntity(oShoppingListEntity);
                        oMatchShoppingList.add(oSearchResult);
                    }
                    
                    ArrayList<ShoppingListProductEntity> oShoppingListProductEntitys
                        = oShoppingListEntity.productList;
                    
                    // Products are searched only for a non-empty query, so a blank search returns
                    // no product hits even when bProduct is true.
                    if ((!bIsTextNull) && (oShoppingListProductEntitys != null)) {
                        for (int j = 0; j < oShoppingListProductEntitys.size(); j++) {
                            ShoppingListProductEntity oShoppingListProductEntity = oShoppingListProductEntitys.get(j);
                            
                            if ((oShoppingListProductEntity != null)
                                    && (oShoppingListProductEntity.productName != null)
                                    && (1 <= oShoppingListProductEntity.productName.length())) {
                                
                                if (oShoppingListProductEntity.productName.contains(s)) {
                                    SearchResult oSearchResult = new SearchResult();
                                    oSearchResult.setServerData(false);
                                    oSearchResult.setShoppingListIndex(i);
                                    oSearchResult.setShoppingListEntity(oShoppingListEntity);
                                    // j is the product's position within productList; each product
                                    // hit carries both indexes and its parent list.
                                    oSearchResult.setShoppingListProductIndex(j);
                                    oSearchResult.setShoppingListProductEntity(oShoppingListProductEntity);
                                    oMatchProductList.add(oSearchResult);
                                }
                            }
                        }
                    }
                }
            }

            // Lists always come before products in the result, each group in input order.
            if (bShopingList) {
                oRet.addAll(oMatchShoppingList);
            }

            if (bProduct) {
                oRet.addAll(oMatchProductList);
            }
        }

        return oRet;
    }
}
