/*
 * Hosts a map view screen whose setup comes from Intent extras read in onCreate, which then
 * initialises the map, builds a bottom menu and may overlay a one-time guide. The map view calls
 * back through the listener interface to show or hide a shared progress dialog. The bottom menu is
 * built once, attached in onResume and detached in onPause. Map pause and resume are forwarded
 * only once the map reports itself initialised and visible. Push arrivals refresh the notification
 * bar and can swap the guide overlay, and onDestroy releases the map, push view and dialog and
 * clears every field.
 */
package com.neusoft.carrefour.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.ui.view.GPSInsideMapView;
import com.neusoft.carrefour.ui.view.MenuView;
import com.neusoft.carrefour.ui.view.PushNotificationView;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.carrefour.util.ScreenUtils;

public class GPSInsideActivity extends BaseActivity implements GPSInsideMapView.IGPSInsideMapViewListener
{
	private static final String TAG = "GPSInsideActivity";
	private static final boolean LOG = false;
	
	// 变量
	// 复杂模式时，是否显示标题栏返回按钮
	private boolean m_bTitleReturnButton = false;
	// 复杂模式时，是否显示底部功能菜单栏
	private boolean m_bBottomMenu = true;
	/**
	 * Stays null unless the first-run guide was added in complex mode; onNewPushCome and onDestroy
	 * test it for null before use.
	 */
	private View m_oNewGuideView = null;
    
    /**
     * 控件定义
     */
    // 推送通知栏
    private PushNotificationView mPushNotificationView;
    
    /**
     * @brief 简单模式标志位（true为启用，false默认）
     */
    private boolean m_bSimpleMode = false;

	/**
	 * @brief 地图对象
	 */
	private GPSInsideMapView m_oInsideView = null;

	/**
	 * @brief 等待框
	 */
	private ProgressDialog m_oProgressDialog = null;
	
    private FrameLayout m_oFrameLayout;
    private MenuView m_oMenuView;
    private View m_oBottomMenuView;
    
    private boolean m_bReachMode = false;

    /**
     * 复杂模式参数
     */
    private String m_sShoppingListId = null;
    private String m_sShoppingListType = null;
    private String m_sMapId = null;
    private String m_sAreaId = null;
    private String m_sCategoryId = null;
    private String m_sAreaName = null;
    private String m_sPrice = null;
    private String m_sUnit = null;
    private String m_sRemark = null;
    private String m_sProductName = "";
	
    /**
     * Falls back to the shop id from UserData when the Intent carries none or an empty one.
     */
    private String m_sShopId = "";

    private int mStartType = -1;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gps_layout);
		
		Intent oIntent = getIntent();
		if(oIntent.hasExtra("SimpleMode"))
		{
			m_bSimpleMode = oIntent.getBooleanExtra("SimpleMode",false);
		}
    	m_sShoppingListId = oIntent.getStringExtra("ShoppingListID");
    	
    	oIntent.getStringExtra("pushType");
    	oIntent.getBooleanExtra("base", false);
    	m_bReachMode = oIntent.getBooleanExtra("reachmode", false);
    	m_sShoppingListType = oIntent.getStringExtra("shoppingListType");
    	m_sMapId = oIntent.getStringExtra("mapid");
    	m_sAreaId = oIntent.getStringExtra("areaid");
    	m_sCategoryId = oIntent.getStringExtra("categoryid");
    	m_sAreaName = oIntent.getStringExtra("name");
    	
    	m_sProductName = oIntent.getStringExtra("productName");
    	m_sPrice = oIntent.getStringExtra("price");
    	m_sUnit = oIntent.getStringExtra("unit");
    	m_sRemark = oIntent.getStringExtra("remark");
    	
		m_sShopId = oIntent.getStringExtra("shopId");
    	String sShopId = m_sShopId;
    	// A missing or empty extra both take the fallback: for "shopId" = "" the length is 0, 1 >
    	// 0 holds, and UserData.getShopId() is used instead.
    	if (sShopId == null || 1 > sShopId.length()) {
			m_sShopId = UserData.getShopId();
    	}
    	
		if(oIntent.hasExtra("ShowTitle.ReturnButton"))
		{
	    	m_bTitleReturnButton = oIntent.getBooleanExtra("ShowTitle.ReturnButton",false);
		}
		if(oIntent.hasExtra("ShowBottom.Menu"))
		{
			m_bBottomMenu=oIntent.getBooleanExtra("ShowBottom.Menu",false);
		}
		
		mStartType = oIntent.getIntExtra("StartActivityType", -1);

        
        mPushNotificationView = (PushNotificationView) findViewById(R.id.push_view);
        // The push view must be created here, before addNewGuideView, because the guide picks its
        // layout from isShowed().
        mPushNotificationView.create(); 

		initView(); 

		createBottomMenu();
		addNewGuideView();
	}

	private void initView() {
		m_oInsideView = (GPSInsideMapView)findViewById(R.id.gps_inside_map_view);
		m_oInsideView.setVisibility(View.VISIBLE);
		// 地图初始化
		Parameter oData = new Parameter();
		// The map is sized to the full screen as reported by ScreenUtils.
		oData.viewWidth = ScreenUtils.getWidth();
		oData.viewHeight = ScreenUtils.getHeight();
		oData.simpleMode = m_bSimpleMode;
		// Outside mode is tied to simple mode, so both are on or both off.
		oData.outsideMode = m_bSimpleMode;
		oData.shoppingListGPSMode = false;
		// Map, area and category ids are passed only in reach mode, and null extras become empty
		// strings; outside reach mode the Parameter keeps its own defaults.
		if(m_bReachMode) {
			oData.reachMode = m_bReachMode;
			oData.mapId = m_sMapId == null ? "" : m_sMapId;
			oData.areaId = m_sAreaId == null ? "" : m_sAreaId;
			oData.categoryId = m_sCategoryId == null ? "" : m_sCategoryId;
		}
		
		// The activity is passed twice, as context and as the listener, so the map view's progress
		// callbacks arrive at OnGPSInsideMapViewShowProgressDialog and
		// OnGPSInsideMapViewHideProgressDialog.
		m_oInsideView.initView(this,this,oData,m_sShopId);

		// Reach mode forces the return button even when the Intent did not ask for it; pressing it
		// simply finishes the activity.
		if(m_bTitleReturnButton || m_bReachMode)
		{
			m_oInsideView.setReturnButtonVisibility(View.VISIBLE);
			m_oInsideView.setReturnButtonOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					finish();
				}
			});
		}
	}

	@Override
	public void showProgressDialog(DialogInterface.OnCancelListener l)
	{
		// When a dialog is already on screen only its cancel listener is swapped, so repeated
		// requests never stack a second dialog.
		if (m_oProgressDialog != null && m_oProgressDialog.isShowing())
		{
			m_oProgressDialog.setOnCancelListener(l);
		} 
		else
		{
			m_oProgressDialog = new ProgressDialog(this);
			
			int sdkVersion = DeviceInfo.getSDKVersionNumber();
			// The outside-touch setting is applied only when the reported SDK number is above 13.
			if(sdkVersion > 13)
			{
				m_oProgressDialog.setCanceledOnTouchOutside(false);//等待框以外区域不可点击
			}
			m_oProgressDialog.setMessage(this.getResources().getString(R.string.loadding));
            m_oProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 圆圈
            m_oProgressDialog.setCancelable(true); // 可取消
            m_oProgressDialog.setOnCancelListener(l);
            // A failure to show is printed and swallowed; the unshown dialog stays in the field
            // and is replaced on the next call, since isShowing() is false.
            try {
            	m_oProgressDialog.show();
            }catch(Exception e) {
            	e.printStackTrace();
            }
		}
	}

	public void closeProgressDialog()
	{
		// Only a dialog that is currently showing is dismissed and dropped; otherwise the call
		// does nothing.
		if (m_oProgressDialog != null && m_oProgressDialog.isShowing())
		{
			m_oProgressDialog.dismiss();
			m_oProgressDialog = null;
		} 
	}


	/**
	 * Builds the menu view but does not attach it; onResume adds it to the frame layout when the
	 * bottom menu is enabled.
	 */
	private void createBottomMenu()
	{
		m_oFrameLayout = (FrameLayout) findViewById(R.id.gps_inside_framelayout);
	    m_oMenuView = new MenuView(this);
	    m_oMenuView.setRightButtonOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0)
			{
				finish();
			}});
	    m_oMenuView.SetPressedRightButtonIcon();
	    m_oBottomMenuView = m_oMenuView.getMenuView();
	}
	
	/**
	 * Only drops references; it does not detach the menu view from the layout.
	 */
	private void distroyBottomMenu() {
		m_oFrameLayout = null;
		m_oMenuView = null;
		m_oBottomMenuView = null;
	}
	
	private void addBottomMenu() {
		// The null checks make adding and removing no-ops once the references are cleared.
		if (m_oFrameLayout != null && m_oBottomMenuView != null) {
			m_oFrameLayout.addView(m_oBottomMenuView);
		}
	}	
	
	private void removeBottomView() {
		if (m_oFrameLayout != null && m_oBottomMenuView != null) {
			m_oFrameLayout.removeView(m_oBottomMenuView);
		}
	}
	

    
    /*
     * 新消息到来
     */
    @Override
    protected void onNewPushCome(Intent data) {
    	if (mPushNotificationView != null){
    		mPushNotificationView.refrashPushView();
        }
        if(m_oNewGuideView != null){
        	freshNewGuideView();
        }
    }
	

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgentUtil.onPause(GPSInsideActivity.this);
		// The menu is detached on every pause so the matching addView in onResume never adds a
		// view that already has a parent, which Android rejects with an exception.
		if (m_bBottomMenu) {
			removeBottomView();
		}
		//--------------------------------------------------------------------
		//Pause 地图
		if(m_oInsideView!=null && m_oInsideView.isInited()&&m_oInsideView.getVisibility()==View.VISIBLE)
		{
			m_oInsideView.onPause();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgentUtil.onResume(GPSInsideActivity.this);
		if (mPushNotificationView != null) {
			mPushNotificationView.refrashPushView();
		}
		
		if (m_bBottomMenu) {
			addBottomMenu();
		}
		//--------------------------------------------------------------------
		//Resume 地图
		if(m_oInsideView != null && m_oInsideView.isInited()&&m_oInsideView.getVisibility()==View.VISIBLE)
		{
			m_oInsideView.onResume();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if(m_oInsideView!=null)
		{
			m_oInsideView.onDestroy();
		}
		
		if(m_oNewGuideView != null){
			m_oNewGuideView.setOnClickListener(null);
		}
		
        if(mPushNotificationView != null){
			mPushNotificationView.destroy();
		}
        
		mPushNotificationView = null;
		closeProgressDialog();
		distroyBottomMenu();
		// Restores the field defaults, bottom menu enabled and every string null.
		m_bBottomMenu = true;

        m_oMenuView = null;
		m_oBottomMenuView = null;
		m_oFrameLayout = null;
		m_oNewGuideView = null;
		
		m_bSimpleMode = false;
		m_oInsideView = null;
		m_oProgressDialog = null;
		
    	m_sShoppingListId = null;
		m_bReachMode = false;
    	m_sShoppingListType = null;
    	m_sMapId = null;
    	m_sAreaId = null;
    	m_sCategoryId = null;
    	m_sAreaName = null;
    	m_sPrice = null;
    	m_sUnit = null;
    	m_sRemark = null;
    	m_sProductName = null;
    	m_sShopId = null;
	}
	@Override
	public void onBackPressed()
	{
		// The map gets the back press first; the default behaviour runs only when doBackAction
		// returns false, and nothing happens if the map view is already null.
		if(m_oInsideView!=null&&!m_oInsideView.doBackAction())
		{
			super.onBackPressed();
		}
	}
	@Override
	public void OnGPSInsideMapViewShowProgressDialog(DialogInterface.OnCancelListener l) {
		showProgressDialog(l);
	}
	@Override
	public void OnGPSInsideMapViewHideProgressDialog() {
		closeProgressDialog();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("GPSInsideActivity", "onActivityResult Error|can't run here!!!!");
		
		 switch (requestCode) { 
	        case 1000: 
		            // Only request code 1000 with RESULT_OK (-1) is handled; an extra "finish" of
		            // true closes this screen.
		            if (-1 == resultCode) {
		            	boolean bFinish = data.getBooleanExtra("finish", false);
		            	if (bFinish) {
		            		finish();
		            	} else {
					    	// Otherwise the returned shopping list id is loaded into the map and
					    	// all bubble views are redrawn.
					    	m_sShoppingListId = data.getStringExtra("ShoppingListID");
			            	m_oInsideView.setShoppingList(m_sShoppingListId);
			            	m_oInsideView.displayBubbleViewsAll();
		            	}
		            }
		            break;
		    default:
			    break;
		}		
	}
	
    private boolean checkFirstRun() {
        // Uses its own preference file, so the flag is independent of other first-run checks.
        SharedPreferences preferences = getSharedPreferences("GPSInsideActivityFirstRun", 0);
        SharedPreferences.Editor oEditor = preferences.edit();
        // The flag defaults to true and is written false with a synchronous commit on that call,
        // so this returns true only on the first call for that preference file.
        boolean isFirstRun = preferences.getBoolean("isFirstRun",true);
        if (isFirstRun) {
            oEditor.putBoolean("isFirstRun",false);
            oEditor.commit();
            return true;
        } else {
            return false;
        }
    }

   /**
    * 增加首次使用遮罩
    */
   private void addNewGuideView(){
      
       // The guide is offered only in complex mode; checkFirstRun is evaluated second, so
       // simple-mode launches do not use up the first-run flag.
       if(!m_bSimpleMode && checkFirstRun()) // 第二个条件只有首次运行时为true
       {
		   m_oNewGuideView = new View(this);
		   // The two branches cover both outcomes of isShowed(), so the plain View made above is
		   // always replaced by one of the two guide layouts.
		   if (!mPushNotificationView.isShowed()) {
			   m_oNewGuideView = View.inflate(this, R.layout.newbie_guide_2_layout, null);
		   } else if (mPushNotificationView.isShowed()) {
			   m_oNewGuideView = View.inflate(this, R.layout.newbie_guide_2_push_layout, null);
		   }
	  	   ViewGroup.LayoutParams view_param= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		   // Added as a full-screen overlay on top of the existing content.
		   addContentView(m_oNewGuideView, view_param);
		   m_oNewGuideView.setVisibility(View.VISIBLE); 
		   
           m_oNewGuideView.setOnClickListener(new View.OnClickListener()
          {
			   @Override
			   public void onClick(View v) {
				   // A tap hides the overlay but leaves it attached and invisible.
				   if(m_oNewGuideView.getVisibility()==View.VISIBLE){
					   m_oNewGuideView.setVisibility(View.INVISIBLE);
				   }
			   }
		   });
       }
   }
   
   /*
    * 刷新遮罩
    */
   private void freshNewGuideView(){
	    // Acts only while the guide is still visible: the old overlay is hidden and a push-variant
	    // overlay is stacked on top. For example, a first-run guide shown without a push bar is
	    // swapped for the push layout when a message arrives; after the user dismissed it, nothing
	    // changes.
	    if(m_oNewGuideView.getVisibility() == View.VISIBLE){
	       m_oNewGuideView.setVisibility(View.INVISIBLE); // 当前遮罩隐藏
	       m_oNewGuideView = View.inflate(this, R.layout.newbie_guide_2_push_layout, null);
		   ViewGroup.LayoutParams view_param= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		   addContentView(m_oNewGuideView, view_param);
	       m_oNewGuideView.setVisibility(View.VISIBLE); 
	       m_oNewGuideView.setOnClickListener(new View.OnClickListener()
           {
			   @Override
			   public void onClick(View v) {
				   if(m_oNewGuideView.getVisibility()==View.VISIBLE){
					   m_oNewGuideView.setVisibility(View.INVISIBLE);
				   }
			   }
		   });
	    }
   }
   
	@Override
	protected void onNetworkChanged()
	{
		super.onNetworkChanged();
		// Assumes the menu view still exists, which holds between onCreate and onDestroy.
		m_oMenuView.updateMenuIcon();
	}

}
