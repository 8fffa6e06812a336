/*
 * Requests deletion of a shopping list on the server and, once the server accepts, removes the
 * same list from local data through ShoppingData. Returns 0 on success and -1 otherwise.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.net.protocol.DeleteShoppingListInstanceProtocol;

/**
 * 删除购物清单请求类。
 */
public class DeleteShoppingListInstanceLogic extends DeleteShoppingListInstanceProtocol {
	@SuppressWarnings("unused")
	private static final boolean LOG = false;
	@SuppressWarnings("unused")
	private static final String TAG = "DeleteShoppingListInstanceLogic";

	/**
	 * 构造请求。
	 * 
	 * @return
	 */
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

	/**
	 * 解析返回结果。
	 * 
	 * @return
	 */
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
				// Both 200 and 203 count as accepted and trigger the local delete. Any other
				// status, missing result data, or an exception from the delete leaves -1.
				if ("200".equals(getResponseStatus())
					|| "203".equals(getResponseStatus())) {

					try {
						ShoppingData.Instance().deleteShoppingListFromLocal(getShoppingListId());
						iRet = 0;
					}  catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		} while (false);
		return iRet;
	}

}
