/*
 * Sends the feedback request for lists deleted by others and, depending on the returned flag,
 * removes the list locally. Returns 0 on a handled 200 reply and -1 otherwise.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.net.protocol.DeleteSynchronizeFeedBackProtocol;

/**
 * 该请求用于删除其余人已经删除的购物清单。
 */
public class DeleteSynchronizeFeedBackLogic extends DeleteSynchronizeFeedBackProtocol {
	@SuppressWarnings("unused")
	private static final boolean LOG = false;
	@SuppressWarnings("unused")
	private static final String TAG = "DeleteSynchronizeFeedBackLogic";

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
				// 删除本地的list
				if ("200".equals(getResponseStatus())) {

					try {
						// Only flag "1" deletes the local list. Any other flag still returns 0
						// with the list kept, and an exception from the delete leaves -1.
						if ("1".equals(getFlag())) {
							ShoppingData.Instance().deleteShoppingListFromLocal(getShoppingListId());
						}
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
