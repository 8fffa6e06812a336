/*
 * Applies the server's per-list synchronization results to the locally stored shopping lists. The
 * protocol's own parse result is ignored: processing happens only when the result list is non-null
 * and the response status is "200". Each entry's return code then decides how the local list with
 * the returned id, held in title, is updated. Lists in the ready-to-upload state keep that status
 * whatever the code.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.net.protocol.SynchronizeShoppingListProtocol;

import java.util.ArrayList;

/**
 * 同步商品清单接口--(usercenter)
 *
 */
public class SynchronizeShoppingListLogic extends SynchronizeShoppingListProtocol
{
	private static final boolean LOG = false;
	private static final String  TAG = SynchronizeShoppingListLogic.class.getSimpleName();
	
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
		super.parseResponse();
		
		ArrayList<ResultData> oResultData = this.getResultData();
		
		if(oResultData!=null){
			if("200".equals(getResponseStatus())){
				ShoppingListEntity entity;
				for(int i=0;i<oResultData.size();i++){
					String title = oResultData.get(i).getReturnListId();
					String returnCode = oResultData.get(i).getReturncode();
					// Code "204" marks the list as download unless it awaits upload; "205", "202"
					// and any other code leave the local list untouched.
					if(returnCode.equals("204")){
						/*
						 * 删除不能把状态改非正常的，这与正常流程冲突
						 */
						entity = ShoppingData.Instance().getShoppingListDataFromLocalById(title);
						if(entity.status !=  ShoppingListEntity.LIST_STATUS_READY_TO_UPLOAD){
							entity.status = ShoppingListEntity.LIST_STATUS_DOWNLOAD;
						}
					}else if(returnCode.equals("200")){
						entity = ShoppingData.Instance().getShoppingListDataFromLocalById(title);
						if(entity.status !=  ShoppingListEntity.LIST_STATUS_READY_TO_UPLOAD){  //删除不能把状态改非正常的，这与正常流程冲突
							entity.status = ShoppingListEntity.LIST_STATUS_NORMAL;
						}
						// On "200" the list takes the server's modify time, and the list and each
						// of its products are put in "update" mode.
						String serverModifyTime = oResultData.get(i).getServerModifyTime();
						//修改时间
						entity.serverModifyTime = serverModifyTime;
						entity.listMode = "update"; 
						for(int j=0;j<entity.productList.size();j++){
							entity.productList.get(j).productMode = "update";
						}
					}else if(returnCode.equals("205")){
						//无需处理
					}else if(returnCode.equals("202")){
						//无需处理
					}
			
				}
				iRet = 0;
			}
		}else{
			iRet = -1;
		}
		
		// This is 0 when the status is 200 and the result data was processed, and -1 otherwise.
		return iRet;
	}
}
