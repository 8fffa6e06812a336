/*
 * Holds one city's name, store count and list of StoreEntity objects. The getters fix up bad state
 * lazily and write the fix back, so callers that read through them never see a null name, a
 * negative count or a null list. The setters store whatever they receive, including null.
 */
package com.neusoft.carrefour.entity;

import java.util.ArrayList;

/**
 * 功能概要：保存各城市的名称及闪电超市信息
 */

public class CarrefourCityInfoEntity
{
    private String cityName = ""; // 城市名称
    private int shopTotalCount = 0; // 闪电超市总数
    private ArrayList<StoreEntity> shopInfoEntityList = null; // 闪电超市实体列表

    /**
     * 功能：获得城市名称 返回值：String
     */
    public String getCityName()
    {
        // Writing the empty string back means later reads return this same value.
        if (null == cityName)
        {
            cityName = "";
        }

        return cityName;
    }

    /**
     * 功能：设置城市名称 入参：String cityName 返回值：void
     */
    public void setCityName(String cityName)
    {
        this.cityName = cityName;
    }

    /**
     * 功能：获得闪电超市的总数量 返回值：int
     */
    public int getShopTotalCount()
    {
        // For example, after setShopTotalCount(-5), this getter returns 0 and also stores 0.
        if (0 > shopTotalCount)
        {
            shopTotalCount = 0;
        }

        return shopTotalCount;
    }

    /**
     * 功能：设置闪电超市的总数 入参：int shopTotalCount 返回值：void
     */
    public void setShopTotalCount(int shopTotalCount)
    {
        this.shopTotalCount = shopTotalCount;
    }

    /**
     * 功能：获得闪电超市信息的列表 返回值：ArrayList
     */
    public ArrayList<StoreEntity> getShopInfoEntityList()
    {
        // The new list is stored, so items a caller adds to the returned list stay in this entity.
        if (null == shopInfoEntityList)
        {
            shopInfoEntityList = new ArrayList<StoreEntity>();
        }

        return shopInfoEntityList;
    }

    /**
     * 功能：设置闪电超市信息的列表 入参：ArrayList
     * shopInfoEntityList 返回值：void
     */
    public void setShopInfoEntityList(ArrayList<StoreEntity> shopInfoEntityList)
    {
        this.shopInfoEntityList = shopInfoEntityList;
    }
}
