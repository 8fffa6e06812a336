/*
 * Fetches one shopping list from the server and rebuilds it as a ShoppingListEntity with its
 * products. buildRequest sets the endpoint and sends the list id and the device MAC. parseResponse
 * reads the first shoppingInfos element, fills the list fields and one product entity per
 * productInfo, and totals the price. It then merges the result into the locally stored list with
 * the same id, keeping the local rename flag when the name is unchanged and keeping the local list
 * order. The parsed entity is exposed through getResultData.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class ShoppingListInstanceProtocol extends CarrefourAsyncTaskData
{
	private final static String TAG = "ShoppingListInstanceProtocol";
	private final static boolean LOG = false;
	/**
	 * Must be set before buildRequest. It is sent as shoppingList_id, and parseResponse also
	 * copies it into each product's listId instead of using the id the server returns.
	 */
	private String												m_sShoppingListId							= null;
	
	private ShoppingListEntity 									m_oResultData										= null;
	
	public String getShoppingListId() {
		return m_sShoppingListId;
	}
	
	public void setShoppingListId(String sShoppingListId) {
		this.m_sShoppingListId = sShoppingListId;
	}
	
	public ShoppingListEntity getResultData() {
		return m_oResultData;
	}

	public void setResultData(ShoppingListEntity oResultData) {
		this.m_oResultData = oResultData;
	}

	@Override
	public int buildRequest() 
	{
		// Stays -1 when the base class setup does not return 0, so no URL or parameters are added
		// in that case.
		int iRet = -1;
		if (0 == super.buildRequest())
		{
			// 构造请求路径
			String sUrl = AddressUtil.getHttpAddr() + "getShoppingListInstance.do";
			setUrl(sUrl);

			addNameValue(new BasicNameValuePair("shoppingList_id", m_sShoppingListId));
			addNameValue(new BasicNameValuePair("mac", DeviceInfo.getMacAddress()));
			iRet = 0;
		}
		return iRet;
	}

	@Override
	public int parseResponse() 
	{
		int iRet = -1;
		if (0 == super.parseResponse())
		{
			XML.Doc oDoc = getResponseDoc();
			if (null != oDoc)
			{
				ShoppingListEntity oResultData = new ShoppingListEntity();
				ArrayList<XML.Doc.Element> oResult = oDoc.get("result.shoppingInfos");
				if (null != oResult)
				{
					// Single-pass block. Any exception while reading a field jumps to the catch,
					// which leaves iRet at -1 and m_bResponseParseOk not set to true, yet the
					// partly filled entity is still stored below.
					do
					{
						try
						{
							// Only the first shoppingInfos element is read; any further elements
							// are ignored.
							XML.Doc.Element oElement = oResult.get(0);
							
							oResultData.id = oElement.get("id").get(0).getValue();
							oResultData.name = oElement.get("name").get(0).getValue();
							oResultData.createDate = oElement.get("createDate").get(0).getValue();
							oResultData.shoppingListType = oElement.get("shoppingListType").get(0).getValue();
							// Lists of type "3" that are still marked not synced are switched to
							// the syncing status; any other status is left as it is.
							if ( oResultData.shoppingListType.equals("3") )
							{
								if ( oResultData.syncStatus == ShoppingListEntity.LIST_STATUS_NO_SYNC )
								{
									oResultData.syncStatus = ShoppingListEntity.LIST_STATUS_SYNCING;
								}
							}
							oResultData.userId = oElement.get("userId").get(0).getValue();
							
							//targetShareName为空时赋空串
							oResultData.targetShareName = oElement.get("targetShareName").get(0).getValue();
							if ( oResultData.targetShareName == null )
							{
								oResultData.targetShareName = "";
							}
							oResultData.targetShareId = oElement.get("targetShareId").get(0).getValue();
							oResultData.serverModifyTime = oElement.get("serverModifyTime").get(0).getValue();
							ArrayList<XML.Doc.Element> oProductList = oElement.get("productlist.productInfo");
							
							if ( oProductList != null )
							{
								for ( int j = 0; j < oProductList.size(); j++ )
								{
									XML.Doc.Element product = oProductList.get( j );
									ShoppingListProductEntity productentity = new ShoppingListProductEntity();
									productentity.listId = m_sShoppingListId;
									
									try
									{
										// A missing or non-numeric order is logged and leaves
										// productOrder at its default, unlike quantity, which
										// falls back to 1.
										productentity.productOrder = Integer.parseInt( product.get("productOrder").get(0).getValue() );
									}
									catch ( Exception e )
									{
										e.printStackTrace();
									}
									
									productentity.productIsSelected = product.get("productIsSelected").get(0).getValue();
									//计算选中的商品数
									if ( productentity.productIsSelected != null && productentity.productIsSelected.equals("1") )
									{
										oResultData.prodcutSelectedCount ++;
									}
									
									productentity.productIsCustom = product.get("productIsCustom").get(0).getValue();
									productentity.productId = product.get("productId").get(0).getValue();
									productentity.productName = product.get("productName").get(0).getValue();
									productentity.productPrice = product.get("productPrice").get(0).getValue();
									
									try
									{
										productentity.productQuantity = Integer.parseInt( product.get("productQuantity").get(0).getValue() );
									}
									catch ( Exception e )
									{
										e.printStackTrace();
										//如果服务器返回的数量是字符串，或者空的话，那么数量都默认成为1
										productentity.productQuantity = 1;
									}
									
									
									productentity.productUnit = product.get("productUnit").get(0).getValue();
									productentity.productRemark = product.get("productRemark").get(0).getValue();
									productentity.productIcon = product.get("productIcon").get(0).getValue();
									productentity.category_name = product.get("categoryName").get(0).getValue();
									productentity.category_id = product.get("category_id").get(0).getValue();
									
									oResultData.productList.add(productentity);
								}
							}
							
							//计算商品总价
							oResultData.totalPrice = ShoppingData.Instance().calculateListTotalPrice( oResultData );
							
							//和从本地获取的数据进行合并
							ShoppingListEntity listentity =  ShoppingData.Instance().getShoppingListDataFromLocalById( oResultData.id );
							//先保存从本地获取到的清单列表的排序
							int order = listentity.shoppingListOrder;
							//如果服务器返回的清单名称和本地取到的清单名称相同的话，那么就用本地取到的重命名的状态，如果不相同，那么，就说明服务器上的清单名称已经改变了，那么就用服务器的名称来进行重命名的判定
							if ( oResultData.name.equals( listentity.name ) )
							{
								oResultData.rename = listentity.rename;
							}
							else
							{
								// A changed name is checked again by ShoppingData for this id to
								// get a fresh rename flag.
								oResultData.rename = ShoppingData.Instance().renameToShoppingListEntity( oResultData.name, oResultData.id );							
							}
							
							// After clone merges the parsed data into the local entity, its order
							// is reset to the value read before the merge.
							listentity.clone( oResultData );
							//对采果列表赋予本地的清单顺序
							listentity.shoppingListOrder = order;
							
							// Success is flagged only after the merge, so a failure during the
							// merge also reports the parse as failed.
							m_bResponseParseOk = true;
							iRet = 0;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					while (false);
					
					// The freshly parsed entity, not the merged local one, becomes the result. It
					// is assigned even when the parse failed part way.
					m_oResultData = oResultData;
				}
			}
		}
		return iRet;
	}
}
