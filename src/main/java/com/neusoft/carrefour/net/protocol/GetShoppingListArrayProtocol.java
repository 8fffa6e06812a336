/*
 * Exchanges shopping-list data with getShoppingListArray.do in two modes chosen by buildRequest.
 * When lists or a prebuilt request XML are supplied, it posts requestXml together with time_stamp.
 * Otherwise it asks for all lists by MAC and names a saved file after the device ID. parseResponse
 * reads the server time stamp and, when present, the shoppingInfos elements, which
 * getShoppingListsDataFromDoc turns into ShoppingListEntity objects with their products and a
 * summed total price. Results are exposed through ResultData, which stays null until a document
 * has been parsed.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;
import com.neusoft.carrefour.xml.XMLRequestBuilder;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class GetShoppingListArrayProtocol extends CarrefourAsyncTaskData
{
	private static final boolean LOG = false;
	private static final String TAG = GetShoppingListArrayProtocol.class.getSimpleName();
	
	// ----------------------------------------------------------
	// 参数
	// ----------------------------------------------------------
	protected String m_sTimestamp = null;
	/**
	 * When set, these lists override any XML passed to setRequestXml, because buildRequest
	 * regenerates the request XML from them.
	 */
	protected ArrayList<ShoppingListEntity> m_oShoppingLists = null;
	protected String m_sRequestXml = null;
	
	public void setTimestamp(String sTimestamp)
	{
		m_sTimestamp = sTimestamp;
	}
	
	public void setShoppingLists(ArrayList<ShoppingListEntity> oShoppingLists)
	{
		m_oShoppingLists = oShoppingLists;
	}
	
	public void setRequestXml(String sRequestXml)
	{
		m_sRequestXml = sRequestXml;
	}
	
	// ----------------------------------------------------------
	// 返回处理结果
	// ----------------------------------------------------------
	
	public class ResultData
	{
		private String m_sTimestamp = null;
		private ArrayList<ShoppingListEntity> m_oShoppingLists = null;
		public String getTimestamp() { return m_sTimestamp; }
		/**
		 * Never returns null: when the response had no shoppingInfos, an empty list is returned
		 * instead.
		 */
		public ArrayList<ShoppingListEntity> getShoppingLists() { return m_oShoppingLists==null ? new ArrayList<ShoppingListEntity>() : m_oShoppingLists; }
	}
	
	private ResultData m_oResultData = null; 
	public ResultData getResultData()
	{
		return m_oResultData;
	}
	
	// ----------------------------------------------------------
	// 数据请求
	// ----------------------------------------------------------
	
	@Override
	public int buildRequest()
	{
		int iRet = -1;
		if (super.buildRequest() == 0)
		{
			// 请求URL
			String addr = AddressUtil.getHttpAddr() + "getShoppingListArray.do";
			
			setUrl(addr);
			
			// 将 改变的(添加修改删除) 的购物清单数据转换成 XML用的字符串
			if(m_oShoppingLists != null)
			{
				// An empty list produces the empty string. That string is non-null, so the
				// requestXml branch below is still taken.
				m_sRequestXml = getShoppingListDataXML(m_oShoppingLists);
			}
			
			// 有传入request数据, 使用传入的request数据
			if(m_sRequestXml != null)
			{
				addNameValue(new BasicNameValuePair("requestXml", m_sRequestXml));
				addNameValue(new BasicNameValuePair("time_stamp", m_sTimestamp));
			}
			// 没有request数据时, 向服务器请求全部清单数据
			else
			{
				// Full-download mode sends the MAC, but the saved file is keyed by the simple
				// device ID instead.
				addNameValue(new BasicNameValuePair("mac", DeviceInfo.getMacAddress()));
						
				// 设置缓存文件的取得
				String cacheFile = "shoppinglists_mac="
							+ DeviceInfo.getDeviceIdSimple();
						
				setSavedFile(cacheFile);
			}
			
			
			
			// 成功
			iRet = 0;
		}
		return iRet;
	}

	@Override
	public int parseResponse()
	{
		int iRet = -1;
		if (super.parseResponse() == 0)
		{
			XML.Doc oDoc = getResponseDoc();
			if (oDoc != null)
			{
				ResultData oResultData = new ResultData();
				try
				{
					// A missing time stamp throws here. ResultData then has a null timestamp and
					// no lists, and m_bResponseParseOk stays unset, yet 0 is still returned.
					oResultData.m_sTimestamp = oDoc.get("result.time_stamp").get(0).getValue();
					// When this path is absent, the lists stay null and getShoppingLists yields an
					// empty list.
					if(oDoc.get("result.shoppingList.shoppingInfos") != null)
						oResultData.m_oShoppingLists = this.getShoppingListsDataFromDoc(oDoc, "result.shoppingList.shoppingInfos");
					m_bResponseParseOk = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				m_oResultData = oResultData;
				iRet = 0;
			}
		}
		return iRet;
	}

	private String getShoppingListDataXML(ArrayList<ShoppingListEntity> oShoppingLists) 
	{
		// Only the id and serverModifyTime of each list are sent. For example, two lists give
		// requestXml, then shoppingList, then two shoppingInfos blocks holding those two keys
		// each.
		if(oShoppingLists != null && 1 <= oShoppingLists.size())
		{
			XMLRequestBuilder xml = new XMLRequestBuilder();
			
			xml.addBodyStart("requestXml");
			xml.addBodyStart("shoppingList");
			
			for(int i = 0; i < oShoppingLists.size(); i++)
			{
				ShoppingListEntity listEntity = oShoppingLists.get(i);
				
				xml.addBodyStart("shoppingInfos");
				xml.addKeyValue("id", listEntity.id);
				xml.addKeyValue("serverModifyTime", listEntity.serverModifyTime);
				xml.addBodyEnd("shoppingInfos");
			}
			
			xml.addBodyEnd("shoppingList");
			xml.addBodyEnd("requestXml");
			
			return xml.getRequestXML().toString();
		}
		
		return "";
	}
	
	/**
	 * 通过解析服务器端返回的xml来生成所有的购物清单(XML先转换成文档模型)
	 * 
	 * @param doc
	 * @param shoppingInfoKey
	 * @return
	 */
	public ArrayList<ShoppingListEntity> getShoppingListsDataFromDoc(XML.Doc doc, String shoppingInfoKey) 
	{
		// 存放临时的购物清单信息
		ArrayList<ShoppingListEntity> tmpShoppingLists = new ArrayList<ShoppingListEntity>();

		// An exception outside the per-field catches, such as a missing required child or a null
		// shoppingListsInfo, stops the walk. The lists collected up to that point are then
		// returned.
		try 
		{
			// 获取文档中的清单数据节点
			ArrayList<XML.Doc.Element> shoppingListsInfo = doc.get(shoppingInfoKey);

			// 遍历用户的购物清单数据节点
			for (int i = 0; i < shoppingListsInfo.size(); i++) 
			{
				XML.Doc.Element shoppingInfos = shoppingListsInfo.get(i);

				// The finished entity is added only if ShoppingListEntity.isValid accepts it, so
				// rejected lists are left out of the result without notice.
				ShoppingListEntity shoppingListEntity = new ShoppingListEntity();
				shoppingListEntity.id = shoppingInfos.get("id").get(0).getValue();
				shoppingListEntity.name = shoppingInfos.get("name").get(0).getValue();
				shoppingListEntity.createDate = shoppingInfos.get("createDate").get(0).getValue();
				shoppingListEntity.shoppingListType = shoppingInfos.get("shoppingListType").get(0).getValue();
				// 清单类型为"3"且同步状态为31时, 同步状态改为32
				if(shoppingListEntity.shoppingListType.equals("3") && shoppingListEntity.syncStatus == ShoppingListEntity.LIST_STATUS_NO_SYNC)
					shoppingListEntity.syncStatus = ShoppingListEntity.LIST_STATUS_SYNCING;
				shoppingListEntity.userId = shoppingInfos.get("userId").get(0).getValue();
				shoppingListEntity.targetShareName = shoppingInfos.get("targetShareName").get(0).getValue();
				// A null targetShareName is replaced by an empty string, while the other fields
				// keep whatever getValue returns.
				if ( shoppingListEntity.targetShareName == null )	shoppingListEntity.targetShareName = "";
				shoppingListEntity.targetShareId = shoppingInfos.get("targetShareId").get(0).getValue();
				shoppingListEntity.serverModifyTime = shoppingInfos.get("serverModifyTime").get(0).getValue();

				// 购物清单下的产品数据
				ArrayList<XML.Doc.Element> productInfos = shoppingInfos.get("productlist.productInfo");
				if(productInfos !=null)
				{
					for (int j = 0; j < productInfos.size(); j++) 
					{
						XML.Doc.Element productInfo = productInfos.get(j);

						ShoppingListProductEntity productEntity = new ShoppingListProductEntity();
						// Each product carries the id of its parent list.
						productEntity.listId = shoppingListEntity.id;
						
						try
						{
							// An unparsable productOrder leaves the field at its entity default.
							productEntity.productOrder = Integer.parseInt(productInfo.get("productOrder").get(0).getValue());
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						
						
						productEntity.productIsSelected = productInfo.get("productIsSelected").get(0).getValue();
						productEntity.productIsCustom = productInfo.get("productIsCustom").get(0).getValue();
						productEntity.productId = productInfo.get("productId").get(0).getValue();
						productEntity.productName = productInfo.get("productName").get(0).getValue();
						productEntity.productPrice = productInfo.get("productPrice").get(0).getValue();
						
						boolean bError = false;
						try
						{
							productEntity.productQuantity = Integer.parseInt(productInfo.get("productQuantity").get(0).getValue());
						}
						catch(Exception e)
						{
							bError = true;
							e.printStackTrace();
						}
						// A missing or non-numeric quantity becomes 1. For example, 2.5 fails
						// Integer.parseInt, so the product counts once.
						if(bError)
								productEntity.productQuantity = 1;
							
						try
						{
							// totalPrice accumulates price times quantity, e.g. price 3.50 with
							// quantity 2 adds 7.0. A non-numeric price adds nothing, but the
							// product is still kept.
							float price = Float.parseFloat(productEntity.productPrice);
							shoppingListEntity.totalPrice += (price * productEntity.productQuantity);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						
						productEntity.productUnit = productInfo.get("productUnit").get(0).getValue();
						productEntity.productRemark = productInfo.get("productRemark").get(0).getValue();
						// category_id is optional and is checked before it is read. categoryName
						// and the other fields are read unconditionally.
						if (productInfo.get("category_id") != null) {
							productEntity.category_id = productInfo
									.get("category_id").get(0).getValue();
						}
						productEntity.productIcon = productInfo.get("productIcon").get(0).getValue();
						productEntity.category_name = productInfo.get("categoryName").get(0).getValue();

						shoppingListEntity.productList.add(productEntity);
					}
				}

				// 添加一个购物清单数据
				if(ShoppingListEntity.isValid(shoppingListEntity))
					tmpShoppingLists.add(shoppingListEntity);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}

		return tmpShoppingLists;
	}
}
