/*
 * Handles DM product list responses and builds the cache key for their pages from the shop id, the
 * DM id and one category. clearCache deletes the pages from number 2 upward, using that key plus
 * the current order. The class also holds a list view for the caller.
 */
package com.neusoft.carrefour.logic;

import android.view.View;

import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.net.protocol.GetDmProductListProtocol;
import com.neusoft.carrefour.util.AddressUtil;

import java.io.File;

public class GetDmProductListLogic extends GetDmProductListProtocol {

	private static final boolean LOG = false;
	private static final String TAG = "GetDmProductListLogic";

	private View mCurrList;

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
			GetDmProductListProtocol.ResultData oResultData = getResultData();
			if (oResultData != null && "200".equals(getResponseStatus())) {
				iRet = 0;
			}
		}

		return iRet;
	}

	public void clearCache() {
		// The deletion key adds "_order_by=" and the current order to getCacheFileAddr, so only
		// pages cached for this order are removed.
		String cacheFile = getCacheFileAddr() + "_order_by=" + getOrderBy();
		clearCacheData(cacheFile);
	}

	// Deletes the numbered page cache files, starting at page 2, until one is missing.
	private void clearCacheData(String cacheFile) {
		int index = 2;
		while (true) {
			String temp = AddressUtil.getCacheDocDirectoryPath() + "/" + cacheFile + "_" + String.valueOf(index);
			File f = new File(temp);
			if (f.exists()) {
				f.delete();
			} else {
				break;
			}
			index++;
		}
	}

	public String getCacheFileAddr() {

		String cacheFileAddr = getDmCacheAddr();

		String dmCategoryId = getDmCategoryId();
		String categoryId = getProdcutCategoryId();
		// A non-empty DM category wins, and the product category is used only when the DM category
		// is null or empty; with both empty, no category is added. For example, an empty DM
		// category and product category "12" give "..._dmid=<id>_categoryId=12".
		if ((dmCategoryId == null) || (dmCategoryId.equals(""))) {
			if ((categoryId != null) && (!categoryId.equals(""))) {
				cacheFileAddr = cacheFileAddr + "_categoryId=" + getProdcutCategoryId();
			}
		} else {
			cacheFileAddr = cacheFileAddr + "_dmCategoryId=" + getDmCategoryId();
		}

		return cacheFileAddr;
	}

	public String getDmCacheAddr() {
		String cacheAddr = "DM_PRODUCT_LIST_shop_id=" + UserData.getShopId() + "_dmid=" + getDmId();
		return cacheAddr;
	}

	public void setCurrList(View list) {
		mCurrList = list;
	}

	public View getCurrList() {
		return mCurrList;

	}

}
