/*
 * Wraps one search result that comes either from server data (a keyword or a DM product) or from
 * local data (a shopping list, optionally with one of its products), as chosen by m_bIsServerData.
 * The is* methods classify the result from that flag and from which references are set. getName,
 * getSum and getPrice first return an explicit value given to their setter, and otherwise derive
 * one from whichever wrapped entity applies. The two index fields default to -1 and are only
 * stored and returned.
 */
package com.neusoft.carrefour.entity;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SearchResult
{
    /**
     * Shared formatter that prints at least one integer digit and exactly two decimals. For
     * example, 5 gives "5.00" and 1234.5 gives "1234.50".
     */
    private static DecimalFormat m_oDecimalFormat = new DecimalFormat("##0.00");

    private boolean m_bIsServerData = false; // 是否服务器数据
    private KeywordEntity m_oKeywordEntity = null; // 服务器数据-关键字
    private DMProductEntity m_oDmProductEntity = null; // 服务器数据-DM产品
    /**
     * -1 means no index has been set; the same holds for the product index below.
     */
    private int m_iShoppingListIndex = -1; // 本地数据-购物清单索引
    private ShoppingListEntity m_oShoppingListEntity = null; // 本地数据-购物清单
    private int m_iShoppingListProductIndex = -1; // 本地数据-购物清单产品索引
    private ShoppingListProductEntity m_oShoppingListProductEntity = null; // 本地数据-购物清单产品
    private String m_sName = null; // 索引结果-名称
    /**
     * -1 means unset. getSum derives a value only while this field is negative, and m_sName and
     * m_sPrice work the same way with null.
     */
    private int m_iSum = -1; // 索引结果-数量
    private String m_sPrice = null; // 索引结果-价格

    /**
     * 功能：获得是否服务器数据 返回值：boolean
     */
    public boolean isServerData()
    {
        return this.m_bIsServerData;
    }

    /**
     * 功能：设置是否服务器数据 入参：boolean bIsServerData 返回值：void
     */
    public void setServerData(boolean bIsServerData)
    {
        this.m_bIsServerData = bIsServerData;
    }

    /**
     * 功能：获得服务器数据-关键字 返回值：KeywordEntity
     */
    public KeywordEntity getKeywordEntity()
    {
        return this.m_oKeywordEntity;
    }

    /**
     * 功能：设置服务器数据-关键字 入参：KeywordEntity oKeywordEntity 返回值：void
     */
    public void setKeywordEntity(KeywordEntity oKeywordEntity)
    {
        this.m_oKeywordEntity = oKeywordEntity;
    }

    /**
     * 功能：获得服务器数据-DM产品 返回值：DMProductEntity
     */
    public DMProductEntity getDmProductEntity()
    {
        return this.m_oDmProductEntity;
    }

    /**
     * 功能：设置服务器数据-DM产品 入参：DMProductEntity oDmProductEntity 返回值：void
     */
    public void setDmProductEntity(DMProductEntity oDmProductEntity)
    {
        this.m_oDmProductEntity = oDmProductEntity;
    }

    /**
     * 功能：获得购物清单索引 返回值：int
     */
    public int getShoppingListIndex()
    {
        return this.m_iShoppingListIndex;
    }

    /**
     * 功能：设置购物清单索引 入参：int iShoppingListIndex 返回值：void
     */
    public void setShoppingListIndex(int iShoppingListIndex)
    {
        this.m_iShoppingListIndex = iShoppingListIndex;
    }

    /**
     * 功能：获得本地数据-购物清单 返回值：ShoppingListEntity
     */
    public ShoppingListEntity getShoppingListEntity()
    {
        return this.m_oShoppingListEntity;
    }

    /**
     * 功能：设置本地数据-购物清单 入参：ShoppingListEntity oShoppingListEntity
     * 返回值：void
     */
    public void setShoppingListEntity(ShoppingListEntity oShoppingListEntity)
    {
        this.m_oShoppingListEntity = oShoppingListEntity;
    }

    public int getShoppingListProductIndex()
    {
        return this.m_iShoppingListProductIndex;
    }

    public void setShoppingListProductIndex(int iShoppingListProductIndex)
    {
        this.m_iShoppingListProductIndex = iShoppingListProductIndex;
    }

    /**
     * 功能：获得本地数据-购物清单产品 返回值：ShoppingListProductEntity
     */
    public ShoppingListProductEntity getShoppingListProductEntity()
    {
        return this.m_oShoppingListProductEntity;
    }

    /**
     * 功能：设置本地数据-购物清单产品 入参：ShoppingListProductEntity
     * oShoppingListProductEntity 返回值：void
     */
    public void setShoppingListProductEntity(ShoppingListProductEntity oShoppingListProductEntity)
    {
        this.m_oShoppingListProductEntity = oShoppingListProductEntity;
    }

    /**
     * 功能：是否关键字 返回值：boolean
     */
    public boolean isKeyword()
    {
        // If both a keyword and a DM product are set, both this check and isDmProduct are true;
        // getName then prefers the keyword.
        return m_bIsServerData && null != m_oKeywordEntity;
    }

    /**
     * 功能：是否DM产品 返回值：boolean
     */
    public boolean isDmProduct()
    {
        return m_bIsServerData && null != m_oDmProductEntity;
    }

    /**
     * 功能：是否购物清单 返回值：boolean
     */
    public boolean isShoppingList()
    {
        // A local result with a product set counts as a product, not a list, so this check and
        // isShoppingListProduct never both hold.
        return !m_bIsServerData && null != m_oShoppingListEntity && null == m_oShoppingListProductEntity;
    }

    /**
     * 功能：是否购物清单产品 返回值：boolean
     */
    public boolean isShoppingListProduct()
    {
        return !m_bIsServerData && null != m_oShoppingListEntity && null != m_oShoppingListProductEntity;
    }

    /**
     * 功能：获得名称 返回值：String
     */
    public String getName()
    {
        String sRet = null;

        // An explicit name wins even over server data; without one, null comes back when no
        // matching entity is set.
        if (null != m_sName)
        {
            sRet = m_sName;
        }
        else if (m_bIsServerData)
        {
            // On the server side the keyword name is tried before the DM product name.
            if (null != m_oKeywordEntity)
            {
                sRet = m_oKeywordEntity.name;
            }
            else if (null != m_oDmProductEntity)
            {
                sRet = m_oDmProductEntity.productName;
            }
        }
        else
        {
            // On the local side the product's name is preferred over the list's rename field.
            if (null != m_oShoppingListProductEntity)
            {
                sRet = m_oShoppingListProductEntity.productName;
            }
            else if (null != m_oShoppingListEntity)
            {
                sRet = m_oShoppingListEntity.rename;
            }
        }

        return sRet;
    }

    /**
     * 功能：设置名称 入参：String sName 返回值：void
     */
    public void setName(String sName)
    {
        this.m_sName = sName;
    }

    /**
     * 功能：获得数量 返回值：int
     */
    public int getSum()
    {
        int iRet = 0;

        // Any value from 0 upward overrides the derivation, so setSum(0) makes getSum return 0.
        // Server data without an override also gives 0.
        if (-1 < m_iSum)
        {
            iRet = m_iSum;
        }
        else if (!m_bIsServerData)
        {
            // A single local product reports its own quantity, with no range check.
            if (null != m_oShoppingListProductEntity)
                iRet = m_oShoppingListProductEntity.productQuantity;
            else if (null != m_oShoppingListEntity)
            {
                ArrayList<ShoppingListProductEntity> oShoppingListProductEntitys = m_oShoppingListEntity.productList;
                ShoppingListProductEntity oShoppingListProductEntity = null;

                if (null != oShoppingListProductEntitys)
                {
                    for (int i = 0; i < oShoppingListProductEntitys.size(); i++)
                    {
                        oShoppingListProductEntity = oShoppingListProductEntitys.get(i);

                        // Only quantities from 1 to 99 are added, and null entries are skipped.
                        // For example, a list with quantities 2, 0, 150 and 5 gives 7.
                        if (null != oShoppingListProductEntity && 1 <= oShoppingListProductEntity.productQuantity
                                && 99 >= oShoppingListProductEntity.productQuantity)
                        {
                            iRet += oShoppingListProductEntity.productQuantity;
                        }
                    }
                }
            }
        }

        return iRet;
    }

    /**
     * 功能：设置数量 入参：int iSum 返回值：void
     */
    public void setSum(int iSum)
    {
        this.m_iSum = iSum;
    }

    /**
     * 功能：获得价格 返回值：String
     */
    public String getPrice()
    {
        String sRet = null;

        // An explicit price always wins; otherwise null comes back when nothing applies, including
        // for a keyword result.
        if (null != m_sPrice)
        {
            sRet = m_sPrice;
        }
        else if (m_bIsServerData)
        {
            // For server data only a DM product carries a price, returned as its stored string.
            if (null != m_oDmProductEntity)
            {
                sRet = m_oDmProductEntity.productPrice;
            }
        }
        else
        {
            if (null != m_oShoppingListProductEntity)
            {
                sRet = m_oShoppingListProductEntity.productPrice;
            }
            else if (null != m_oShoppingListEntity)
            {
                // A whole list reports its total formatted to two decimals; for example, a total
                // of 12.5 gives "12.50".
                sRet = m_oDecimalFormat.format(m_oShoppingListEntity.totalPrice);
            }
        }

        return sRet;
    }

    /**
     * 功能：设置价格 入参：String sPrice 返回值：void
     */
    public void setPrice(String sPrice)
    {
        this.m_sPrice = sPrice;
    }

    /**
     * 功能：是否选中 返回值：boolean
     */
    public boolean isSelect()
    {
        boolean bRet = false;

        if (!m_bIsServerData && null != m_oShoppingListProductEntity)
        {
            // Only a local product can be selected, and only when its flag is the string "1"; a
            // null flag counts as not selected.
            bRet = "1".equals(m_oShoppingListProductEntity.productIsSelected);
        }

        return bRet;
    }

    /**
     * 功能：是否已经留言 返回值：boolean
     */
    public boolean isRemark()
    {
        boolean bRet = false;

        if (!m_bIsServerData && null != m_oShoppingListProductEntity)
        {
            // A remark counts only when it is non-null and has at least one character.
            if (null != m_oShoppingListProductEntity.productRemark && 0 < m_oShoppingListProductEntity.productRemark.length())
            {
                bRet = true;
            }
        }

        return bRet;
    }
}
