/*
 * Fetches a shopping list shared from another device for synchronization and turns the reply into
 * a ShoppingListEntity. buildRequest targets shareSynchronizeShoppingListInstance.do with this
 * device's MAC as mac_to plus the list id and source MAC from the setters. parseResponse records
 * the reply status and message, passes the result.shoppingInfos elements to
 * getShoppingListsDataFromDoc and keeps the first valid list. Parsing matches the plain share call
 * except that type "3" lists still at LIST_STATUS_NO_SYNC are moved to LIST_STATUS_SYNCING.
 */
package com.neusoft.carrefour.net.protocol;

import android.content.Context;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 同步购物清单
 *
 */
public class ShareSynchronizeShoppingListProtocol extends CarrefourAsyncTaskData {
    
	private static final String TAG = "ShareSynchronizeShoppingListProtocol";
	private static final boolean LOG = false;
	
	// context
	protected Context m_oContext = null;
	
	// request
	private String m_sId = null;
	/**
	 * Source device MAC, sent as mac_from; the requesting device is identified by its own MAC from
	 * DeviceInfo.
	 */
	private String m_sMacFrom = null;
    // response
	private ShoppingListEntity m_oResultData = null;
	
	public class ResultData {
	}
	
	/**
	 * Context设定
	 * 
	 * @param oContext
	 */
	public void setContext(Context oContext) {
		m_oContext = oContext;
	}
	
	/**
	 * @return  m_oResultData
	 */
	public ShoppingListEntity getResultData() {
		return m_oResultData;
	}
	
	/**
	 * @return  m_sId
	 */
	public String getId() {
		return m_sId;
	}

	/**
	 * @param sId  セットするm_sId
	 */
	public void setId(String sId) {
		this.m_sId = sId;
	}
	
	/**
	 * @return  m_sMacFrom
	 */
	public String getMacFrom() {
		return m_sMacFrom;
	}

	/**
	 * @param sMacFrom  セットするm_sMacFrom
	 */
	public void setMacFrom(String sMacFrom) {
		this.m_sMacFrom = sMacFrom;
	}
	
	@Override
    public int buildRequest() {
        // Stays -1 when base setup fails, so no URL or fields are added on that path.
        int iRet = -1;

        do {
            if (super.buildRequest() != 0) {
                break;
            }
    
            // url
            String url = AddressUtil.getHttpAddr() + "shareSynchronizeShoppingListInstance.do";
            setUrl(url);
            
            // name value
            addNameValue(new BasicNameValuePair("mac_to", DeviceInfo.getMacAddress()));
            addNameValue(new BasicNameValuePair("id", m_sId));
            addNameValue(new BasicNameValuePair("mac_from", m_sMacFrom));
           
            iRet = 0;
        } while (false);
        return iRet;
    }
	
	@Override
	public int parseResponse() {
		// 0 means a list was parsed and stored; -1 covers a failed base parse, a missing document,
		// a missing status or message, and a reply with no valid list.
		int iRet = -1;

		do {
			if (super.parseResponse() != 0) {
				break;
			}

			// XML.Doc
			XML.Doc oDoc = getResponseDoc();
			if (oDoc == null) {
				break;
			}

			ArrayList<XML.Doc.Element> oResult = oDoc.get("result");

			// 请求结果
			String sStatus;
			String sMessage;

			try {
				// These lookups throw when result, status or message is absent; the catch logs it
				// and -1 is returned.
				sStatus = oResult.get(0).get("status").get(0).getValue();
				sMessage = oResult.get(0).get("message").get(0).getValue();

				// Status and message are stored before the list is parsed, so they remain
				// available even when the method returns -1 because no list came back.
				m_sResponseStatus = sStatus;
				m_sResponseMessage = sMessage;

				do {
					// 清单信息
					ArrayList<XML.Doc.Element> shoppingListsInfo = oDoc
							.get("result.shoppingInfos");

					// 没有清单信息
					if (shoppingListsInfo == null) {
						break;
					}

					//解析清单信息
					ArrayList<ShoppingListEntity> shoppingLists = getShoppingListsDataFromDoc(oDoc, "result.shoppingInfos");

					// An empty list from the helper means every list was invalid or its parse
					// aborted, so no result is set.
					if (shoppingLists == null || shoppingLists.size() <= 0)
					{
						break;
					}

					// Only the first valid list becomes the result; any others in the reply are
					// discarded.
					ShoppingListEntity shoppingListEntity = shoppingLists.get(0);
					// 将清单对象赋给返回值
					m_oResultData = shoppingListEntity;
					m_bResponseParseOk = true;
					iRet = 0;

				} while (false);

			} catch (Exception e) {
				e.printStackTrace();
			}

		} while (false);
		return iRet;
	}
    
	/**
	 * Builds one ShoppingListEntity per element under the given key, reading every list and
	 * product field with get(0); any missing field other than category_id throws, and the outer
	 * catch stops the loop and returns the lists collected before it. Each list's total price is
	 * summed from its products, and only lists passing ShoppingListEntity.isValid are returned.
	 * The returned list is never null.
	 */
	public ArrayList<ShoppingListEntity> getShoppingListsDataFromDoc(XML.Doc doc, String shoppingInfoKey) {
		// 清单信息
        ArrayList<ShoppingListEntity> tmpShoppingLists = new ArrayList<ShoppingListEntity>();
        
        try {
            // 清单信息
            ArrayList<XML.Doc.Element> shoppingListsInfo = doc.get(shoppingInfoKey);
            
            // A null element list for the key throws on size() and yields an empty result. Within
            // each list, type "3" lists whose status still equals LIST_STATUS_NO_SYNC become
            // LIST_STATUS_SYNCING, other types keep the entity's initial status, and a null type
            // value throws on equals and ends the parse.
            for (int i = 0; i < shoppingListsInfo.size(); i++) {
                // 清单信息
                XML.Doc.Element shoppingInfos = shoppingListsInfo.get(i);
                
                // 清单entity
                ShoppingListEntity shoppingListEntity = new ShoppingListEntity();
                
                // id
                shoppingListEntity.id = shoppingInfos.get("id").get(0).getValue();
                
                // name
                shoppingListEntity.name = shoppingInfos.get("name").get(0).getValue();
                
                // 创建日期
                shoppingListEntity.createDate = shoppingInfos.get("createDate").get(0).getValue();
                
                // 清单类型
                shoppingListEntity.shoppingListType = shoppingInfos.get("shoppingListType").get(0).getValue();
                
                // 清单类型为3且同步状态为31时
                if (shoppingListEntity.shoppingListType.equals("3") && shoppingListEntity.syncStatus == ShoppingListEntity.LIST_STATUS_NO_SYNC)
                {
                	// 更改同步状态
                	shoppingListEntity.syncStatus = ShoppingListEntity.LIST_STATUS_SYNCING;
                }
                
                // 用户id
                shoppingListEntity.userId = shoppingInfos.get("userId").get(0).getValue();
                
                // 分享目的人
                shoppingListEntity.targetShareName = shoppingInfos.get("targetShareName").get(0).getValue();
                
                // 如果分享目的人不存在
                if (shoppingListEntity.targetShareName == null)
                {
                	// A targetShareName element without a value is stored as an empty string
                	// instead of null.
                	shoppingListEntity.targetShareName = "";
                }
                
                // 分享目的人id
                shoppingListEntity.targetShareId = shoppingInfos.get("targetShareId").get(0).getValue();
                
                // 服务器修改时间
                shoppingListEntity.serverModifyTime = shoppingInfos.get("serverModifyTime").get(0).getValue();
                
                // 真实产品
                ArrayList<XML.Doc.Element> productInfos = shoppingInfos.get("productlist.productInfo");
                
                // 真实产品列表
                if (productInfos != null) {
                    // A list without productlist.productInfo keeps no parsed products; each
                    // product read here records its parent list id in listId.
                    for (int j = 0; j < productInfos.size(); j++) {
        
                        // 真实产品
                        XML.Doc.Element productInfo = productInfos.get(j);
        
                        // 产品entity
                        ShoppingListProductEntity productEntity = new ShoppingListProductEntity();
        
                        // 真实产品的清单id
                        productEntity.listId = shoppingListEntity.id;
        
                        // 真实产品顺序
                        try {
                            // A bad or missing order is logged and leaves the product's default
                            // order in place.
                            productEntity.productOrder = Integer.parseInt(productInfo.get("productOrder").get(0).getValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
        
                        // 真实产品是否已完成
                        productEntity.productIsSelected = productInfo.get("productIsSelected").get(0).getValue();
        
                        // 真实产品是否手填
                        productEntity.productIsCustom = productInfo.get("productIsCustom").get(0).getValue();
        
                        // 真实产品id
                        productEntity.productId = productInfo.get("productId").get(0).getValue();
        
                        // 真实产品名称
                        productEntity.productName = productInfo.get("productName").get(0).getValue();
        
                        // 真实产品价格
                        productEntity.productPrice = productInfo.get("productPrice").get(0).getValue();
        
                        // 真实产品数量
                        boolean isErr = false;
                        try {
                            // On failure isErr triggers the fallback quantity of 1 below, so one
                            // unreadable quantity does not drop the product.
                            productEntity.productQuantity = Integer.parseInt(productInfo.get("productQuantity").get(0).getValue());
                        } catch (Exception e) {
                            isErr = true;
                            e.printStackTrace();
                        }
        
                        if (isErr) 
                        {
                            productEntity.productQuantity = 1;
                        }
                        
                        // 清单合计价格
                        try {
                            float price = Float.parseFloat(productEntity.productPrice);
                            // Running total of quantity times price; for instance quantity 2 and
                            // price "4.25" add 8.5. An unparsable price skips only this addition.
                            shoppingListEntity.totalPrice += productEntity.productQuantity * price;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                        // 真实产品单位
                        productEntity.productUnit = productInfo.get("productUnit").get(0).getValue();

                        // 真实产品备注
                        productEntity.productRemark = productInfo.get("productRemark").get(0).getValue();
        
                        // 真实产品类别id
                        if (productInfo.get("category_id") != null)
                        {
                            // category_id may be absent without aborting; productIcon and
                            // categoryName after it are still required.
                            productEntity.category_id = productInfo.get("category_id").get(0).getValue();
                        }
        
                        // 真实产品图片路径
                        productEntity.productIcon = productInfo
                                .get("productIcon").get(0).getValue();
                        
                        // 产品分类名称
                        productEntity.category_name = productInfo
                                .get("categoryName").get(0).getValue();
        
                        // 将产品加到产品列表
                        shoppingListEntity.productList.add(productEntity);
                    }
                }
                
                // 如果有效，将清单加到列表，
                if (ShoppingListEntity.isValid(shoppingListEntity))
                {
                	// Lists rejected by ShoppingListEntity.isValid are skipped, so fewer lists
                	// than elements can be returned.
                	tmpShoppingLists.add(shoppingListEntity);
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		
		return tmpShoppingLists;
	}
}
