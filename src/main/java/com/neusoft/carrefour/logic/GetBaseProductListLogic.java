package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.net.protocol.GetBaseProductListProtocol;
import com.neusoft.carrefour.ui.view.MyListView;
import com.neusoft.carrefour.util.AddressUtil;

import java.io.File;

public class GetBaseProductListLogic extends GetBaseProductListProtocol {

	private static final boolean LOG = false;
	private static final String TAG = "GetBaseProductListLogic";

	private MyListView mCurrList;

	@Override
	public int buildRequest() {
		int iRet = -1;

		// Only a return of exactly 0 from the base class counts as success; every other value
		// becomes -1.
		if (super.buildRequest() == 0) {
			iRet = 0;
		}

		return iRet;
	}

	@Override
	public int parseResponse() {
		int iRet = -1;

		// Success needs the base parse to return 0, a non-null result and the status string "200";
		// anything else gives -1.
		if (super.parseResponse() == 0) {
			GetBaseProductListProtocol.ResultData oResultData = getResultData();
			if (oResultData != null && "200".equals(getResponseStatus())) {
				iRet = 0;
			}
		}

		return iRet;
	}

	public void clearCache() {
		String cacheFile = getCacheFileAddr();
		clearCacheData(cacheFile);
	}

	// Deletes the numbered page cache files, starting at page 2, until one is missing.
	private void clearCacheData(String cacheFile) {
		// Page 1 is never deleted here; removal starts at suffix "_2" and stops at the first gap,
		// so any page after a missing one survives.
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

	/**
	 * The key joins the DM key, category id and sort order, so each category and ordering gets its
	 * own page files.
	 */
	public String getCacheFileAddr() {
		String cacheFileAddr = getDmCacheAddr() + "_categoryId=" + getProdcutCategoryId()
				+ "_order_by=" + getOrderBy();
		return cacheFileAddr;
	}

	public String getDmCacheAddr() {
		// The shop id from UserData is part of the key, so switching shops never reuses another
		// shop's cache.
		// Same prefix as the pages GetBaseProductListProtocol saves, so clearCache finds them.
		String cacheAddr = "ALL_PRODUCT_LIST_shop_id=" + UserData.getShopId();
		return cacheAddr;
	}

	public void setCurrList(MyListView list) {
		mCurrList = list;
	}

	public MyListView getCurrList() {
		return mCurrList;

	}

}
