/*
 * A public-field record for one DM item. A static list shared by every caller holds the current DM
 * set; it is replaced wholesale by setDMData and returned by reference from getDMData.
 */
package com.neusoft.carrefour.entity;

import java.util.ArrayList;

/**
 * 功能概要：保存DM列表实体
 */

public class DMEntity
{
	public String dmId; // DM ID
	public String dmImage; // DM图片的缓存路径
	public String dmImageUrl; // DM图片路径
	public String dmTitle; // DM标题
	public String dmDescription; // DM描述
	public String dmStartDate; // DM开始日期
	public String dmEndDate; // DM结束日期
	public String dmRemainDays; // DM剩余日期数
	public String dmType;// DM类型

	private static ArrayList<DMEntity> m_oDMData = new ArrayList<DMEntity>();
	/**
	 * 功能：设置一个DM信息列表
	 */
	public static void setDMData(ArrayList<DMEntity> data)
	{
		// A null argument is stored as given, so getDMData then returns null.
		m_oDMData = data;
	}

	/**
	 * 功能：获得一个DM信息列表
	 */
	public static ArrayList<DMEntity> getDMData()
	{
		return m_oDMData;
	}
}
