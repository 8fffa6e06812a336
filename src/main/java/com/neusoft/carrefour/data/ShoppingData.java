/*
 * Holds one shared in-memory collection of shopping lists, loaded lazily from a per-device
 * serialized file and written back only when saveShoppingListsDataToFile is called. It edits that
 * collection in place: creating lists and product items, adding or replacing products with
 * total-price recalculation, finding free names, merging server lists and stamping status and
 * server modify time. Uploads go through startUploadTask, which uses mTimerHandler to group quick
 * edits. uploadShoppingData then builds sync XML with getSynchronizListsDataXML and runs
 * SynchronizeShoppingListLogic on CarrefourAsyncTaskExecutor. Callers get the live list from
 * getShoppingListsDataFromLocal, so their changes reach the cache directly.
 */
package com.neusoft.carrefour.data;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.logic.DeleteShoppingListInstanceLogic;
import com.neusoft.carrefour.logic.DeleteSynchronizeFeedBackLogic;
import com.neusoft.carrefour.logic.SynchronizeShoppingListLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.networkstatus.WifiConnectivityInfo;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.util.StringFuncsUtil;
import com.neusoft.carrefour.xml.XMLRequestBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class ShoppingData {
	/**
	 * The message code is used for both real deferred uploads (arg1 0) and marker messages (arg1
	 * 1). DELAY_TIME is the 4000 ms wait before a deferred upload, and also the window in which
	 * further edits to the same list are grouped.
	 */
	private final int MSG_UPLOAD_SHOPPINGLIST = 1;
	private final int DELAY_TIME = 4000;
	/**
	 * Log标识
	 */
	private static final String TAG = "ShoppingData";
	/**
	 * Log开关
	 */
	private static final boolean LOG = false;
	
	/**
	 * Created lazily by Instance(). The constructor is public, but isNeedReadFromLocalFile is
	 * static, so only the first instance that loads will read the file.
	 */
	private static ShoppingData mSelf = null;
	
	/***重命名 start */
	private String flag = "";
	/**
	 * Counter state shared by renameToShoppingListEntity and renameShoppingListEntity: fName is
	 * the base name, flag the current suffix such as "(2)", and isFirst means the next clash
	 * starts again at "(1)".
	 */
	private boolean isFirst = true;
	private String  fName = "";
	/***重命名 end */
	
	/**
	 * 购物清单数据
	 */
	private String mLastShoppingListId = null;
	/**
	 * With mLastShoppingListId above, this lets startUploadTask send an earlier list's deferred
	 * upload at once when the user moves to another list.
	 */
	private UploadShoppingData mPendingUpload = null;
	/**
	 * The cache itself. It is replaced by the deserialized list on first load and handed out by
	 * reference, so every edit method here changes it directly.
	 */
	private ArrayList<ShoppingListEntity> mShoppingList = new ArrayList<ShoppingListEntity>();
	/**
	 * Reused and cleared on every call of getShoppingListsFromLocalWithoutDelete, so a reference
	 * returned earlier changes on the next call.
	 */
	private ArrayList<ShoppingListEntity> mShoppingListWithoutDelete = new ArrayList<ShoppingListEntity>();
	
	/**
	 * Set before the first load attempt and never reset, so the file is read at most once per
	 * process, even if that read fails or gives an empty list.
	 */
	private static boolean isNeedReadFromLocalFile = false;
	
	/**
	 * One-shot flag: setDataChanged raises it and getIsDataChanged reports and clears it.
	 */
	private boolean mIsDataChanged = false;
	/**
	 * 同步标记
	 */
	public static final String LIST_OPERATION_ADD = "add";
	public static final String LIST_OPERATION_DELETE = "delete";
	public static final String LIST_OPERATION_UPDATE = "update";
	public static final String LIST_OPERATION_UN_CHANGED = "unchanged";
	/**
	 * Operation codes for getTotalPrice; any other value makes it return 0.
	 */
	public static final int PRICE_ADD = 1;
	public static final int PRICE_SUBTRACT = 2;
	/**
	 * LIST_MAX_PRICE caps the list total only in addExistProduct; other total updates here are not
	 * capped.
	 */
	public static final float LIST_MAX_PRICE = (float) 99999.99;
	public static final float PRODUCT_MAX_PRICE = (float) 9999.99;
	
	/**
	 * 清单同步参数，全量/增量
	 */
	public static final String LIST_SYNCHRONIZE_ALL = "all";
	public static final String LIST_SYNCHRONIZE_INCREMENT = "increment";
	/**
	 * 同步删除反馈标记：不保留清单/保留清单
	 */
	public static final String SYNCED_SHOPPING_NORETAIN = "1";
	/**
	 * deleteSyncedShoppingFeedback branches on these: NORETAIN goes on to delete the server
	 * instance, any other flag re-uploads the local list.
	 */
	public static final String SYNCED_SHOPPING_RETAIN = "2";
	/**
	 * 时间戳
	 */
	private String mTimeStamp = "";
	/**
	 * 单例模式
	 */
	public ShoppingData() {
		
	}
	/**
	 * 单例 
	 */
	public synchronized static ShoppingData Instance() {
		// Synchronized, so concurrent first calls still create only one instance.
		if(mSelf == null) {
			mSelf = new ShoppingData();
		}
		return mSelf;
	}
	
	/**
	 * uploadShoppingData calls onStart with the logic object right after queuing the task, and
	 * onDone from onPostExecute.
	 */
	public interface IUpLoadShoppingListenter {
		public void onStart(CarrefourAsyncTaskData oData);
		public void onDone(CarrefourAsyncTaskData oData);
	}
	
	//启动上传 短时间内连续修改同一清单时延迟同步
	public void startUploadTask(ShoppingListEntity oEntity,IUpLoadShoppingListenter oListener) {
		// Calls made close together on one list are grouped so that only the newest entity and
		// listener are uploaded. Example, a synced list edited at 0 s, 1 s and 2 s: at 0 s no
		// message is queued, so it uploads at once and queues a marker. At 1 s the marker is found
		// and replaced by a deferred upload due at 5 s. At 2 s that one is replaced again, so the
		// upload runs at 6 s with the 2 s listener.
		if(LOG) Log.i(TAG, "startUpload Debug| oEntity.id = "+oEntity.id+" oEntity.name = "+oEntity.name);
		// uploadShoppingData only proceeds for READY_TO_UPLOAD or UPLOADING, so this status is
		// what lets a deferred or immediate upload run.
		oEntity.status = ShoppingListEntity.LIST_STATUS_READY_TO_UPLOAD;
		// Switching to a different list uploads the new one at once, without its listener, after
		// sending any deferred upload still pending for the earlier list.
		if( mLastShoppingListId != null && !oEntity.id.equals(mLastShoppingListId)) {
			if(LOG) Log.i(TAG, "startUpload Debug| lastid = "+mLastShoppingListId +" mid = "+oEntity.id);
			// hasMessages and removeMessages with an object match only messages whose obj is that
			// same UploadShoppingData, so only the earlier list's own queued upload is flushed.
			if(mPendingUpload != null && mTimerHandler.hasMessages(MSG_UPLOAD_SHOPPINGLIST, mPendingUpload)) {
				mTimerHandler.removeMessages(MSG_UPLOAD_SHOPPINGLIST, mPendingUpload);
				uploadShoppingData(mPendingUpload.entity, mPendingUpload.listener);
			}
			// No timer message is queued for the new list, so the next edit of it, if nothing else
			// is queued, takes the immediate-upload path.
			uploadShoppingData(oEntity,null);
			mLastShoppingListId = oEntity.id;
		}else {
			if(LOG)Log.i(TAG, "startUpload Debug| lastid = "+mLastShoppingListId +" mid = "+oEntity.id);
			// Also reached on the first call, while mLastShoppingListId is still null.
			mLastShoppingListId = oEntity.id;
			final UploadShoppingData oUploadShoppingData = new UploadShoppingData();
			oUploadShoppingData.entity = oEntity;
			oUploadShoppingData.listener = oListener;
			boolean hasMsg = mTimerHandler.hasMessages(MSG_UPLOAD_SHOPPINGLIST);
			// A list never synced always waits the full delay, and any queued message is dropped
			// first. removeMessages without an object drops every queued upload message, whatever
			// list it belongs to.
			if(oEntity.syncStatus == ShoppingListEntity.LIST_STATUS_NO_SYNC) {
				if(hasMsg) mTimerHandler.removeMessages(MSG_UPLOAD_SHOPPINGLIST);
				Message oMessage = mTimerHandler.obtainMessage(MSG_UPLOAD_SHOPPINGLIST);
				oMessage.obj = oUploadShoppingData;
				oMessage.arg1 = 0;
				mPendingUpload = oUploadShoppingData;
				
				mTimerHandler.sendMessageDelayed(oMessage, DELAY_TIME);
			}else {
				Message oMessage = mTimerHandler.obtainMessage(MSG_UPLOAD_SHOPPINGLIST);
				oMessage.obj = oUploadShoppingData;
				// A queued message means an upload was sent or scheduled within the last 4000 ms.
				// That message is replaced by a real deferred upload instead of uploading again
				// now.
				if(hasMsg) {
					mTimerHandler.removeMessages(MSG_UPLOAD_SHOPPINGLIST);
					oMessage.arg1 = 0;
					mPendingUpload = oUploadShoppingData;
				}else {
					uploadShoppingData(oEntity,oListener);
					// arg1 1 marks the message as a marker: mTimerHandler ignores it when it
					// fires, and it only serves to open the grouping window.
					oMessage.arg1 = 1;
				}
				
				mTimerHandler.sendMessageDelayed(oMessage, DELAY_TIME);
			}
		}
	}
	/**
	 * 创建购物清单<br>
	 * 
	 * @param sName 创建的购物清单名称
	 * @return 返回创建好的清单
	 */
	public ShoppingListEntity createShoppingData(String sName) {
		// The entity is only built, not added to the local collection; the caller must insert it.
		// createDate uses the same "yyyy-MM-dd HH:mm:ss" pattern that the modify-time comparisons
		// parse, and name and rename start out equal.
		String sCreateTime;// 创建时间
		Date oDate = new Date();
		SimpleDateFormat oFormatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		sCreateTime = oFormatter.format(oDate);
		String id = DeviceInfo.getMyUUID();
		ShoppingListEntity oEntity = new ShoppingListEntity();
		oEntity.id = id;
		oEntity.createDate = sCreateTime;
		oEntity.name = sName;
		oEntity.rename = sName;
		oEntity.totalPrice = 0;
		oEntity.shoppingListType = "1";
		oEntity.syncStatus = ShoppingListEntity.LIST_STATUS_NO_SYNC;
		oEntity.status = ShoppingListEntity.LIST_STATUS_READY_TO_UPLOAD;
		oEntity.listMode = LIST_OPERATION_ADD;
		return oEntity;
	}
	
	/**
	 * Builds a product item without adding it to any list. productMode is left unset here;
	 * addShoppingListProdcutData sets it to LIST_OPERATION_ADD. isInShop is stored as
	 * "true"/"false", and the XML builder later sends it as "1"/"0".
	 */
	public ShoppingListProductEntity getShoppingListProductentity(
			String sListId, String sProductId, String sProductName,
			String sProductPrice, int iProductQuantity, String sProductUnit)
	{		
		ShoppingListProductEntity oItem = new ShoppingListProductEntity();
		oItem.listId = sListId;
		oItem.productIsSelected = "0";
		oItem.productIsCustom = "0";
		oItem.productId = sProductId;
		oItem.productName = sProductName;
		oItem.productPrice = sProductPrice;
		oItem.productQuantity = iProductQuantity;
		oItem.productUnit = sProductUnit;
		oItem.productRemark = "";
		oItem.category_id = " ";
		oItem.category_name = " ";
		oItem.actionDate = StringFuncsUtil.getCurrentTime();
		oItem.clientVersion = AppData.getClientVersion();
		oItem.myShopId = UserData.getUserInfo().my_shop_id;
		oItem.actionShopId = UserData.getUserInfo().shop_id;
		
		// 终端位于店内
		if(WifiConnectivityInfo.instance().getTerminalLocation() == 1) {
			oItem.isInShop = "true";
			oItem.isExist = "1";
		}else {
			oItem.isInShop = "false";
			oItem.isExist = "0";
		}
		oItem.sourceType = "2";
		oItem.sourceId = "";
		return oItem;
		
	}
	
	
	/**
	 * Returns without doing anything when the user is not logged in or the status is not
	 * READY_TO_UPLOAD or UPLOADING. Otherwise it marks the entity UPLOADING before the request is
	 * built. This method does not change the status again when the task finishes.
	 */
	private void uploadShoppingData(ShoppingListEntity oEntity,
			 final IUpLoadShoppingListenter listener) {
		if(!UserData.isLogin()) return ;
		if(oEntity.status != ShoppingListEntity.LIST_STATUS_READY_TO_UPLOAD && oEntity.status != ShoppingListEntity.LIST_STATUS_UPLOADING) {
			if(LOG) Log.i(TAG, "uploadShoppingData status = "+oEntity.status);
			return;
		} 
		String oSListXml = "";	
		ArrayList<ShoppingListEntity> oList = new ArrayList<ShoppingListEntity>();
		oList.add(oEntity);
		oEntity.status = ShoppingListEntity.LIST_STATUS_UPLOADING;

		if (oList.size() > 0) {
			// The XML holds just this one list, with list sync type "increment" and product sync
			// type "all".
			oSListXml = Instance().getSynchronizListsDataXML(oList, LIST_SYNCHRONIZE_INCREMENT,
					LIST_SYNCHRONIZE_ALL);
			SynchronizeShoppingListLogic oSSLL = new SynchronizeShoppingListLogic();
			oSSLL.setSyncShoppingListDataXml(oSListXml);
			oSSLL.setForceUpdate(true);
			CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
				@Override
				protected void onPostExecute(CarrefourAsyncTaskData oData) {
					if (listener != null) {
						listener.onDone(oData);
					}
				}
			};
			
	    	CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
	    	oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask, oSSLL);
	    	if (listener != null) {
				listener.onStart(oSSLL);
			}
		}
		
	}
	/**
	 * 获取本地数据，先从文件读取，如果文件不存在，则创建
	 */
	public ArrayList<ShoppingListEntity> getShoppingListsDataFromLocal() {
		// Loads only when the cache is empty and no load has been tried, and the flag is set first
		// so a failed load is not retried. If the file is missing, an empty file is created and
		// the empty cache returned. An existing zero-length file makes ObjectInputStream throw,
		// which leaves mShoppingList null. The null check at the end then turns that into a fresh
		// empty list.
		if (mShoppingList.size() == 0 && !isNeedReadFromLocalFile){
			
			isNeedReadFromLocalFile = true;
			
			String filePath = AddressUtil.getShoppingListsDirectoryPath()
					+ "/shoppinglists_mac=" + DeviceInfo.getDeviceIdSimple();
			File file = new File(filePath);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return mShoppingList;
			}

			FileInputStream inStream = null;
			ObjectInputStream inObjectStream = null;
			try {
				inStream = new FileInputStream(filePath);
				inObjectStream = new ObjectInputStream(inStream);
				// Cleared before reading, so any exception below leaves null rather than a
				// half-built list; the check before returning replaces it.
				mShoppingList = null;
				mShoppingList = (ArrayList<ShoppingListEntity>) inObjectStream
						.readObject();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (inObjectStream != null) {
				try {
					inObjectStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		if(mShoppingList == null) mShoppingList = new ArrayList<ShoppingListEntity>();
		// 返回本地数据
		return mShoppingList;
	}
	
	/**
	 * Keeps lists whose listMode is not delete and whose status is not TO_DELETE, in their stored
	 * order.
	 */
	public synchronized ArrayList<ShoppingListEntity> getShoppingListsFromLocalWithoutDelete() {
		
		ArrayList<ShoppingListEntity> shoppinglists = getShoppingListsDataFromLocal();
		mShoppingListWithoutDelete.clear();
		for (int i = 0; i < shoppinglists.size(); i++) {
			if (!ShoppingData.LIST_OPERATION_DELETE.equals(shoppinglists.get(i).listMode)
					&& shoppinglists.get(i).status != ShoppingListEntity.LIST_STATUS_TO_DELETE) {
				mShoppingListWithoutDelete.add(shoppinglists.get(i));
			}
		}
		return mShoppingListWithoutDelete;
	}
	
	/**
	 * 根据清单ID获取清单数据
	 * @param sId entity id
	 * @return 清单entity
	 */
	public ShoppingListEntity getShoppingListDataFromLocalById(String sId)
	{
		// Linear search returning the first list with this id, or null. Entities in delete mode
		// are included.
		ArrayList<ShoppingListEntity> oListArray = getShoppingListsDataFromLocal();
		ShoppingListEntity oList = null;
		for(ShoppingListEntity entity: oListArray)
		{
			if(entity.id.equals(sId))
			{
				 oList = entity;
				 break;
			}
		}
		return oList;
	}
	
	/**
	 * 保存本地数据到文件
	 */
	public void saveShoppingListsDataToFile() {
		// A null or empty cache is never written, so the file keeps its previous contents in that
		// case. Otherwise the whole file is overwritten with the serialized cache, and write
		// errors are only printed.
		if (mShoppingList == null || mShoppingList.size() == 0)
			return;

		String filePath = AddressUtil.getShoppingListsDirectoryPath()
				+ "/shoppinglists_mac=" + DeviceInfo.getDeviceIdSimple();
		File file = new File(filePath);
		if (!file.exists() || !file.isFile()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		FileOutputStream outStream = null;
		ObjectOutputStream outObjectStream = null;
		try {
			outStream = new FileOutputStream(filePath);
			outObjectStream = new ObjectOutputStream(outStream);
			outObjectStream.writeObject(mShoppingList);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (outObjectStream != null) {
			try {
				outObjectStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (outStream != null) {
			try {
				outStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 删除本地购物清单<br>
	 */
	public void deleteShoppingListFromLocal(String listId) {
		// Removes the first list with this id from memory only; nothing is saved or sent to the
		// server. listId must not be null.
		ArrayList<ShoppingListEntity> oListsEntity = getShoppingListsDataFromLocal();
		for (int i = 0; i < oListsEntity.size(); i++) {
			if (listId.equals(oListsEntity.get(i).id)) {
				oListsEntity.remove(i);
				break;
			}
		}
	}
	

	/**
	 * Finds a name not used as name or rename by any other list id, including deleted ones, by
	 * recursing with fName plus "(n)". Example, with "Milk" and "Milk(1)" taken by other lists:
	 * "Milk" sets flag "(1)", "Milk(1)" moves it to "(2)", and "Milk(2)" is free. That returns
	 * "Milk(2)" and resets the counter.
	 */
	public String renameToShoppingListEntity(String rename,String id) {
		ArrayList<ShoppingListEntity> shoppingListsData = ShoppingData.Instance().getShoppingListsDataFromLocal();
		boolean isExist = false;
		for(int i=0;i<shoppingListsData.size();i++){
			if(shoppingListsData.get(i).rename.equals(rename) || shoppingListsData.get(i).name.equals(rename) ){
				if(!shoppingListsData.get(i).id.equals(id)){
					isExist = true;
					break;
				}
			}
		}
		if(!isExist){
			isFirst = true;
			flag = "";
		}else{
			if(isFirst){
				fName = rename;
				flag = "(1)";
				isFirst = false;
			}else{
				// Strips the parentheses from a flag such as "(2)" to get 2, then builds "(3)".
				String substring = flag.substring(1,flag.length()-1);
				int i = Integer.valueOf(substring) + 1 ;
				flag = "("+ i +")";
			}
			rename = renameToShoppingListEntity(fName+flag,id);
		}
		return rename;
	}
	/**
	 * Same suffixing as renameToShoppingListEntity, but against a plain list of names with exact
	 * matches. A null or empty list returns the name unchanged and leaves the counter state as it
	 * was.
	 */
	public String renameShoppingListEntity(ArrayList<String> shoppingListsData,String rename) {
		if(shoppingListsData == null || shoppingListsData.size() == 0){
			return rename;
		}
		boolean isExist = false;
		for(int i=0;i<shoppingListsData.size();i++){
			if(shoppingListsData.get(i).equals(rename)){
				isExist = true;
				break;
			}
		}
		if(!isExist){
			isFirst = true;
			flag = "";
		}else{
			if(isFirst){
				fName = rename;
				flag = "(1)";
				isFirst = false;
			}else{
				String substring = flag.substring(1,flag.length()-1);
				int i = Integer.valueOf(substring) + 1 ;
				flag = "("+ i +")";
			}
			rename = renameShoppingListEntity(shoppingListsData,fName+flag);
		}
		return rename;
	}
	/**
	 * Matches "12", "-3.5" and ".5" but not "1.". Because the fraction-only branch is optional, a
	 * lone sign such as "-" also matches.
	 */
	public static boolean isNum(String substring) {//判断是否为数字
		return substring.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$");
	}
	/**
	 * 
	 * @param newName 判断是否与ListsDataFromLocal 中存在（重命名的name唯一）重名
	 * @return 重新名存在return true  不存在return false
	 */
	public boolean checkToNameDuplicate(String newName,String id) {
		// True when a list with another id, not in delete mode, has this name as its name or
		// rename. Unlike checkRename, lists in delete mode are skipped here.
		ArrayList<ShoppingListEntity> shoppingListsData = ShoppingData.Instance().getShoppingListsDataFromLocal();
		boolean isExist = false;
		for(ShoppingListEntity lEntity:shoppingListsData){
			if(lEntity.name.equals(newName)||lEntity.rename.equals(newName)){
				if( !ShoppingData.LIST_OPERATION_DELETE.equals(lEntity.listMode) ){
					if( !(lEntity.id.equals(id)) ){
						isExist = true;
						break;
					}
				}
			}
		}
		return isExist;
		
	}
	/**
	 * 
	 * @param list 购物清单，为null时使用本地购物清单
	 * @param listSynchronizeMode 清单同步参数，全量/增量
	 * @param productSynchronizeMode 商品同步参数，全量/增量
	 * @return 生成的XML
	 */
	public String getSynchronizListsDataXML(
			ArrayList<ShoppingListEntity> list, String listSynchronizeMode,
			String productSynchronizeMode) {
		
		// A null list means the whole local collection. Each list is appended to the same builder
		// inside one syncInfo element whose count attribute is the number of lists. The per-list
		// return values are not used.
		ArrayList<ShoppingListEntity> oShoopingLists = list != null ? list :
			getShoppingListsDataFromLocal();
		XMLRequestBuilder oXMLBuilder = new XMLRequestBuilder();		
		oXMLBuilder.addBodyStart("syncInfo sync_type=\"" + listSynchronizeMode
				+ "\" count=\"" + oShoopingLists.size() + "\" mac=\""
				+ DeviceInfo.getMacAddress() + "\"");
		for (int i = 0; i < oShoopingLists.size(); i++) {
			ShoppingListEntity oListsEntity = oShoopingLists.get(i);
			getSynchronizListProductsDataXML(oXMLBuilder, oListsEntity,
					listSynchronizeMode, productSynchronizeMode);
		}
		
		oXMLBuilder.addBodyEnd("syncInfo");
		//将生成的结果组成完整的XML
		return oXMLBuilder.getRequestXML().toString();
	}
	
	/**
	 * 
	 * @param oXMLBuilder XML生成器，为null时新建
	 * @param oListsEntity 购物清单实体
	 * @param listSynchronizeMode 清单同步参数
	 * @param productSynchronizeMode 商品同步参数
	 * @return xml片段
	 */
	public String getSynchronizListProductsDataXML(XMLRequestBuilder oXMLBuilder, ShoppingListEntity oListsEntity,
			String listSynchronizeMode,
			String productSynchronizeMode) {
	
		// Returns null for a null entity. Otherwise it returns all the text the builder holds so
		// far, which includes earlier lists when a shared builder is passed in.
		if(oXMLBuilder == null) {
			oXMLBuilder = new XMLRequestBuilder();
		}
		
		if(oListsEntity != null) {
			// For a list never synced, rename is copied into name before output, which changes the
			// entity itself.
			if(oListsEntity.syncStatus == ShoppingListEntity.LIST_STATUS_NO_SYNC) oListsEntity.name = oListsEntity.rename;
			
			oXMLBuilder.addBodyStart("shoppingInfo operation=\""+ oListsEntity.listMode+"\"");
			oXMLBuilder.addKeyValue("id", oListsEntity.id);
			// Only the list name, product name and remark go through getXMLName; other values and
			// the attribute strings are written unescaped.
			oXMLBuilder.addKeyValue("name", getXMLName(oListsEntity.name));
			oXMLBuilder.addKeyValue("createDate", oListsEntity.createDate);
			oXMLBuilder.addKeyValue("shoppingListType", oListsEntity.shoppingListType);
			oXMLBuilder.addKeyValue("serverModifyTime", oListsEntity.serverModifyTime);
			
			// 取得购物清单产品Entity列表，获取每个item
			oXMLBuilder.addBodyStart("productlist sync_type=\""	+ productSynchronizeMode + "\"");
			// productList and each product's isInShop must be non-null, or this loop throws.
			for (int j = 0; j < oListsEntity.productList.size(); j++) {
				ShoppingListProductEntity prodcutEntity = oListsEntity.productList
						.get(j);
				oXMLBuilder
						.addBodyStart("productInfo operation=\""+prodcutEntity.productMode+"\"");
				oXMLBuilder.addKeyValue("productIsSelected",
						prodcutEntity.productIsSelected);
				oXMLBuilder.addKeyValue("productIsCustom",
						prodcutEntity.productIsCustom);
				oXMLBuilder.addKeyValue("productId",
						prodcutEntity.productId);
				oXMLBuilder.addKeyValue("productName",
						getXMLName(prodcutEntity.productName));
				oXMLBuilder.addKeyValue("productPrice",
						prodcutEntity.productPrice);
				oXMLBuilder.addKeyValue("productQuantity",
						String.valueOf(prodcutEntity.productQuantity));
				oXMLBuilder.addKeyValue("productUnit",
						prodcutEntity.productUnit);
				oXMLBuilder.addKeyValue("productRemark",
						getXMLName(prodcutEntity.productRemark));
				oXMLBuilder.addKeyValue("category_id",
						prodcutEntity.category_id);
				oXMLBuilder.addKeyValue("categoryName",
						prodcutEntity.category_name);
				oXMLBuilder.addKeyValue("actionTime",
						prodcutEntity.actionDate);
				// Sends isInShop as "1"/"0" without changing the entity; a stored "1" also counts
				// as in shop.
				String sIsInShop;
				if (prodcutEntity.isInShop.equals("true") || prodcutEntity.isInShop.equals("1")) {
					sIsInShop = "1";
				} else {
					sIsInShop = "0";
				}

				oXMLBuilder.addKeyValue("isInShop",
						sIsInShop);
				oXMLBuilder.addKeyValue("myShopId",
						prodcutEntity.myShopId);
				oXMLBuilder.addKeyValue("clientVersion",
						prodcutEntity.clientVersion);
				oXMLBuilder.addKeyValue("actionShopId",
						prodcutEntity.actionShopId);
				oXMLBuilder.addKeyValue("sourceType",
						prodcutEntity.sourceType);
				oXMLBuilder.addKeyValue("sourceId",
						prodcutEntity.sourceId);

				oXMLBuilder.addBodyEnd("productInfo");

			}
			
			oXMLBuilder.addBodyEnd("productlist");
			
			oXMLBuilder.addBodyEnd("shoppingInfo");
		}else
		{
			return null;
		}
		
		
		return oXMLBuilder.getRequestXML().toString();
	}
	
	/**
	 * 过滤特定字符
	 * @param name
	 * @return
	 */
	private String getXMLName(String name)	{
		// Escapes the five XML special characters one character at a time, so an existing "&amp;"
		// becomes "&amp;amp;". Null is returned unchanged.
		if(name != null) {
			// Builds the result one character at a time; for example "a<b" gives "a&lt;b".
			String newName="";
		    for (int i = 0; i < name.length(); i++) {
		    	char ch = name.charAt(i);
		    	if (ch=='&') 
		    		newName += "&amp;";
		    	else 
		    		if (ch == '>') 
		    			newName += "&gt;";
		    		else 
		    			if (ch == '<') 
		    				newName += "&lt;";
		    			else 
		    				if (ch == '"') 
		    					newName += "&quot;";
		    				else 
		    					if (ch == '\'') 
		    						newName += "&apos;";
		    					else
		    						newName += ch;
		    }
		    return newName;
		}
		return name;
	}
	/**
	 * 更新购物清单的状态和服务器修改时间
	 */
	public void updateShoppingListFromLocalWithStatusAndModifyTime(ArrayList<ShoppingListEntity> shoppingLists ,ArrayList<ShoppingListEntity> listsEntity, int status, String modifyTime) {
		
		// A null shoppingLists means the local collection; a null listsEntity changes nothing. The
		// status is set on every match except when the item's status is 22 and the new status is
		// 24.
		ArrayList<ShoppingListEntity> data = null;
		if(shoppingLists == null) 
			data = getShoppingListsDataFromLocal();
		else 
			data = shoppingLists;
		
		for(ShoppingListEntity item:data) {
			if(listsEntity != null) { 
				for(int i=0; i<listsEntity.size(); i++) {
					if(item.id.equals(listsEntity.get(i).id)) {
						//新增清单没有被处理的清单 保持原有状态不做处理
						if(22 != item.status || 24 != status){
							item.status = status;
						}
						// The stored modify time only moves forward: it is replaced only when the
						// new time is strictly later. If either value fails to parse, the stored
						// time stays.
						if(modifyTime!=null && !modifyTime.equals("")){
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式  
							try {
								Date dt1 = df.parse(item.serverModifyTime);
								Date dt2 = df.parse(modifyTime);
								if(dt2.after(dt1)){
									item.serverModifyTime = modifyTime;
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
	
	public void updateShoppingListEntityFromLocal(ShoppingListEntity listEntity) {
		// Entities rejected by ShoppingListEntity.isValid are ignored, and an id not found locally
		// adds nothing. A deleted entity replaces the local object and moves to the end of the
		// list. Other entities are copied into the existing object through clone, so references to
		// it held elsewhere stay current.
		if(!ShoppingListEntity.isValid(listEntity)) return;
		ArrayList<ShoppingListEntity> oListsEntity = getShoppingListsDataFromLocal();
		for(int i=0; i<oListsEntity.size(); i++) {
			ShoppingListEntity local = oListsEntity.get(i);
			if(local.id.equals(listEntity.id)) {
				if(listEntity.status == ShoppingListEntity.LIST_STATUS_TO_DELETE || ShoppingData.LIST_OPERATION_DELETE.equals(listEntity.listMode)) {
					oListsEntity.remove(i);
					oListsEntity.add(listEntity);
				}else {
					local.clone(listEntity);
				}
				break;
			}
		}
	}
	/**
	 * 合并网络和本地的购物清单
	 * @param sourceList 网络购物清单
	 * @param cmpList 本地购物清单
	 * @return 返回最新的购物清单
	 */
	public ArrayList<ShoppingListEntity> combinListsData(ArrayList<ShoppingListEntity> sourceList,ArrayList<ShoppingListEntity> cmpList) {
		// cmpList itself is changed and returned. Server lists with new ids are appended, and a
		// matching local list takes the server data only when the server modify time is strictly
		// later. Equal times keep the local copy. sourceList must be non-null.
		ArrayList<ShoppingListEntity> outList = cmpList;
		
		Iterator<ShoppingListEntity> iterator = sourceList.iterator();
		while(iterator.hasNext()){
			
			ShoppingListEntity sItem = iterator.next();
			boolean exist = false;
			for(int i=0;i<outList.size();i++){
				if(outList.get(i).id.equals(sItem.id)){
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式  
					// A matching id always counts as existing; if either time fails to parse,
					// the local entity is kept as it is.
					exist = true;
					try {
						Date dt1 = df.parse(outList.get(i).serverModifyTime);
						Date dt2 = df.parse(sItem.serverModifyTime);
						if(dt2.after(dt1)){
							// 自己添加的购物清单重命名保留。
							ShoppingListEntity item = outList.get(i);
							// The local rename is written into the server entity before clone
							// copies it, so the user's rename survives the merge.
							sItem.rename = item.rename;
							item.clone(sItem);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					break;
				}
			}
			if(!exist){
				outList.add(sItem);	
			}
		}
		
		return outList;
	}

	public void addShareShoppingList(ShoppingListEntity listEntity) {
		
		// Puts the list first after computing its total; an id already present is not checked for,
		// so duplicates can appear. This log call runs even when LOG is false.
		ArrayList<ShoppingListEntity> lists = getShoppingListsDataFromLocal();
		Log.i(TAG, "addShareShoppingList Debug| listEntity.id="+listEntity.id);
		listEntity.totalPrice = calculateListTotalPrice(listEntity);
		lists.add(0, listEntity );
	}
	
	public float calculateListTotalPrice(ShoppingListEntity oList) {	
		// Resets the total and sums every product through getTotalPrice, storing the result on the
		// entity as well as returning it. An empty product list gives 0, and no cap is applied.
		Iterator<ShoppingListProductEntity> iterator = oList.productList.iterator();
		//精度保留
		oList.totalPrice = 0;
		while(iterator.hasNext()){
			
			ShoppingListProductEntity pItem = iterator.next();
			oList.totalPrice = getTotalPrice(pItem.productPrice,pItem.productQuantity,oList.totalPrice,ShoppingData.PRICE_ADD);
		}
		return oList.totalPrice;
	}
	
	/**
	 * 计算总加的精度
	 * 
	 * */
	public float getTotalPrice(String productPrice, int productQuantity,
			float productTotalPrice, int operate) {
		// price times quantity is rounded to whole cents, and then added to or subtracted from the
		// total using BigDecimal built from decimal strings. Example: "1.15" times 3 is about
		// 344.99998, rounded to 345, so 3.45; then 2.1 plus 3.45 gives exactly 5.55. An unparsable
		// price counts as 0 cents and leaves the total unchanged.
		int sourcePrice = 0;
		try {
			sourcePrice = Math.round(Float.parseFloat(productPrice) * 100 * productQuantity);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		BigDecimal b1 = new BigDecimal(Float.toString(productTotalPrice));  
	    BigDecimal b2 = new BigDecimal(Float.toString(sourcePrice / 100f));  
	    float price = 0;
	    switch(operate) {
	    	case PRICE_ADD:
	    		price = b1.add(b2).floatValue();
	    		break;
	    	case PRICE_SUBTRACT:
	    		price = b1.subtract(b2).floatValue();
	    		break;
	    }
	    
	    return price;
	}
	
	/**
	 * 设定有更新数据，需要刷新页面
	 */
	public void setDataChanged(){
		mIsDataChanged = true;
	}
	
	/**
	 * 判断是否有更新，并清空更新标志，获取后请立即刷新页面
	 * @return 有更新为true，没有更新为false
	 */
	public boolean getIsDataChanged(){
		// A second call returns false until setDataChanged is called again.
		boolean ret = false;
		if (mIsDataChanged) {
			ret = true;
			mIsDataChanged = false;
		}
		return ret;
	}
	
	/**
	 * 根据品种消息（添加和删除）更新品种列表信息
	 * @param sListId 清单ID
	 * @param productMessage 产品信息
	 * @return 更新后的清单，未找到时为null
	 */
	public ShoppingListEntity updateShoppingListProductData(String sListId, ShoppingListProductEntity productMessage) {
		
		// Finds the first list with this id, then the first product with the same productId. It
		// copies the message in, recomputes the whole total and marks the list READY_TO_UPLOAD. It
		// returns null when the list or the product is missing, and does not upload or save.
		ArrayList<ShoppingListEntity> lists = getShoppingListsDataFromLocal();
		for(ShoppingListEntity listsEntity:lists){
			
			if(listsEntity.id.equals(sListId)){
				
				for (ShoppingListProductEntity entity : listsEntity.productList){
					
					if(entity.productId.equals(productMessage.productId)){
						
						entity.clone(productMessage);
						
						listsEntity.totalPrice = calculateListTotalPrice(listsEntity);
						listsEntity.status = ShoppingListEntity.LIST_STATUS_READY_TO_UPLOAD;
						return listsEntity;
					}
					
				}
				return null;
			}
		}
		return null;
	}
	
	private ShoppingListProductEntity addExistProduct(ShoppingListEntity listsEntity , ShoppingListProductEntity productMessage) {
		
		// Adds the incoming quantity to an existing product. The total grows by the incoming price
		// times the incoming quantity only, not by the stored price, and is then capped at
		// LIST_MAX_PRICE. The list status is not changed here.
		for (ShoppingListProductEntity entity : listsEntity.productList){
					
			if(entity.productId.equals(productMessage.productId)){
				entity.productQuantity += productMessage.productQuantity;
				listsEntity.totalPrice = this.getTotalPrice(productMessage.productPrice, productMessage.productQuantity, listsEntity.totalPrice, ShoppingData.PRICE_ADD);
				if(listsEntity.totalPrice > LIST_MAX_PRICE) {
					listsEntity.totalPrice = LIST_MAX_PRICE;
				}
						
				return entity;
			}
			
		}
		return null;
	}
	/**
	 * 向购物商品列表添加产品 已有的产品增加数量
	 * 
	 * @param productMessage
	 *            产品信息
	 * @return 添加后的清单，未找到时为null
	 */
	public ShoppingListEntity addShoppingListProdcutData(String sListId, ShoppingListProductEntity productMessage) {
		
		// The message's productMode is set to add even when it is merged into an existing product.
		// A new product goes first in the list with an uncapped total and a READY_TO_UPLOAD
		// status. A merged one leaves the status as it was. Returns null when no list has the id.
		ArrayList<ShoppingListEntity> lists = getShoppingListsDataFromLocal();
		for(ShoppingListEntity listsEntity:lists){
			
			if(listsEntity.id.equals(sListId)){
				productMessage.productMode = ShoppingData.LIST_OPERATION_ADD;
				ShoppingListProductEntity existProduct = addExistProduct(listsEntity,productMessage);
				if(existProduct == null) {
					listsEntity.productList.add(0,productMessage);
					listsEntity.totalPrice = this.getTotalPrice(productMessage.productPrice, productMessage.productQuantity, listsEntity.totalPrice, ShoppingData.PRICE_ADD);
						
					listsEntity.status = ShoppingListEntity.LIST_STATUS_READY_TO_UPLOAD;

				}
				return listsEntity;
			}
		}
		return null;
	}
	/**
	 * 校验重命名是否已经存在
	 * @param newName 为此清单设置的新名称
	 */
	public boolean checkRename(String listId,String newName) {
		// False for a null name or a null or empty id. Otherwise it is true when another list uses
		// the name as name or rename; lists in delete mode count here.
		if(newName== null || listId == null || ("").equals(listId)){
			return false;
		}
		ArrayList<ShoppingListEntity> listEntity = getShoppingListsDataFromLocal();
		boolean exist = false;
		for(int i=0; i<listEntity.size(); i++) {
			if(!listEntity.get(i).id.equals(listId)) {
				if(listEntity.get(i).name.equals(newName) || listEntity.get(i).rename.equals(newName)) {
					exist = true;
					break;
				}
			}
			
		}
		return exist;
	}
	/**
	 * Used as the message obj; handler lookups by object compare this instance by identity.
	 */
	public class UploadShoppingData {
		public ShoppingListEntity entity;
		public IUpLoadShoppingListenter listener;
	}
	/**
	 * new Handler() binds to the Looper of the thread that creates the singleton, so Instance()
	 * must first be called on a thread that has a Looper. Marker messages with arg1 1 fall through
	 * without uploading.
	 */
	private Handler mTimerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_UPLOAD_SHOPPINGLIST:
				UploadShoppingData oData = (UploadShoppingData) msg.obj;
				if(msg.arg1 == 0)
					uploadShoppingData(oData.entity,oData.listener);
				break;
			}
			
		}
	};
	
	/**
	 * The completion callback does not read any result field; it acts on the flag and list id set
	 * before the request. NORETAIN deletes the server instance; any other flag re-uploads the
	 * local list with no listener, if it still exists.
	 */
	public void deleteSyncedShoppingFeedback(String syncedFlag,String listId) {
		DeleteSynchronizeFeedBackLogic oDeleteSynchronizeFeedBackLogic = new DeleteSynchronizeFeedBackLogic();
		oDeleteSynchronizeFeedBackLogic.setShoppingListId(listId);
		oDeleteSynchronizeFeedBackLogic.setFlag(syncedFlag);
		
			CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
				@Override
				protected void onPostExecute(CarrefourAsyncTaskData oData) {
					DeleteSynchronizeFeedBackLogic logic = (DeleteSynchronizeFeedBackLogic) oData;
					
					if(logic.getFlag().equals(SYNCED_SHOPPING_NORETAIN)) {
						deleteShoppingListInstance(logic.getShoppingListId());
					}else {
						ShoppingListEntity entity = getShoppingListDataFromLocalById(logic.getShoppingListId());
						if(entity != null) startUploadTask(entity,null);
					}
				}
			};
			
	    	CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
	    	oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask, oDeleteSynchronizeFeedBackLogic);
	   
	}
	
	/**
	 * Sends the delete request for this id and ignores the response; the local collection is not
	 * touched.
	 */
	public void deleteShoppingListInstance(String listId){
		DeleteShoppingListInstanceLogic oDeleteShoppingListInstanceLogic = new DeleteShoppingListInstanceLogic();
		oDeleteShoppingListInstanceLogic.setShoppingListId(listId);
		
			CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
				@Override
				protected void onPostExecute(CarrefourAsyncTaskData oData) {
					
				}
			};
			
	    	CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
	    	oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask, oDeleteShoppingListInstanceLogic);
	
	}
	/**
	 * Plain holder; no other method here reads mTimeStamp.
	 */
	public void setTimeStamp(String timeStamp){
		mTimeStamp = timeStamp;
	}
	public String getTimeStamp(){
		return mTimeStamp;
	}
}
