/*
 * Splash screen shown at launch. It collects device and app data, clears cached files when the app
 * version changes, and logs in asynchronously. When login returns, a pending update may be
 * offered: a forced update blocks navigation with a quit-or-download dialog, while an optional one
 * only shows a toast. Otherwise a message posted to m_oHandler one second later calls
 * enterNextPage. That method chooses between the user-info screen and the main screen, or resolves
 * an SMS link first. The launching intent is reused as the intent for the next screen.
 */
package com.neusoft.carrefour.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.AppData;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.UserInfoEntity;
import com.neusoft.carrefour.logic.GetSinaUrlLogic;
import com.neusoft.carrefour.logic.LoginLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.networkstatus.NetworkStatus;
import com.neusoft.carrefour.networkstatus.WifiConnectivityInfo;
import com.neusoft.carrefour.preferences.MyDefaultSharePreferences;
import com.neusoft.carrefour.preferences.MyRememberInfoPreferences;
import com.neusoft.carrefour.preferences.MyUserInfoSettingPreferences;
import com.neusoft.carrefour.ui.dialog.CarrefourProgressDialog;
import com.neusoft.carrefour.upgrade.DownloadManagerHelper;
import com.neusoft.carrefour.upgrade.DownloadManagerUtils;
import com.neusoft.carrefour.util.ActivityUtil;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.carrefour.util.ScreenWakeUtils;
import com.neusoft.push.PushClientService;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
    Loading activity showing the application loading progress
 */
public class LoadingActivity extends Activity {

    /**
     * The launching intent, later retargeted to the next screen, so any extras it came with
     * (StartActivityType, SMSUri) are carried over to that screen.
     */
    private Intent mIntent = null;
    private final static boolean LOG = false;
    private static final String TAG = LoadingActivity.class.getSimpleName();
    private TextView mLoginText = null;

	// Dialog for downloading apk
    private CarrefourProgressDialog mProceeDialog = null;
     
     // Message id for entering the next page
	 private static final int MESSAGE_ENTER_NEXT_PAGE = 1;

	 
	/**
	 * onCreate function, called when first create the object
	 * 
	 * @param savedInstanceState
	 * 
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "create|this=" + this);
        CarrefourApplication.setNormalStarted();
        ActivityUtil.add(this);
        mIntent = getIntent();
        mProceeDialog = new CarrefourProgressDialog(this);
        initData();
        // These policies are installed after initData, so the disk and network calls made there
        // are not checked. The VM policy kills the process when a leaked SQLite object is
        // detected.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loading_layout);
        initLayout();
        MyRememberInfoPreferences.load();
        // Clears the remembered current shopping list on every launch.
        MyRememberInfoPreferences.setCurrentShoppingList("");
        MyRememberInfoPreferences.unload();
        login();

    }

    protected void onResume() {
		super.onResume();
		MobclickAgentUtil.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgentUtil.onPause(this);
		
	}
	
    /**
	 * 登录
	 * 
	 */
	private void login()
	{
		final LoginLogic oLoginLogic = new LoginLogic();
		oLoginLogic.setContext(this);
		
		CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask()
		{
			
			@Override
			protected void onPostExecute(CarrefourAsyncTaskData result)
			{
				boolean isForceUpdate = false;
				final LoginLogic oLL = (LoginLogic)result;
				// Success means status "200" with a parsed response, or status "301". Any other
				// outcome takes the local-settings fallback below.
				if( ("200".equals(oLL.getResponseStatus()) && oLL.isResponseParseOk()) || ("301").equals(oLL.getResponseStatus()) )
				{
					UserInfoEntity mUserInfo = UserData.getUserInfo();
					
					if(mUserInfo != null && mUserInfo.hasUpdate)
					{
						// An isforce of "1" shows the blocking dialog and suppresses navigation.
						// Any other value only shows a short toast, and the app continues to the
						// next page.
						if("1".equals(mUserInfo.isforce)){
							isForceUpdate = true;
							forceUpdateDialog();
						}else{
							Toast.makeText(LoadingActivity.this, getString(R.string.update_unforce_text), Toast.LENGTH_SHORT).show();
						}
					}
				}
				else
				{
				    //if login failed, read the local shopId/shopName.
				    MyUserInfoSettingPreferences.load(LoadingActivity.this, 0);
				    // The shop id and name saved on this device are copied into UserData, so the
				    // next-page check can still see whether a shop was set.
				    UserData.getUserInfo().my_shop_id = MyUserInfoSettingPreferences.getMyShopId();
				    UserData.getUserInfo().my_shop_name = MyUserInfoSettingPreferences.getMyShopName();
				}
				
				/** Send delayed message to enter next page */
				if(!isForceUpdate && m_oHandler!=null){
					Message oMessage = m_oHandler.obtainMessage(MESSAGE_ENTER_NEXT_PAGE);
					m_oHandler.sendMessageDelayed(oMessage,1000);
				}

				// Runs whatever the login outcome.
				DeviceInfo.setKeepTerminalLocation(WifiConnectivityInfo.instance().getTerminalLocation());
				
			}
		};
		
		CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
		oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask, oLoginLogic);
	}
	/**
	 * enter the next page
	 * 
	 */
    private void enterNextPage() {
		MyDefaultSharePreferences.load(LoadingActivity.this);
		boolean isNotNeedUserInfo = MyDefaultSharePreferences.getNoNeedUserInfo();
		// The flag is read before it is forced to true. So the user-info redirect caused by a
		// false flag happens on one launch only; after that, only an empty shop id triggers it.
		MyDefaultSharePreferences.setNoNeedUserInfo(true);

		if (mIntent == null) {
			mIntent = new Intent();
		}
		mIntent.setClass(LoadingActivity.this, MainActivity.class);
		
		/* if user logined, and not setting default Shop Info, then to UserInfoPage to set default Shop Info. */
		if (UserData.isLogin()
				&& (!isNotNeedUserInfo || "".equals(UserData.getUserInfo().my_shop_id))){
			mIntent.putExtra("StartActivityType", 23);
			mIntent.setClass(LoadingActivity.this, UserInfoActivity.class);
		/* if user don't give his phone number, then to UserInfoPage to input his phone number. */
		}else if(AppData.getIsAppChina() && UserData.isLogin() && (UserData.getUserInfo().phone == null || "".equals(UserData.getUserInfo().phone))){
			mIntent.putExtra("StartActivityType", 23);
			mIntent.setClass(LoadingActivity.this, UserInfoActivity.class);
		}else{
			mIntent.setClass(LoadingActivity.this, MainActivity.class);
		}
		
		// The value 25 can only come from the launching intent. If either branch above has put 23,
		// that value replaces it and SMS handling is skipped.
		if (mIntent.getIntExtra("StartActivityType", -1) == 25) {
			handleSMSLunch();
		} else {
			startActivity(mIntent);
			finish();
		}

    }

    /*
	 * If LoadingActivity start from SMS, parse the return result and redirect
	 * to the corresponding page.
	 */
	private void handleSMSLunch() {
		String url = mIntent.getStringExtra("SMSUri");
		// Short links are resolved asynchronously (url type 1) before the next screen starts. If
		// no long URL comes back, an error toast is shown and the activity finishes without
		// starting anything.
		if (url.contains("t.cn")) {
			GetSinaUrlLogic oSSLL = new GetSinaUrlLogic();
			oSSLL.setShortUrl(url); // short url
			oSSLL.setUrlType(1);
			CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
				@Override
				protected void onPostExecute(
						CarrefourAsyncTaskData result) {

					GetSinaUrlLogic retData = (GetSinaUrlLogic) result;
					String sLongUrl = retData.getLongUrl();

					if (sLongUrl != null) {
						mIntent.putExtra("SMSUri", sLongUrl);
						startActivity(mIntent);
						finish();
					} else {
						Toast.makeText(LoadingActivity.this,getString(R.string.request_error), Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			};

			CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
			oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask, oSSLL);
		} else {
			// Any other URL is passed on unchanged.
			mIntent.putExtra("SMSUri", url);
			startActivity(mIntent);
			finish();
		}
	}

    /**
	 * initialize the loading layout
	 * 
	 */
    private void initLayout(){
    	ImageView loadingImg = (ImageView)findViewById(R.id.loading);
    	final DisplayMetrics oDisplayMetrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(oDisplayMetrics);
    	// Only on displays wider than 480 pixels is the image switched to wrap its content;
    	// narrower displays keep the sizes from the layout.
    	if(oDisplayMetrics.widthPixels > 480){
    		ViewGroup.LayoutParams myParam = loadingImg.getLayoutParams();        		
        	myParam.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        	myParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        	loadingImg.setLayoutParams(myParam);
    	}
    	
    	mLoginText = (TextView)findViewById(R.id.login_lodding);
    	mLoginText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.e(TAG, "finalize|this=" + this);
    }
    
	/**
	 *  Function destory to destory the activity 
	 *  
	 */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	ActivityUtil.remove(this);
    	// With the handler cleared, a login result that arrives later no longer posts the
    	// navigation message.
    	m_oHandler = null;
    	mProceeDialog.cancelProgressDialog();
    	DownloadManagerHelper.setDownloadListener(null);
      	mIntent = null;
      	mLoginText = null;
      	mProceeDialog = null;
    }
    
    private void initData()
    {
    	// The helpers are initialised with the application context first, because the calls below
    	// read from them.
    	WifiConnectivityInfo.instance().setContext(getApplicationContext());

    	//Initialize DownloadManagerUtils helper at the beginning
    	DownloadManagerHelper.initalize(getApplicationContext());
    	DeviceInfo.initalize(getApplicationContext());
    	ScreenWakeUtils.initalize(getApplicationContext());
    	
    	final boolean bNetAvaiable = NetworkStatus.isNetworkAvailable(this);
    	DeviceInfo.setNetworkAaviable(bNetAvaiable);

    	TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    	final String sIMEI = telephonyManager.getDeviceId();
    	DeviceInfo.setIMEI(sIMEI);

    	final String sMac = WifiConnectivityInfo.instance().getMac(this);
    	DeviceInfo.setMacAddress(sMac);

        try {
            PackageManager packageManager = this.getPackageManager();
            PackageInfo packInfo =
            		packageManager.getPackageInfo(this.getPackageName(), 0);

            AppData.setClientVersion(packInfo.versionName);

        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        
        try {
			ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			// An empty or absent channel entry falls back to "360"; a package lookup failure sets
			// "AliCloud".
			String metaData = appInfo.metaData.getString("UMENG_CHANNEL");
			if(metaData == null || metaData.equals("")){
				AppData.setAppChannel("360");
			}else{
				AppData.setAppChannel(appInfo.metaData.getString("UMENG_CHANNEL"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			AppData.setAppChannel("AliCloud");
		}
        
		// if the new version is different from before,then delete all the
		// cache files
        MyDefaultSharePreferences.load(this);
		String verFile = MyDefaultSharePreferences.getClientVersion();
		// A missing stored version (a first run) counts as a change, so the cache is also cleared
		// then. The new version is stored so the next launch matches.
		if ((verFile == null || verFile.equals("")
				|| !AppData.getClientVersion().equals(verFile))) {
			AddressUtil.deleteCacheFiles();
			MyDefaultSharePreferences.setClientVersion(AppData.getClientVersion());
		}
    }
    
    private Handler m_oHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				// Posted only from the login callback; it leads to startActivity and finish for
				// this activity.
				case MESSAGE_ENTER_NEXT_PAGE:
				{
					enterNextPage();
					break;
				}
				default:
				{
					super.handleMessage(msg);
					break;
				}
			}
		}
	};
	
	
	/**
	 * Function forceUpdateDialog to show the dialog of forced update. 
	 * 
	 */
	public void forceUpdateDialog()
    {
    	// Cancel quits the application, OK downloads and installs the new apk
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(
    			getString(R.string.update_force_text));
    	builder.setTitle(getString(R.string.quit_dialog_title) );
    	builder.setPositiveButton( R.string.btn_cancel, new DialogInterface.OnClickListener()
        {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
		        // Saves the shopping lists, stops the push service, reports the kill and destroys
		        // every tracked activity, then kills this process. System.exit and the signals act
		        // only if the earlier calls return.
		        ShoppingData.Instance().saveShoppingListsDataToFile();
		    	PushClientService.StopService();
		    	MobclickAgentUtil.onKillProcess(LoadingActivity.this);
		        ActivityUtil.destroyAll();
		        //Destory the process at last
		        android.os.Process.killProcess(android.os.Process.myPid());
		        System.exit(10);
		        //Send kill and quit signals to the own process, if kill process failed
		        android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
		        android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_QUIT);
		        
			}
		});
    	
    	builder.setNegativeButton( R.string.button_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// The listener is registered before the download starts so that no status change
				// is missed. It unregisters itself at once, so it handles only one change.
				DownloadManagerHelper.setDownloadListener(new DownloadManagerHelper.IDownloadListener()
				{
					public void OnDownloadManagerStatusChanged(DownloadManagerUtils.QueryResult oQR, int iStatus, String sUrl, String sFile)
					{
						DownloadManagerHelper.setDownloadListener(null);
						mProceeDialog.closeProgressDialog();
						// Only status 0 with a non-empty file path launches the package installer.
						// Any other status just closes the progress dialog.
						if(iStatus == 0 &&
							sFile!=null && sFile.length()>0)
						{
							try
							{
								Intent install = new Intent(Intent.ACTION_VIEW);  
					  		  	install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					    	  	install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					    	  	install.setDataAndType(Uri.parse("file://" + sFile), 
					  			"application/vnd.android.package-archive");  
					    	  	startActivity(install);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							
						}
					}
				});

				
				// The yyyyMMddHHmmss stamp gives each downloaded file a name that is unique to the
				// second.
				final SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				final Date oDate = new Date(System.currentTimeMillis());
				final String fileRear = oSimpleDateFormat.format(oDate);
				final String sUrl =UserData.getUserInfo().url;
				final String sFile = "carrefour_"+fileRear+".apk";
				
				boolean bRet = DownloadManagerHelper.startDownload(sUrl, sFile, "carrefour.apk", "carrefour.apk");
				// When the download does not start, only a toast is shown. No progress dialog
				// appears, and because no navigation message was posted, the screen stays where it
				// is.
				if(bRet)
				{
					mProceeDialog.showProgressDialog(getString(R.string.loadding));
				}else{
					Toast.makeText(LoadingActivity.this,"no_sdcard!!!", Toast.LENGTH_SHORT).show();
				}
			}
		} );
    	builder.create().show();
    }
}
