/*
 * On a "200" response, marks the received shopping list with sync status 0x00000020 and sets its
 * rename to its own name. When checkToNameDuplicate reports a clash for that name and id,
 * renameToShoppingListEntity supplies the rename instead. The list is then added to ShoppingData
 * and the data flagged as changed.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.net.protocol.ShareSynchronizeShoppingListProtocol;

public class ShareSynchronizeShoppingListLogic extends ShareSynchronizeShoppingListProtocol {
	private static final String TAG = "ShareSynchronizeShoppingListLogic";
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
					
					// Set before the list is added, so the stored entry carries this status.
					oResultData.syncStatus = 0x00000020;
					if(ShoppingData.Instance().checkToNameDuplicate(oResultData.name , oResultData.id)){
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
