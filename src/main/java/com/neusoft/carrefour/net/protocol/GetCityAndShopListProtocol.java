/*
 * Requests getCityAndShopList.do with the MAC and a city name, plus a latitude and longitude when
 * these are set. It turns each result.cityList.city element of the reply into a
 * CarrefourCityInfoEntity that holds its own StoreEntity list. Setters must be called before
 * buildRequest. parseResponse appends to one list that is created with the object, so
 * getResultData never returns null. A bad shop count or bad coordinates fall back to zero. Any
 * other missing element ends the whole parse with -1, and the cities added before that point stay
 * in the list.
 */
package com.neusoft.carrefour.net.protocol;

import android.content.Context;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.entity.CarrefourCityInfoEntity;
import com.neusoft.carrefour.entity.StoreEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 获取所有城市的列表、各城市的所有分店列表的协议
 */

public class GetCityAndShopListProtocol extends CarrefourAsyncTaskData
{
	private static final boolean LOG = false;
	private static final String TAG = "GetCityAndShopListProtocol";
	
	protected Context m_oContext = null;
	private String m_sCityName = null;
	/**
	 * Created once with the object and only ever appended to by parseResponse.
	 */
	private ArrayList<CarrefourCityInfoEntity> m_oResultData = new ArrayList<CarrefourCityInfoEntity>();
	private String m_sLongitude = null;
	private String m_sLatitude = null;
	
	public ArrayList<CarrefourCityInfoEntity> getResultData()
	{
		return m_oResultData;
	}
	
	public void setContext(Context oContext)
	{
		m_oContext = oContext;
	}
	
	public String getCityName()
	{
		return m_sCityName;
	}
	
	public void setCityName(String sCityName)
	{
		m_sCityName = sCityName;
	}
	
	public String getLatitude()
	{
		return m_sLatitude;
	}
	
	public void setLatitude(String sLatitude)
	{
		m_sLatitude = sLatitude;
	}
	
	public String getLongitude()
	{
		return m_sLongitude;
	}
	
	public void setLongitude(String sLongitude)
	{
		m_sLongitude = sLongitude;
	}
	
	@Override
	public int buildRequest()
	{
		int iRet = -1;

		if (super.buildRequest() == 0)
		{
			String addr = AddressUtil.getHttpAddr() + "getCityAndShopList.do";
			setUrl(addr);
			
			addNameValue(new BasicNameValuePair("mac", DeviceInfo.getMacAddress()));
			// The city parameter is always added, unlike the coordinates below.
			addNameValue(new BasicNameValuePair("city", m_sCityName));
			// Each coordinate is optional and is added only when set, so either one may be sent
			// without the other.
			if (m_sLatitude != null)
			{
				addNameValue(new BasicNameValuePair("latitude", m_sLatitude));
			}
			if (m_sLongitude != null)
			{
				addNameValue(new BasicNameValuePair("longitude", m_sLongitude));
			}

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
			com.neusoft.carrefour.xml.XML.Doc oDoc = getResponseDoc();
			if (oDoc != null)
			{
				try
				{
					@SuppressWarnings("unchecked")
					ArrayList<com.neusoft.carrefour.xml.XML.Doc.Element> contentCityInfo = 
						oDoc.get("result.cityList.city");
					// With no city element, the list stays empty and -1 is returned with the parse
					// flag unset.
					if (contentCityInfo != null)
					{
						// 解析每个城市
						int isize = contentCityInfo.size();
						for (int i = 0; i < isize; i++)
						{
							com.neusoft.carrefour.xml.XML.Doc.Element cityInfo = contentCityInfo
									.get(i);

							CarrefourCityInfoEntity cityEntity = new CarrefourCityInfoEntity();
							// 当前城市名
							String name = cityInfo
									.get("name").get(0).getValue();
							cityEntity.setCityName(name);

							// shopList的shopTotalCount
							try {
							// totalCount is an attribute of the first shopList element. A missing
							// or non-numeric value is caught here and becomes 0 without stopping
							// this city, e.g. "12" gives 12 and "abc" gives 0.
							int totalCount = Integer.parseInt(cityInfo
									.get("shopList").get(0).getAttribute("totalCount"));
							
							cityEntity.setShopTotalCount(totalCount);
							}catch(Exception e){
								e.printStackTrace();
								cityEntity.setShopTotalCount(0);
							}

							// 解析shopInfo
							@SuppressWarnings("unchecked")
							ArrayList<com.neusoft.carrefour.xml.XML.Doc.Element> contentShopInfo = cityInfo
									.get("shopList.shopInfo");
							// A city is added to the result only when it has shopInfo elements; a
							// city without any is dropped, even though its name and count were
							// read.
							if (contentShopInfo != null)
							{
								ArrayList<StoreEntity> shopEntityList = new ArrayList<StoreEntity>();
								// 解析shopInfo中的商店信息
								for (int j = 0; j < contentShopInfo.size(); j++)
								{
									com.neusoft.carrefour.xml.XML.Doc.Element shopInfo = contentShopInfo
											.get(j);

									StoreEntity shopEntity = new StoreEntity();
									// id
									String shopId = shopInfo
											.get("shopId").get(0)
											.getValue();
									shopEntity.setId(shopId);

									// name
									String shopName = shopInfo
											.get("shopName").get(0).getValue();
									shopEntity.setName(shopName);

									// longitude/latitude
									try
									{
										// Both strings are read before either is set, and the
										// catch resets both, so if either value is missing or not
										// a number both coordinates become 0.0.
										String longitude = shopInfo
												.get("longitude").get(0)
												.getValue();
										String latitude = shopInfo
												.get("latitude").get(0)
												.getValue();

										shopEntity.setLongitude(Double
												.valueOf(longitude));
										shopEntity.setLatitude(Double
												.valueOf(latitude));
									}
									catch (Exception e)
									{
										e.printStackTrace();
										shopEntity.setLongitude(0.0);
										shopEntity.setLatitude(0.0);
									}

									// tel
									String tel = shopInfo
											.get("telephone").get(0)
											.getValue();
									shopEntity.setTel(tel);

									// place
									String place = shopInfo
											.get("address").get(0)
											.getValue();
									shopEntity.setPlace(place);
									
									//haveShopMap
									if (shopInfo.get("haveShopMap") != null && shopInfo.get("haveShopMap").get(0) != null )
									{
										String haveShopMap = shopInfo
												.get("haveShopMap").get(0)
												.getValue();
										shopEntity.setHaveShopMap(Integer.valueOf(haveShopMap));
									}
									
									shopEntityList.add(shopEntity);
								}
								cityEntity.setShopInfoEntityList(shopEntityList);
								// A city is added only after all of its shops have parsed.
								m_oResultData.add(cityEntity);
							}
						}
						// Reached only when no exception escaped from any city.
						m_bResponseParseOk = true;
						iRet = 0;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return iRet;
	}

}
