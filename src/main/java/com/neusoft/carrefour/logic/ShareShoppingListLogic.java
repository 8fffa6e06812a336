/*
 * On a "200" response, takes the received shopping list and sets its rename to its own name. If
 * checkToNameDuplicate reports a clash for that name and id, renameToShoppingListEntity supplies
 * the rename instead. The list is then added to ShoppingData and the data flagged as changed; the
 * method returns 0 only on this path.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.net.protocol.ShareShoppingListProtocol;

public class ShareShoppingListLogic extends ShareShoppingListProtocol{
	private static final String TAG = "ShareShoppingListLogic";
	private static final boolean LOG = false;
	
	@Override
	public int buildRequest() {
		int iRet = -1;

		if(super.buildRequest() == 0) {
			iRet = 0;
		}

		return iRet;
	}

	@Override
	public int parseResponse() {
		int iRet = -1;

		if(super.parseResponse() == 0) {
			ShoppingListEntity oResultData = getResultData();
			if(oResultData != null) {
				if("200".equals(getResponseStatus())) {				
					if(ShoppingData.Instance().checkToNameDuplicate(oResultData.name , oResultData.id)){//重复
						//重复后加（数字）处理
						oResultData.rename = ShoppingData.Instance().renameToShoppingListEntity(oResultData.name , oResultData.id);
					}else{
						oResultData.rename = oResultData.name;
					}
					
					ShoppingData.Instance().addShareShoppingList(oResultData);
					ShoppingData.Instance().setDataChanged();
					
					iRet = 0;
				}
			}
		}
					
		return iRet;
	}
}
