/*
 * Asks the server to share a shopping list instance with this device and turns the reply into a
 * ShoppingListEntity. buildRequest sends the device's own MAC as mac_to together with the list id
 * and the sender's MAC from the setters, so those must be set beforehand. parseResponse stores the
 * result status and message, then hands the result.shoppingInfos elements to
 * getShoppingListsDataFromDoc and keeps only the first valid list as the result. Product
 * quantities default to 1 when unreadable, and the list total is summed from quantity times price
 * while products are read.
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
 * 分享购物清单
 *
 */
public class ShareShoppingListProtocol extends CarrefourAsyncTaskData {
    
	private static final String TAG = "ShareShoppingListProtocol";
	private static final boolean LOG = false;
	
	// context
	protected Context m_oContext = null;
	
	// request
	private String m_sId = null;
	/**
	 * Identifies the sharing device; the receiving device's MAC is taken from DeviceInfo at build
	 * time instead.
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
        int iRet = -1;

        do {
            // A nonzero base result returns -1 before any URL or field is set.
            if (super.buildRequest() != 0) {
                break;
            }
    
            // url
            String url = AddressUtil.getHttpAddr() + "shareShoppingListInstance.do";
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
		// Returns 0 only after a list was parsed and stored as the result; every other path
		// returns -1.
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
				// A missing result, status or message element makes these lookups throw; the catch
				// below logs it and the method returns -1 without setting m_bResponseParseOk.
				sStatus = oResult.get(0).get("status").get(0).getValue();
				sMessage = oResult.get(0).get("message").get(0).getValue();

				m_sResponseStatus = sStatus;
				m_sResponseMessage = sMessage;

				do {
					// 清单信息
					ArrayList<XML.Doc.Element> shoppingListsInfo = oDoc
							.get("result.shoppingInfos");

					// 没有清单信息
					if (shoppingListsInfo == null) {
						// No shoppingInfos: the status and message already stored stay, but no
						// list is set and -1 is returned.
						break;
					}

					//解析清单信息
					ArrayList<ShoppingListEntity> shoppingLists = getShoppingListsDataFromDoc(oDoc, "result.shoppingInfos");
					
					// The helper returns an empty list when nothing was valid or its parse aborted
					// early, which also ends here with -1.
					if (shoppingLists == null || shoppingLists.size() <= 0)
					{
						break;
					}
					
					// Only the first valid list is kept; any further lists in the reply are
					// dropped.
					ShoppingListEntity shoppingListEntity = shoppingLists.get(0);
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
	 * Converts every element under the given key into a ShoppingListEntity with its products,
	 * marking each as not synced. All fields except category_id are read with get(0) and so must
	 * be present; a missing one throws, and the outer catch ends the whole loop, returning the
	 * lists accepted so far. Lists failing ShoppingListEntity.isValid are skipped. The returned
	 * list is never null.
	 */
	public ArrayList<ShoppingListEntity> getShoppingListsDataFromDoc(XML.Doc doc, String shoppingInfoKey) {
		// 清单信息
        ArrayList<ShoppingListEntity> tmpShoppingLists = new ArrayList<ShoppingListEntity>();
        
        try {
            // 清单信息
            ArrayList<XML.Doc.Element> shoppingListsInfo = doc.get(shoppingInfoKey);
            
            // If get returns null for an absent key, size() throws here and the caught exception
            // leaves an empty list as the result.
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
                
                // 同步状态
                shoppingListEntity.syncStatus = ShoppingListEntity.LIST_STATUS_NO_SYNC;
                
                // 用户id
                shoppingListEntity.userId = shoppingInfos.get("userId").get(0).getValue();
                
                // 分享目的人
                shoppingListEntity.targetShareName = shoppingInfos.get("targetShareName").get(0).getValue();
                
                // 如果分享目的人不存在
                if (shoppingListEntity.targetShareName == null)
                {
                	// A targetShareName element present without a value is stored as an empty
                	// string rather than null; a missing element has already thrown above.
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
                    // Products are optional: when productlist.productInfo is absent the list is
                    // kept with no parsed products. Each product is linked to its list through
                    // listId.
                    for (int j = 0; j < productInfos.size(); j++) {
        
                        // 真实产品
                        XML.Doc.Element productInfo = productInfos.get(j);
        
                        // 产品entity
                        ShoppingListProductEntity productEntity = new ShoppingListProductEntity();
        
                        // 真实产品的清单id
                        productEntity.listId = shoppingListEntity.id;
        
                        // 真实产品顺序
                        try {
                            // An unparsable order is logged and the product keeps its default
                            // order.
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
                            // A missing or non-numeric quantity is caught here and replaced by 1
                            // below, so the product still counts toward the total.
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
                            // Adds quantity times unit price to the running total; for example
                            // quantity 3 with price "2.5" adds 7.5. A price that does not parse
                            // adds nothing, but the product is still kept.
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
                            // category_id is the only optional product field; when absent the
                            // entity keeps its default value.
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
                	// Lists rejected by ShoppingListEntity.isValid are dropped, so the result can
                	// be shorter than the element count.
                	tmpShoppingLists.add(shoppingListEntity);
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		
		return tmpShoppingLists;
	}
}
