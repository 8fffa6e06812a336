/*
 * Hosts the main screen inside a sliding side menu whose list adapter also tracks the fragment
 * currently shown, and on creation starts background services, statistics upload and a
 * shopping-list sync with the server. The sync works in two steps: pending deletions and pending
 * uploads are sent first, and the full list is downloaded only after the upload finishes, or
 * straight away when nothing needed uploading. Intents from pushes or SMS links are handled in
 * parseIntent, which may show a share dialog built once by initSyncedShoppingDialog. Network, shop
 * and push events are passed on to the current fragment.
 */
package com.neusoft.carrefour.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.PushMessageData;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.databasehelper.DatabaseHelper;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.logic.GetShoppingListArrayLogic;
import com.neusoft.carrefour.logic.SynchronizeShoppingListLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.preferences.MyDefaultSharePreferences;
import com.neusoft.carrefour.slidemenu.SlidingActivity;
import com.neusoft.carrefour.slidemenu.SlidingMenu;
import com.neusoft.carrefour.ui.adapter.DetailGalleryAdapter;
import com.neusoft.carrefour.ui.adapter.SileMenuListAdapter;
import com.neusoft.carrefour.ui.adapter.SmallImageListAdapter;
import com.neusoft.carrefour.ui.dialog.QuitDialog;
import com.neusoft.carrefour.ui.fragment.BaseFragment;
import com.neusoft.carrefour.uploadlog.UploadStatisticsHelper;
import com.neusoft.carrefour.util.DefaultHandler;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.push.BootBroadcastReceiver;
import com.neusoft.push.PushClientService;
import com.neusoft.push.PushMessageEntity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Iterator;

public class MainActivity extends SlidingActivity  {

	private static final String TAG = "MainActivity";

	private static final boolean LOG = false;

	private MainActivity mSelf;
	
	private QuitDialog mQuitDialog = null;

	private ListView listView;
	private SileMenuListAdapter adapter;
	private SlidingMenu slidingMenu = null;
	/**
	 * One-shot guard: whichever path first reaches downloadShoppingListData clears it, so only
	 * that path downloads. The two paths are onCreate when no upload started, and the upload
	 * task's onPostExecute.
	 */
	private boolean mIsNeedDownloadShoppingList = true;

	private AlertDialog.Builder mDelDialog = null;
	/**
	 * True while the share dialog is showing, so showSyncedShoppingDialog does not show it a
	 * second time; either dialog button resets it.
	 */
	public boolean mIsSyncDialogShow = false;

	/**
	 * Last intent given to parseIntent; the share dialog's accept button starts
	 * InventoryListActivity with this intent, carrying the Share* extras added to it.
	 */
	private Intent mIntent = null;
	
	private IWXAPI api;

	/**
	 * Order matters here: initFragment creates the adapter before updateMessageNum and parseIntent
	 * use it, and initSyncedShoppingDialog builds mDelDialog before parseIntent may show it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSelf = this;
		api = WXAPIFactory.createWXAPI(mSelf, "YOUR_WEIXIN_APP_ID");
		api.registerApp("YOUR_WEIXIN_APP_ID");

		MobclickAgentUtil.init(this);
		
		// set the Behind View
		setBehindContentView(R.layout.menu_frame);
		slidingMenu = getSlidingMenu();
		slidingMenu.setShadowWidth((int) getResources().getDimension(
				R.dimen.menu_shadow_width));
		slidingMenu.setShadowDrawable(R.drawable.defaultshadow);
		// slide to the right the opening above View side, the remaining
		// screenWidth presented to the view
		int s = (int) getResources().getDimension(R.dimen.menu_margin_right);
		// The menu opens until only this many pixels (dimen menu_margin_right) of the content view
		// remain visible.
		slidingMenu.setBehindOffset(s);
		// slide the menu gradually degree,0.0f~1f
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.setTouchModeAbove(1);
		toggle();
		setContentView(R.layout.activity_main);
		
		this.initFragment();
		this.updateMessageNum();

		mQuitDialog = new QuitDialog(this);
		this.initApp();

		initSyncedShoppingDialog();
		this.parseIntent(this.getIntent());

		DatabaseHelper.initalize(this);
		UploadStatisticsHelper.initalize(this);

		UploadStatisticsHelper.startUploadStatisticsLogTimer();

		// Deletions are sent first. If an upload task started, the download waits for that task's
		// callback; otherwise it runs here.
		uploadDeletedShoppingListData();
		boolean isUploadStart = uploadShoppingListData();
		if (isUploadStart == false && this.mIsNeedDownloadShoppingList == true) {
			this.mIsNeedDownloadShoppingList = false;
			downloadShoppingListData();
		}
		// A logged-out user gets only a network-error toast; shop-change handling runs only for a
		// logged-in user.
		if(!UserData.isLogin()){
			Toast.makeText(this, getResources().getString(R.string.netwrok_error), Toast.LENGTH_SHORT).show();
		}else{
			this.hanleShopChangeLogic();
		}
		
		// Replaces the process-wide handler for uncaught exceptions on every thread that has no
		// handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(new DefaultHandler(this));

	}
	
	/**
	 * Preferences are reloaded before they are read. The enter-shop prompt appears only when it is
	 * enabled, the user is logged in and the device is in a shop; any open prompt is closed first,
	 * so at most one shows.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		MyDefaultSharePreferences.load(this);
		boolean isEnterShopPromptEnable = MyDefaultSharePreferences.getEnterShopPrompt();

		if (isEnterShopPromptEnable && UserData.isLogin() && DeviceInfo.isInShop(mSelf)) {
			closeEnterShopPromptPopupWindow();
			showEnterShopPromptPopupWindow(false);
		}
	}

	private void initFragment() {
		listView = (ListView) findViewById(R.id.slidemenu_list);
		adapter = new SileMenuListAdapter(this);

		// 设置适配器
		listView.setAdapter(adapter);
	}

	/**
	 * 获取当前显示的fragment
	 */
	public BaseFragment getmCurrentBaseFragment(){
		if(adapter != null){
			return adapter.getmCurrentBaseFragment();
		}
		return null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgentUtil.onPause(this);
		getmCurrentBaseFragment().setBottomVisibility(false);
	}

	@Override
    protected void onResume() {
        super.onResume();
		MobclickAgentUtil.onResume(this);
		getmCurrentBaseFragment().setBottomVisibility(true);
		SmallImageListAdapter.release();
		DetailGalleryAdapter.release();
   }
	
	/**
	 * Back never finishes the activity directly: it opens the quit dialog, and does nothing once
	 * onDestroy has cleared it.
	 */
	@Override
	public void onBackPressed() {

		if (mQuitDialog != null) {
			mQuitDialog.showQuitDialog();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		mQuitDialog = null;
		UploadStatisticsHelper.uninitalize();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		this.parseIntent(intent);
	}
	
	@Override
	protected void onNetworkChanged() {
		super.onNetworkChanged();
		if(this.getmCurrentBaseFragment() != null){
			this.getmCurrentBaseFragment().onNetworkChanged();
		}
		uploadDeletedShoppingListData();
		uploadShoppingListData();
	}
	
	@Override
	protected void onMyShopChanged() {
		super.onMyShopChanged();
		if(this.getmCurrentBaseFragment() != null){
			this.getmCurrentBaseFragment().onMyShopChanged();
		}
	}

	@Override
	protected void onNewPushCome(Intent intent) {
		super.onNewPushCome(intent);
		if(this.getmCurrentBaseFragment() != null){
			this.getmCurrentBaseFragment().onNewPushCome(intent);
		}
		// Refreshing the menu adapter redraws its rows so the message count shown in them is
		// updated.
		this.updateMessageNum();
	}

	@Override
	protected void onReadPushMessage(Intent intent) {
		this.updateMessageNum();
	}

	/**
	 * Sends an explicit broadcast with ACTION_START to BootBroadcastReceiver inside this app.
	 */
	private void initApp() {

		Intent startIntent = new Intent(this, BootBroadcastReceiver.class);
		startIntent.setAction(BootBroadcastReceiver.ACTION_START);
		this.sendBroadcast(startIntent);
	}

	/**
	 * Dispatches on the extra StartActivityType, which defaults to -1 and then matches no case.
	 * Type 24 hands the serialized PushEntity to PushMessageData; type 25 reads an SMS link. In
	 * every case, when no fragment is current yet, the menu adapter is moved to position 0.
	 */
	public void parseIntent(Intent intent) {
		
		mIntent = intent;

		switch (mIntent.getIntExtra("StartActivityType", -1)) {
		case 24: {
			
			Intent oParseIntent = this.getIntent();
			Bundle oBundle = oParseIntent.getExtras();
			PushMessageEntity oPushMessageEntity = (PushMessageEntity) mIntent
					.getSerializableExtra("PushEntity");

			PushMessageData.handlePushMessage(this, oPushMessageEntity);
			break;
		}
		case 25: {
		    
		    String readSms = mIntent.getStringExtra("SMSUri");
		    Uri uri = Uri.parse(readSms);
		    
		    // Share link: its query parameters are stored in mIntent, so the accept button
		    // forwards them. For example, "shareURL.do?type=2&id=7" gives ShareType "2" and
		    // ShareId "7" and shows the sync message; without a type no dialog appears.
		    if (readSms.contains("shareURL.do")) {
    		    String type = uri.getQueryParameter("type");
                
                String id = uri.getQueryParameter("id");
                String macfrom = uri.getQueryParameter("mac_from");
                
                mIntent.putExtra("ShareId", id);
                mIntent.putExtra("ShareMacFrom", macfrom);
                mIntent.putExtra("ShareType", type);
                
                if (null != type) {
                    showSyncedShoppingDialog(type);
                }
            } else if (readSms.contains("getSmsMessageContent.do")) {

                PushMessageEntity oPushMessageEntity = new PushMessageEntity();
                oPushMessageEntity.message = uri.getQueryParameter("msg");
                oPushMessageEntity.messageType = uri.getQueryParameter("type");
                oPushMessageEntity.object = uri.getQueryParameter("object");
                try {
                	oPushMessageEntity.validDate = uri.getQueryParameter("validDate");
                } catch (Exception e) {
                	oPushMessageEntity.validDate = "";
                }
                try {
                    oPushMessageEntity.msg_id = uri.getQueryParameter("msg_id");
                } catch (Exception e) {
                    e.printStackTrace();
                    oPushMessageEntity.msg_id = "";
                }
                oPushMessageEntity.inTime = System.currentTimeMillis();
                // Local id is the receive time in milliseconds followed by object. For example,
                // inTime 1000 and object "abc" give "1000abc"; a missing object parameter yields
                // "1000null" through string concatenation.
                oPushMessageEntity.messageOfLocalId = String.valueOf(oPushMessageEntity.inTime)
                        + oPushMessageEntity.object;

                // A missing messageType is not written; only types 2 to 6 are
                // also written to the push file, and every message is still handled below.
                if ("2".equals(oPushMessageEntity.messageType) || "3".equals(oPushMessageEntity.messageType)
                            || "4".equals(oPushMessageEntity.messageType) || "5".equals(oPushMessageEntity.messageType)
                            || "6".equals(oPushMessageEntity.messageType)) {
                	if (!PushClientService.WritePushFile(oPushMessageEntity)) {
                	    Log.e(TAG, "WritePushFile return false, need check");
                    }
                }
                PushMessageData.handlePushMessage(this, oPushMessageEntity);
            }
		    break;
		}
		default:
			break;
		}
		
		if(this.getmCurrentBaseFragment() == null){
			adapter.updatePostion(0);
		}
	}
	
	private void updateMessageNum() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * One-shot: the preference flag is cleared on the first call whether or not a list is added. A
	 * default list is created only when no non-deleted local list exists; it goes to index 0 of
	 * the local list and is uploaded. Called after a successful download.
	 */
	public void addDefaultShoppingData() {
		
		MyDefaultSharePreferences.load(this);
		boolean mInventOnceActive = MyDefaultSharePreferences.getIsAddDefaultInvent();
		ArrayList<ShoppingListEntity> list = ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete();
		if (mInventOnceActive == true) {
			
			MyDefaultSharePreferences.setIsAddDefaultInvent(false);
			if (list.size() == 0) {

				String shoppingListName = getResources().getString(R.string.inventlist_default_invent);
				ShoppingListEntity oShoppingListEntity = ShoppingData.Instance().createShoppingData(shoppingListName);

				ShoppingData.Instance().getShoppingListsDataFromLocal().add(0, oShoppingListEntity);

				ShoppingData.Instance().startUploadTask(oShoppingListEntity, null);
			}
		}
	}

	/**
	 * Each local list marked LIST_STATUS_TO_DELETE is passed by id to deleteShoppingListInstance;
	 * for a logged-out user these lists stay pending.
	 */
	private void uploadDeletedShoppingListData() {

		if (UserData.isLogin()) {

			ArrayList<ShoppingListEntity> shoppingLists = ShoppingData.Instance().getShoppingListsDataFromLocal();
			for (int i = 0; i < shoppingLists.size(); i++) {

				ShoppingListEntity entity = shoppingLists.get(i);
				if (entity.status == ShoppingListEntity.LIST_STATUS_TO_DELETE) {
					ShoppingData.Instance().deleteShoppingListInstance(entity.id);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private boolean uploadShoppingListData() {

		boolean isUploadStart = false;

		if (UserData.isLogin()) {

			ArrayList<ShoppingListEntity> shoppingLists = (ArrayList<ShoppingListEntity>) ShoppingData.Instance()
					.getShoppingListsDataFromLocal().clone();

			// keep only the lists whose status is 22 or 21
			Iterator<ShoppingListEntity> iterator = shoppingLists.iterator();
			while (iterator.hasNext()) {
				ShoppingListEntity entity = iterator.next();

				if (entity.status != ShoppingListEntity.LIST_STATUS_READY_TO_UPLOAD
						&& entity.status != ShoppingListEntity.LIST_STATUS_UPLOADING) {
					iterator.remove();
				}
			}

			if (shoppingLists.size() > 0) {

				isUploadStart = true;

				// The qualifying lists are stored locally with status 21 and modify time before
				// they are serialized into the incremental sync XML.
				ShoppingData.Instance().updateShoppingListFromLocalWithStatusAndModifyTime(null, shoppingLists,
						21, null);

				String oSListXml = ShoppingData.Instance().getSynchronizListsDataXML(shoppingLists,
						"increment", "all");
				
				final SynchronizeShoppingListLogic oSSLL = new SynchronizeShoppingListLogic();
				oSSLL.setSyncShoppingListDataXml(oSListXml);
				oSSLL.setForceUpdate(true);

				CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {

					@Override
					protected void onPostExecute(CarrefourAsyncTaskData result) {
						// Runs whatever the upload result, so a failed upload still leads to the
						// one-shot download.
						if (MainActivity.this.mIsNeedDownloadShoppingList == true) {
							MainActivity.this.mIsNeedDownloadShoppingList = false;
							MainActivity.this.downloadShoppingListData();
						}
					}
				};

				CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
				oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask, oSSLL);
			}
		}
		return isUploadStart;
	}

	/**
	 * On response status "200" with a successful parse, the default list is added if due, and a
	 * "ShoppingListChanged" broadcast tells listeners to refresh.
	 */
	private void downloadShoppingListData() {
		
		if (UserData.isLogin()) {
			GetShoppingListArrayLogic oGSLAL = new GetShoppingListArrayLogic();
			oGSLAL.setForceUpdate(true);
			CarrefourAsyncTask oTask = new CarrefourAsyncTask() {

				@Override
				protected void onPostExecute(CarrefourAsyncTaskData result) {

					GetShoppingListArrayLogic getLogic = (GetShoppingListArrayLogic) result;

					if ("200".equals(getLogic.getResponseStatus())) {
						if (getLogic.isResponseParseOk()) {
							MainActivity.this.addDefaultShoppingData();
							
							Intent shoppingIntent = new Intent();
							
							shoppingIntent.setAction("ShoppingListChanged");
							MainActivity.this.sendBroadcast(shoppingIntent);
						}
					}
				}
			};
			CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
			oCarrefourAsyncTaskExecutor.execute(oTask, oGSLAL);
		}
	}

	/**
	 * The builder is kept and reused: create() here returns a dialog that is discarded, and each
	 * later Builder.show() creates a new one. Because the dialog cannot be cancelled, the user
	 * must press a button.
	 */
	public void initSyncedShoppingDialog() {

		if (mDelDialog == null) {
			mDelDialog = new AlertDialog.Builder(this);
		}

		mDelDialog
				.setTitle(null)
				.setPositiveButton(
						R.string.shared_shopping_by_friend_accept,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								
								MainActivity.this.mIsSyncDialogShow = false;
								dialog.dismiss();
								
								// Redirects the intent that carried the share link to
								// InventoryListActivity, so its Share* extras arrive there.
								MainActivity.this.mIntent.setClass(
										MainActivity.this,
										InventoryListActivity.class);
								MainActivity.this
										.startActivity(MainActivity.this.mIntent);
							}
						})
				.setNegativeButton(
						R.string.shared_shopping_by_friend_deny,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								
								MainActivity.this.mIsSyncDialogShow = false;
								dialog.dismiss();
							}
						}).setCancelable(false).create();
	}

	/**
	 * A type of "2" selects the sync message; any other type selects the shared message. Nothing
	 * happens while a dialog is already showing.
	 */
	private void showSyncedShoppingDialog(String type) {
		if (!mIsSyncDialogShow) {

			if (type.equals(String.valueOf(2))) {
				mDelDialog.setMessage(R.string.syn_shopping_by_friend);
			} else {
				mDelDialog.setMessage(R.string.shared_shopping_by_friend);
			}

			mDelDialog.show();

			mIsSyncDialogShow = true;
		}
	}
	
}
