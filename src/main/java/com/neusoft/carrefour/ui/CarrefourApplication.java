/*
 * Application-wide startup: when the process is created it loads saved user preferences, starts a
 * one-shot location lookup and initializes the map engine. Only in the main app process does it
 * then register a connectivity receiver and request server configuration. Location fixes are
 * copied into static latitude and longitude strings and into UserData, and the first fix that
 * carries a city ends the lookup. Connectivity broadcasts are debounced through m_oHandler. Each
 * settled change after the first refreshes the network flag and runs login(), which retries failed
 * logins and broadcasts the outcome.
 */
package com.neusoft.carrefour.ui;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.logic.GetConfigLogic;
import com.neusoft.carrefour.logic.LoginLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.networkstatus.NetworkStatus;
import com.neusoft.carrefour.preferences.MyRememberInfoPreferences;
import com.neusoft.carrefour.preferences.MyUserInfoSettingPreferences;
import com.neusoft.carrefour.util.ProcessUtils;

public class CarrefourApplication extends Application {
	private static final String TAG = CarrefourApplication.class.getSimpleName();
	private static final boolean LOG = false;

	public static final String strKey = "YOUR_BAIDU_MAP_KEY";
	/**
	 * Latitude and longitude as strings; they stay "0" until the location listener receives a fix.
	 */
	private static String mLat = "0";
	private static String mLng = "0";

	/**
	 * Makes the handler skip the first debounced connectivity message, so the broadcast delivered
	 * on registration of this sticky action does not trigger a login; it is cleared once and never
	 * set again.
	 */
	private static boolean mIsFirstReceive = true;

	// 百度MapAPI的管理类
	public static BMapManager mBMapManager = null;

	/**
	 * Static flag that only setNormalStarted() raises and isNormalStarted() reads; nothing here
	 * clears it.
	 */
	private static boolean m_bIsNormalStarted = false;

	// 定位相关
	private LocationClient mLocationClient = null;

	private Context mApplicationContext = null;

	// 监听网络变化
	private BroadcastReceiver mNetworkReceiver = null;

	/**
	 * Listener passed to the map manager's init; both callbacks ignore their error codes.
	 */
	public static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
		}

		@Override
		public void onGetPermissionState(int iError) {
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mApplicationContext = this.getApplicationContext();

		MyUserInfoSettingPreferences.load(mApplicationContext, 0);
		MyRememberInfoPreferences.initalize(mApplicationContext, 0);
		// 百度地图中初始化定位引擎
		this.initLocation();
		initEngineManager(this);
		// 只在主进程中注册网络监听&自动登陆
		String sProcess = ProcessUtils.getCurProcessName(this);
		// Other processes of the app skip the network receiver and the configuration request, so
		// these run only in the main process.
		if ("com.neusoft.carrefour".equals(sProcess)) {
			registerNetworkListener(this.getApplicationContext());
			// 请求配置前载入保存的服务器地址和网络状态，如同 WelcomeActivity 与 LoadingActivity
			WelcomeActivity.handleServerConfig(mApplicationContext);
			DeviceInfo.setNetworkAaviable(NetworkStatus.isNetworkAvailable(mApplicationContext));
			this.getConfigFromServer(this.getApplicationContext());
		}
	}

	public void initEngineManager(Context context) {
		// The manager is created once and kept in a static field, but init() runs on every call; a
		// false return only shows a long "error" toast.
		if (CarrefourApplication.mBMapManager == null) {
			CarrefourApplication.mBMapManager = new BMapManager(context);
		}

		if (!CarrefourApplication.mBMapManager.init(strKey, new MyGeneralListener())) {
			Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (mNetworkReceiver != null) {
			this.getApplicationContext().unregisterReceiver(mNetworkReceiver);
			mNetworkReceiver = null;
		}
	}

	private void initLocation() {
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new MyLocationListenner());
		LocationClientOption opt = mLocationClient.getLocOption();
		opt.setPoiExtraInfo(true);
		opt.setAddrType("all");
		// 超时时间设置10s
		opt.setTimeOut(10000);
		mLocationClient.setLocOption(opt);
		// Updates start here; the listener stops the client once a fix includes a city.
		mLocationClient.start();
	}

	/**
	 * 监听百度地图定位变化的监听函数
	 */
	private class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				return;
			}
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			CarrefourApplication.mLat = String.valueOf(lat);
			CarrefourApplication.mLng = String.valueOf(lng);

			UserData.setLatitude(CarrefourApplication.mLat);
			UserData.setLongitude(CarrefourApplication.mLng);

			// 取得城市后停止定位
			if (location.getCity() != null){
				// A fix without a city leaves the client running, so coordinates keep updating
				// until one does include a city.
				MyUserInfoSettingPreferences.setUserInfoCurrCity(location.getCity());
				mLocationClient.stop();
				mLocationClient.unRegisterLocationListener(this);
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			return;
		}
	}

	private void registerNetworkListener(Context context) {
		if (mNetworkReceiver == null) {
			mNetworkReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					Handler oHandler = m_oHandler;
					if (null != oHandler) {
						// Debounce: any pending message 0x64 is dropped and a new one is posted
						// 2000 ms later, so a burst of broadcasts within 2 s yields a single
						// handler call.
						oHandler.removeMessages(0x64);
						Message oMessage = oHandler.obtainMessage(0x64);
						if (null != oMessage) {
							oMessage.obj = intent;
							oHandler.sendMessageDelayed(oMessage, 2000);
						}
					}
				}
			};
			IntentFilter netFilter = new IntentFilter();
			netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(mNetworkReceiver, netFilter);
		}
	}

	private Handler m_oHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every message kind goes through the default branch.
			switch (msg.what) {
			default:
				if (mIsFirstReceive) {
					mIsFirstReceive = false;
				} else {
					// Availability is re-read when the message fires rather than taken from the
					// intent stored in msg.obj.
					boolean m_bIsNetworkAvailable = NetworkStatus.isNetworkAvailable(mApplicationContext);
					DeviceInfo.setNetworkAaviable(m_bIsNetworkAvailable);
					login();
				}
				break;
			}
		}
	};

	/**
	 * Counts consecutive failed login retries; it is reset to 0 on success or after the third
	 * retry fails.
	 */
	private int loginCount = 0;

	private void login() {
		LoginLogic oLoginLogic = new LoginLogic();
		oLoginLogic.setContext(mApplicationContext);

		CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {

			@Override
			protected void onPostExecute(CarrefourAsyncTaskData result) {
				// A result of 1 counts as success. Starting from 0, failures raise the count to 1,
				// 2 and 3, and each one starts another login() and broadcasts. The fourth failure
				// finds 3, resets the count to 0 and ends without a broadcast. A success at any
				// point resets the count and broadcasts.
				if (3 == loginCount && result.getResult() != 1) {
					loginCount = 0;
				} else {
					if (loginCount < 3 && result.getResult() != 1) {
						loginCount++;
						login();
					}
					if(result.getResult() == 1){
						loginCount = 0;
					}
					Intent msgIntent = new Intent();
					// Sent after each success and each retried failure; the final failure sends
					// nothing.
					msgIntent.setAction("NetWorkChangedActionMsg");
					mApplicationContext.sendBroadcast(msgIntent);
				}
			}
		};

		CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
		oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask, oLoginLogic);
	}

	private void getConfigFromServer(Context context) {
		GetConfigLogic oGetConfigLogic = new GetConfigLogic();
		oGetConfigLogic.setContext(context);

		CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {

			@Override
			protected void onPostExecute(CarrefourAsyncTaskData oCarrefourAsyncTaskData) {
				GetConfigLogic oGCL = (GetConfigLogic) oCarrefourAsyncTaskData;

				if ("200".equals(oGCL.getResponseStatus())) {
					if (oGCL.isResponseParseOk()) {

					}
				}
			}

		};

		CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
		oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask, oGetConfigLogic);
	}

	public static boolean isNormalStarted() {
		return m_bIsNormalStarted;
	}

	public static void setNormalStarted() {
		m_bIsNormalStarted = true;
	}
}
