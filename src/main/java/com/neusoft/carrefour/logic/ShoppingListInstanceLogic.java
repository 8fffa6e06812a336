/*
 * Wraps the shopping list instance protocol so callers get 0 on success and -1 on failure from
 * both request building and response parsing. When parsing fails, a guest user with a cached list
 * file gets the list loaded from local storage instead, and readFile records that fallback for
 * callers that read getIsReadFile.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.net.protocol.ShoppingListInstanceProtocol;
import com.neusoft.carrefour.util.AddressUtil;

import java.io.File;

public class ShoppingListInstanceLogic extends ShoppingListInstanceProtocol
{
	private static final boolean LOG = false;
	private static final String  TAG = ShoppingListInstanceLogic.class.getSimpleName();
	
	private boolean readFile = false;  //调用网络异常是否用缓存文件 true：使用缓存 flase：不使用缓存
	
	public boolean getIsReadFile()
	{
		return readFile;
	}
	
	@Override
	public int buildRequest()
	{
		int iRet = -1;
		
		if (super.buildRequest() == 0)
		{
			iRet = 0;
		}
		
		return iRet;
	}
	
	@Override
	public int parseResponse()
	{
		int iRet = -1;
		
		int ret = super.parseResponse();
		if (ret != 0)
		{
			// The cache file name is built from the list id, e.g. id 42 gives "_listId=42" in the
			// product directory; the file only gates the fallback, and the data itself comes from
			// ShoppingData.
			String cacheFile = "_listId=" + getShoppingListId() ;
			File file = new File(AddressUtil.getShoppingListProductDirectoryPath() + "/" + cacheFile);
			if(file.exists() && file.isFile())
			{
				//用户未登录的情况下需要读取本地文件，否则以服务器概要为准
				if(!UserData.isLogin())
				{
					ShoppingListEntity oResultData = ShoppingData.Instance().getShoppingListDataFromLocalById(getShoppingListId());
					this.setResultData(oResultData);
					this.readFile = true;
				}
				else
				{
					return iRet;
				}
			}
			else
			{
				return iRet;
			}
			
		}
		ShoppingListEntity oResultData = this.getResultData();
		// A result loaded from the cache counts as success without a "200" status, while a parsed
		// result with any other status returns -1.
		if (oResultData != null && ("200".equals(this.getResponseStatus()) || this.readFile))
		{
			iRet = 0;
		}
		return iRet;
	}
}
