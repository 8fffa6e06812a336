/*
 * Tracks which image URLs have been handed to a download task by recording each URL given to
 * setUrl in one static map shared by all instances. isExist, remove and clear query and maintain
 * that set.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.imagetask.CarrefourImageTaskData;

import java.util.HashMap;

/**
 * Carrefour图片下载类。
 */
public class CarrefourImageDownloadLogic extends CarrefourImageTaskData {

	private static HashMap<String, Integer> m_oImageDownloadStatus = new HashMap<String, Integer>();

	/**
	 * 图片是否在下载的队列中
	 * @param sUrl 图片url
	 * @return
	 */
	public static boolean isExist(String sUrl) {
    	return m_oImageDownloadStatus.containsKey(sUrl);
	}
	
	/**
	 * 从下载队列中删除sUrl对应的图片
	 * @param sUrl 图片url
	 */
	public static void remove(String sUrl) {
		m_oImageDownloadStatus.remove(sUrl);
	}	
	
	/**
	 * 清空下载队列
	 */
	public static void clear() {
		m_oImageDownloadStatus.clear();
	}
	
	@Override
	public void setUrl(String sUrl) {
		super.setUrl(sUrl);
		// Only the key matters; the stored value is always 0 here.
		m_oImageDownloadStatus.put(sUrl, 0);
	}

}
