/*
 * Holds one advertisement action as three strings (id, type and date), set and read through plain
 * accessors with no checks or conversion.
 */
package com.neusoft.carrefour.entity;

/**
 * 功能概要：保存 adv 动作的实体
 */
public class ADVActionEntity
{
    private String advId;
    private String actionType;
    /**
     * The date is kept as text exactly as given; no format is checked here.
     */
    private String actionDate;

    /**
     * @FunctionName:setADVId
     * @Description:设置adv的ID
     */
    public void setADVId(String advId)
    {
        this.advId = advId;
    }

    /**
     * @FunctionName:setActionType
     * @Description:设置动作类型
     */
    public void setActionType(String actionType)
    {
        this.actionType = actionType;
    }

    /**
     * @FunctionName:setActionDate
     * @Description:设置动作时间
     */
    public void setActionDate(String actionDate)
    {
        this.actionDate = actionDate;
    }

    /**
     * @FunctionName:getADVId
     * @Description:获取adv的ID
     */
    public String getADVId()
    {
        return advId;
    }

    /**
     * @FunctionName:getActionType
     * @Description:获取动作类型
     */
    public String getActionType()
    {
        return actionType;
    }

    /**
     * @FunctionName:getActionDate
     * @Description:获取动作时间
     */
    public String getActionDate()
    {
        return actionDate;
    }
}
