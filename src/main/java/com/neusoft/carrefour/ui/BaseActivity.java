/*
 * Serves as the base class for the app's screens and keeps shared state across all of them. A
 * static field records the activity most recently resumed, and a static counter tracks started
 * screens so shopping lists are saved to file once none is visible. Each instance registers its
 * own broadcast receiver for four app actions and routes them to overridable hooks. On a network
 * change, only the front activity compares the stored terminal location with the current one to
 * show a leave toast or an enter-shop popup. onNetworkChanged then checks the user's profile and
 * may offer a shop switch. The receiver, dialog and popup belong to the instance and are released
 * in onDestroy.
 */
package com.neusoft.carrefour.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.AppData;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.UserInfoEntity;
import com.neusoft.carrefour.logic.CarrefourImageDownloadLogic;
import com.neusoft.carrefour.logic.ModifyUserInfoLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.networkstatus.WifiConnectivityInfo;
import com.neusoft.carrefour.preferences.MyDefaultSharePreferences;
import com.neusoft.carrefour.ui.dialog.EnterShopPromptPopupWindow;
import com.neusoft.carrefour.util.ActivityUtil;

/**
 * 所有画面Activity的基类，处理网络状态改变等共通事件
 */
public class BaseActivity extends FragmentActivity {
	private static final String TAG = "BaseActivity";
	private static final boolean LOG = false;
	/**
	 * Created and registered by registerNetworkListener, unregistered in onDestroy. A subclass
	 * that overrides registerNetworkListener without calling super leaves this null, so no
	 * broadcasts reach that screen.
	 */
	private BroadcastReceiver mReceiver = null;
	private AlertDialog m_oChangeShopDialog = null;
	/**
	 * Set in onResume and never cleared. Comparing BaseActivity.this against it limits prompts and
	 * dialogs to the screen last resumed.
	 */
	private static BaseActivity mCurrentActivity = null;
	/**
	 * Incremented in onStart and decremented in onStop across all instances. For example, A starts
	 * (1), B starts (2), A stops (1), B stops (0): the save runs at 0.
	 */
	private static int mActivityCount = 0;
	private EnterShopPromptPopupWindow m_oEnterShopPromptPopupWindow = null;

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Log.e(TAG, "finalize|this=" + this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "create|this=" + this);
		// Registration with ActivityUtil and with the receiver happens before the normal-start
		// check, so even a screen that immediately redirects to WelcomeActivity does both.
		// onDestroy undoes both.
		ActivityUtil.add(this);
		registerNetworkListener();

		if (!CarrefourApplication.isNormalStarted()) {
			startActivity(new Intent(this, WelcomeActivity.class));
			finish();
			return;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCurrentActivity = this;
		CarrefourImageDownloadLogic.clear();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mActivityCount++;
	}

	@Override
	protected void onStop() {
		super.onStop();
		mActivityCount--;

		// 所有画面都不可见时保存清单数据
		if (mActivityCount == 0) {
			ShoppingData.Instance().saveShoppingListsDataToFile();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityUtil.remove(this);

		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (m_oChangeShopDialog != null && m_oChangeShopDialog.isShowing()) {
			m_oChangeShopDialog.dismiss();
		}
		m_oChangeShopDialog = null;
		closeEnterShopPromptPopupWindow();
	}

	/**
	 * 登记网络状态改变事件接收器
	 */
	public void registerNetworkListener() {
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("NetWorkChangedActionMsg")) {
					// Every registered activity, in front or not, closes its own popup and
					// shop-change dialog on each network change.
					closeEnterShopPromptPopupWindow();
					if (m_oChangeShopDialog != null
							&& m_oChangeShopDialog.isShowing()) {
						m_oChangeShopDialog.dismiss();
					}
					m_oChangeShopDialog = null;

					if (BaseActivity.this == mCurrentActivity) {
						boolean bLogin = UserData.isLogin();
						boolean bAvailable = DeviceInfo
								.isNetworkAaviable();
						MyDefaultSharePreferences
								.load(BaseActivity.this);
						boolean bEnterShopPromptEnable = MyDefaultSharePreferences
								.getEnterShopPrompt();

						if (bEnterShopPromptEnable) {
							int iKeepTerminalLocation = DeviceInfo
									.getKeepTerminalLocation();
							int iCurrTerminalLocation = WifiConnectivityInfo
									.instance().getTerminalLocation();
							// The current location is stored before the comparison, so the next
							// broadcast compares against it and a prompt fires only when the value
							// changes. For example, stored 1 and current 0 gives the leave-shop
							// toast. Stored 0 and current 1 shows the popup, but only when logged
							// in. Equal values show nothing.
							DeviceInfo
									.setKeepTerminalLocation(iCurrTerminalLocation);

							if (iKeepTerminalLocation != iCurrTerminalLocation) {
								if (iCurrTerminalLocation == 0) {
									Toast.makeText(
											BaseActivity.this,
											getString(R.string.leave_shop_prompt),
											Toast.LENGTH_LONG).show();
								} else if (bLogin) {
									showEnterShopPromptPopupWindow(true);
								}
							}
						}
					}

					// Called for every activity that receives the broadcast. The base version
					// checks for the front activity itself.
					onNetworkChanged();

				} else if (action.equals("MyShopChangedOutside")) {
					onMyShopChanged();
				} else if (action.equals("NewPushMessageCome")) {
					onNewPushCome(intent);
				} else if (action.equals("ReadMessage")) {
					onReadPushMessage(intent);
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("MyShopChangedOutside");
		filter.addAction("NetWorkChangedActionMsg");
		filter.addAction("NewPushMessageCome");
		filter.addAction("ReadMessage");

		registerReceiver(mReceiver, filter);
	}

	/**
	 * 当有新的msg推送过来时
	 * 
	 * @param intent
	 */
	protected void onNewPushCome(Intent intent) {

	}

	/**
	 * 当有msg被阅读时
	 * 
	 * @param intent
	 */
	protected void onReadPushMessage(Intent intent) {

	}

	protected void onMyShopChanged() {

	}

	protected void onNetworkChanged() {
		if (this == mCurrentActivity) {
			hanleShopChangeLogic();
		}
	}

	/**
	 * A logged-in user with an empty my_shop_id is sent to UserInfoActivity. When
	 * AppData.getIsAppChina() is true, an empty phone also sends the user there and stops.
	 * Otherwise, at terminal location 1 with a non-empty shop id that differs from my_shop_id, the
	 * switch dialog is offered.
	 */
	protected void hanleShopChangeLogic() {
		if (UserData.isLogin()) {
			if (UserData.getUserInfo().my_shop_id == null
					|| UserData.getUserInfo().my_shop_id.equals("")) {
				Intent oIntent = new Intent();
				oIntent.setClass(this, UserInfoActivity.class);
				startActivity(oIntent);
			} else {
				if (AppData.getIsAppChina()) {
					if (UserData.getUserInfo().phone == null
							|| UserData.getUserInfo().phone.equals("")) {
						Intent oIntent = new Intent();
						oIntent.setClass(this, UserInfoActivity.class);
						startActivity(oIntent);
						return;
					}
				}

				if (WifiConnectivityInfo.instance().getTerminalLocation() == 1) {
					if (UserData.getShopId() != null
							&& !UserData.getShopId().equals("")) {
						// my_shop_id cannot be null here, because the outer branch already handled
						// null and empty values.
						if (!UserData.getUserInfo().my_shop_id
								.equals(UserData.getShopId())) {
							changeShopDialog();
						}
					}
				}
			}
		}
	}

	/**
	 * 切换登录店铺
	 */
	public void changeShopDialog() {
		String sMessage = "";

		Log.d("CarrefourServer",
				"getUserInfo().shop_name = " + UserData.getUserInfo().shop_name);
		// Without a shop name, a fixed message is used. Otherwise the name is substituted into the
		// format string with String.format.
		if (UserData.getUserInfo().shop_name == null
				|| UserData.getUserInfo().shop_name.equals("")) {
			sMessage = getString(R.string.change_store_dialog_two);
		} else {
			sMessage = getString(R.string.change_store_dialog);
			sMessage = String.format(sMessage, UserData.getUserInfo().shop_name);
		}

		// 构造AlertDialog的Builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// 设置参数
		builder.setMessage(sMessage)
				.setTitle(getString(R.string.notification_title));

		// The positive button carries the cancel label and only closes the dialog. The switch
		// itself runs under the negative button, which carries the ok label.
		builder.setPositiveButton(R.string.btn_cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						m_oChangeShopDialog = null;
					}
				});

		builder.setNegativeButton(R.string.button_ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						m_oChangeShopDialog = null;
						// 执行切换my_shop_id
						UserInfoEntity info = UserData.getUserInfo().clone();
						ModifyUserInfoLogic oModifyUserInfoLogic = new ModifyUserInfoLogic();
						oModifyUserInfoLogic.setContext(BaseActivity.this);
						info.my_shop_id = info.shop_id;
						info.my_shop_name = info.shop_name;
						info.my_city = info.city;
						oModifyUserInfoLogic.setUserInfoEntity(info);

						CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
							@Override
							protected void onPostExecute(
									CarrefourAsyncTaskData result) {
								ModifyUserInfoLogic getLogic = (ModifyUserInfoLogic) result;
								// The response is parsed only when the status string is "200". Any
								// other status leaves the callback doing nothing.
								if ("200".equals(getLogic.getResponseStatus())) {
									getLogic.isResponseParseOk();
								}

							}
						};
						CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
						oCarrefourAsyncTaskExecutor.execute(
								oCarrefourAsyncTask, oModifyUserInfoLogic);
					}
				});

		// 生成AlertDialog
		m_oChangeShopDialog = builder.create();
		// 显示AlertDialog
		m_oChangeShopDialog.show();
	}

	/**
	 * 显示ProgressDialog
	 * 
	 * @param oCancelListener
	 */
	public void showProgressDialog(DialogInterface.OnCancelListener oCancelListener) {
	}

	/**
	 * 显示进入店铺提示窗口
	 * 
	 * @param isNetChange
	 *            是否网络状态改变
	 */
	public void showEnterShopPromptPopupWindow(boolean isNetChange) {
		// With isNetChange true the popup always shows. With false it shows only if DeviceInfo
		// reports it has not been shown yet. Either way the shown flag is then set to true.
		if (isNetChange || (!isNetChange && !DeviceInfo.isEnterWindowShown())) {

			DeviceInfo.setEnterWindowShown(true);
			View v = findViewById(android.R.id.content);
			// Built on first use and cached. Its width and height come from dimension resources
			// read through mCurrentActivity rather than this instance.
			if (m_oEnterShopPromptPopupWindow == null) {
				m_oEnterShopPromptPopupWindow = new EnterShopPromptPopupWindow(
						this);
				m_oEnterShopPromptPopupWindow
						.setWidth((int) mCurrentActivity
								.getResources()
								.getDimension(
										R.dimen.entor_shop_prompt_layout_width));
				m_oEnterShopPromptPopupWindow
						.setHeight((int) mCurrentActivity
								.getResources()
								.getDimension(
										R.dimen.entor_shop_prompt_layout_height));
			}

			// If showing the popup throws, the trace is printed and the cached popup is kept.
			try {
				m_oEnterShopPromptPopupWindow.showAtLocation(v, Gravity.CENTER,
						0, 0);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 关闭进入店铺提示窗口
	 */
	public void closeEnterShopPromptPopupWindow() {
		if (m_oEnterShopPromptPopupWindow != null
				&& m_oEnterShopPromptPopupWindow.isShowing()) {
			m_oEnterShopPromptPopupWindow.closeWindow();
		}
		// The reference is always dropped, so the next show builds a fresh popup.
		m_oEnterShopPromptPopupWindow = null;
	}

	/**
	 * 单品编辑参数
	 */
	public class Parameter {
		/** Map ID */
		public String mapId;
		/** 画面开始时的画面 */
		public int startPage;
		/** 商品名称 */
		public String productName;
		/** 商品单位 */
		public String productUnit;
		/** 商品数量 */
		public String productNum;
		/** 商品价格 */
		public String productPrice;
		/** 商品说明 */
		public String productRemark;
		/** 区域ID */
		public String areaId;
		/** 种类ID */
		public String categoryId;
		/** 定位状态 */
		public int locateSts;

		/**
		 * Both view sizes stay 0 until a caller sets them.
		 */
		public int viewWidth = 0;
		public int viewHeight = 0;

		public String shoppingListID;
		public String shoppingListType;
		// 清单地图商品GPS定位是否打开
		public boolean shoppingListGPSMode;
		// 简易编辑模式是否处于打开状态
		public boolean simpleMode = false;
		// 清单地图商品GPS定位商品不在展示地图标志
		public boolean outsideMode;
		// 清单地图内置商品GPS定位商品在展示地图标志
		public boolean reachMode;
		// 清单地图内置单个商品定位是否打开
		public boolean shoppingListInsideMapMode = false;
		// 地图详细商品名称
		public String productNameForGPS;
	}
}
