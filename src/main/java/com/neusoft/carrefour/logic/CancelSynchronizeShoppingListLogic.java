/*
 * After the server confirms cancelling sync for a shopping list, advances the local copy's
 * serverModifyTime to the server's value when the server's value is newer.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.net.protocol.CancelSynchronizeShoppingListProtocol;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 取消同步购物清单请求类。
 */
public class CancelSynchronizeShoppingListLogic extends CancelSynchronizeShoppingListProtocol {
	@SuppressWarnings("unused")
	private static final boolean LOG = false;
	@SuppressWarnings("unused")
	private static final String TAG = "CancelSynchronizeShoppingListLogic";

	@Override
	public int buildRequest() {
		int iRet = -1;

		do {

			// [Call super.]
			// 调用父类的构造请求
			if (0 != super.buildRequest()) {
				break;
			}

			iRet = 0;

		} while (false);

		return iRet;
	}

	@Override
	public int parseResponse() {
		int iRet = -1;

		do {

			// [Call super.]
			if (0 != super.parseResponse()) {
				break;
			}

			ResultData oResultData = getResultData();
			if (null != oResultData) {
				if ("200".equals(getResponseStatus())) {
					try {
						// A missing local list for the id, or either time not matching "yyyy-MM-dd
						// HH:mm:ss", throws; the exception is caught and the result stays -1.
						ShoppingListEntity mShoppingListEntity = ShoppingData.Instance().getShoppingListDataFromLocalById(getShoppingListId());
					 	String sServerModifyTime = oResultData.getServerModifyTime();
					 	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					 	Date local = df.parse(mShoppingListEntity.serverModifyTime); 
						Date server = df.parse(sServerModifyTime);
						// 服务器时间较新时更新本地的同步标识
					 	if (server.after(local)){
							mShoppingListEntity.serverModifyTime = sServerModifyTime;
						}
					 	iRet = 0;
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		} while (false);
		
		return iRet;
	}
}
