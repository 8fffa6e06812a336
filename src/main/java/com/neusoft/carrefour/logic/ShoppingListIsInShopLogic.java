/*
 * Checks which products of a shopping list are in the shop. After the protocol parses the server
 * reply with status "200", it loads the local copy of the list by id. It then copies each remote
 * entry's existence flag, area id, area name and map id onto the local product with the same
 * product id, changing those product entities in place. Returns 0 only when that merge finishes,
 * -1 otherwise.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.net.protocol.ShoppingListIsInShopProtocol;

import java.util.ArrayList;

public class ShoppingListIsInShopLogic extends ShoppingListIsInShopProtocol{
	private static final boolean LOG = false;
	private static final String  TAG = ShoppingListIsInShopLogic.class.getSimpleName();
	
	@Override
	public int buildRequest()
	{
		int iRet = -1;
		
		if (super.buildRequest() == 0)
		{
			iRet = 0;
		}
		
		return iRet;
	}
	
	@Override
	public int parseResponse()
	{
		int iRet = -1;
		
		if (super.parseResponse() == 0)
		{
			ArrayList<ResultData> oResultData = this.getResultData();
			
			if (oResultData == null)
			{
				return iRet;
			}
			
			boolean isSuccess = "200".equals(getResponseStatus());
			if(isSuccess){
				try {
					// Any exception thrown while loading or merging is printed and leaves the
					// result at -1.
					ShoppingListEntity mShoppingListEntity = ShoppingData.Instance().getShoppingListDataFromLocalById(this.getShoppingListId());
					ArrayList<ShoppingListProductEntity> mProductList = mShoppingListEntity.productList;
					if(mProductList==null){
						return iRet;
					}
					for (int i = 0; i < mProductList.size(); i++) {
						ShoppingListProductEntity shoppingListProductEntity = mProductList.get(i);
						if(shoppingListProductEntity==null){
							continue;
						}
						// Every remote entry is compared with each local product, so if two remote
						// entries share a product id the later one's values win.
						for(int j=0;j<oResultData.size();j++){
							ResultData resuleData = oResultData.get(j);
							if(resuleData==null){
								continue;
							}
							String productIdLocal = shoppingListProductEntity.productId;
							String productIdRemote = resuleData.getProductId();
							if(productIdRemote.equals(productIdLocal)){
								shoppingListProductEntity.isExist = resuleData.getIsExist();
								shoppingListProductEntity.areaId = resuleData.getAreaid();
								shoppingListProductEntity.areaName = resuleData.getAreaname();
								shoppingListProductEntity.mapId = resuleData.getMapid();
							}
						}
					}
					iRet = 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return iRet;
	}

}
