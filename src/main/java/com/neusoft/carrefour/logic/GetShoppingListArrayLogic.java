/*
 * Reconciles the shopping lists returned by the server with the locally stored ones after a "200"
 * response, then gives every server list a display rename. A matching local list (same id)
 * supplies its rename, and lists still without one get a generated name. Returns -1 when the base
 * parse fails, result data is missing, or the status or parse flag check fails, and then no local
 * data is touched.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.net.protocol.GetShoppingListArrayProtocol;

import java.util.ArrayList;

public class GetShoppingListArrayLogic extends GetShoppingListArrayProtocol {
	private static final String TAG = "GetShoppingListArrayLogic";
	private static final boolean LOG = false;

	@Override
	public int buildRequest() {
		int iRet = -1;

		if (super.buildRequest() == 0) {
			iRet = 0;
		}

		return iRet;
	}

	@Override
	public int parseResponse() {
		int iRet = -1;
		if (super.parseResponse() == 0) {
			ResultData oResultData = getResultData();
			if (oResultData != null) {
				if ("200".equals(getResponseStatus())
						&& isResponseParseOk()) {

					// 读取清单的时间戳
					try {
						oResultData.getTimestamp();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// 服务器端返回的待更新数据
					ArrayList<ShoppingListEntity> oExtData = oResultData
							.getShoppingLists();
					ArrayList<ShoppingListEntity> oIntData = ShoppingData
							.Instance().getShoppingListsDataFromLocal();

					// The merge runs only when at least one side has lists; a merge exception is
					// printed and the rename steps below still run on whatever is stored
					// afterwards.
					if ((oIntData.size() > 0) || (oExtData.size() > 0)) {
						try {
							ShoppingData.Instance().combinListsData(oExtData,
									oIntData);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// 将清单的重命名赋值
					ArrayList<ShoppingListEntity> slData = ShoppingData
							.Instance().getShoppingListsDataFromLocal();
					// Local lists are read again after the merge, so renames come from the merged
					// data; each server list takes the rename of the first local list with the
					// same id.
					if (slData != null && slData.size() > 0) {
						for (int i = 0; i < oExtData.size(); i++) {
							for (int j = 0; j < slData.size(); j++) {
								if (oExtData.get(i).id.equals(slData.get(j).id)) {
									oExtData.get(i).rename = slData.get(j).rename;
									break;
								}
							}
						}
						// 赋值结束
					}

					// 清单重命名辅助空间
					ArrayList<String> tmpList = null;
					// tmpList collects every rename assigned so far in this loop, including ones
					// copied from local lists, and is passed to the generator, so later lists can
					// see earlier names.
					for (int i = 0; i < oExtData.size(); i++) {
						if (tmpList == null) {
							tmpList = new ArrayList<String>();
						}

						if (oExtData.get(i).rename == null
								|| oExtData.get(i).rename.equals("")) {
							oExtData.get(i).rename = ShoppingData.Instance()
									.renameShoppingListEntity(tmpList,
											oExtData.get(i).name);
						}
						tmpList.add(oExtData.get(i).rename);
					}

					iRet = 0;
				}
			}
		}
		return iRet;
	}
}
