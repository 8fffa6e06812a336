/*
 * Shows one store's details, received as a StoreEntity parcelable in the launching intent: a Baidu
 * map centred on the store with a single marker, and its name, place, phone and formatted
 * distance. It also has two buttons: one opens the store's place in an external map app, the other
 * opens the in-store map screen when the store has one. initView sets up the map view, and each
 * map-related lifecycle callback forwards to it. The push notification view is created in
 * onCreate, refreshed on resume and on new pushes, and torn down on destroy.
 */
package com.neusoft.carrefour.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.StoreEntity;
import com.neusoft.carrefour.ui.fragment.MapFragment;
import com.neusoft.carrefour.ui.view.PushNotificationView;
import com.neusoft.carrefour.ui.view.Title;
import com.neusoft.carrefour.util.MobclickAgentUtil;

public class StoreActivity extends BaseActivity {

	private MapView mMapView = null;

	private MapController mMapController = null;

	private Drawable marker = null;

	private MyOverlay mOverlay;

	LocationData locData = null;

	private MapFragment.locationOverlay mLocationOverlay = null;

	private Title mTitle;

	private TextView store_detail_name, store_detail_place, store_detail_tel,
			store_detail_distance;

	private TextView gpsBtn, innerMapBtn;
	
	private PushNotificationView mPushNotificationView;

	/**
	 * distance format, float bit
	 */
	private String m_sStoreDetialDistanceFormatKM = null;
	
	/**
	 * distance format, Integer bit
	 */
	private String m_sStoreDetialDistanceFormatM = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Both distance formats are loaded before initView runs, because initView builds the
		// distance text from them.
		m_sStoreDetialDistanceFormatM = this.getResources().getString(R.string.store_distance_m);
		m_sStoreDetialDistanceFormatKM = this.getResources().getString(R.string.store_distance_km);
		
		setContentView(R.layout.store_detail_activity);

		/**
		 * 推送通知声明
		 */
		mPushNotificationView = (PushNotificationView) findViewById(R.id.push_view);
		mPushNotificationView.create();
		MobclickAgentUtil.onEvent(this,"f1");

		initView();

	}

	private void initView() {
		
		// The store comes from the launching intent under the key StoreEntity. Every later step
		// dereferences it, so the activity expects that extra to be present.
		final StoreEntity mStoreEntity = getIntent().getParcelableExtra(
				"StoreEntity");
		
		mTitle = (Title) findViewById(R.id.mTitle);
		mTitle.setTitle(mStoreEntity.getName());
		mTitle.setBackButtonImage(R.drawable.return_bg);
		mTitle.setBackButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		CarrefourApplication application = (CarrefourApplication) this
				.getApplication();

		// The BMapManager lives on the application object. It is built and initialised only the
		// first time this check finds it null, and later visits reuse it.
		if (application.mBMapManager == null) {
			application.mBMapManager = new BMapManager(this);
			application.mBMapManager.init("YOUR_BAIDU_MAP_KEY",
					new CarrefourApplication.MyGeneralListener());
		}
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
		mMapController.enableClick(true);
		// The zoom level is set before initOverlay centres the map on the store.
		mMapController.setZoom(15);
		
		initOverlay(mStoreEntity.getLatitude(), mStoreEntity.getLongitude());

		store_detail_name = (TextView)findViewById(R.id.store_detail_name);
		store_detail_name.setText(mStoreEntity.getName());
		store_detail_place = (TextView)findViewById(R.id.store_detail_place);
		store_detail_place.setText(mStoreEntity.getPlace());
		store_detail_tel= (TextView)findViewById(R.id.store_detail_tel);
		store_detail_tel.setText(mStoreEntity.getTel());
		
		store_detail_distance = (TextView)findViewById(R.id.store_detail_distance);
		int m_oDetailDistance = mStoreEntity.getDistance();
		// Distances from 1 to 999 metres use the metre format, and 1000 and above use the
		// kilometre format. Zero or negative distances leave the text view as the layout defines
		// it.
		if (m_oDetailDistance<1000 && m_oDetailDistance>0) {
			store_detail_distance.setText(String.format(m_sStoreDetialDistanceFormatM, m_oDetailDistance));
		} else if (m_oDetailDistance>=1000) {
			// Integer division drops the last two digits before scaling, so the kilometre value is
			// truncated rather than rounded: 2345 becomes 23 and then 2.3, and 1999 gives 1.9.
			int o_iAdjustDistance = m_oDetailDistance/100;
			double o_dAdjustDistance = (double)o_iAdjustDistance/(double)10;
			store_detail_distance.setText(String.format(m_sStoreDetialDistanceFormatKM, o_dAdjustDistance));
		}

		gpsBtn = (TextView) findViewById(R.id.gps_btn);
		gpsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				MobclickAgentUtil.onEvent(StoreActivity.this,"f2");

				try {
			        // A geo URI with 0,0 coordinates and the place text as its query asks an
			        // installed map app to search for the store's address.
			        String url = "geo:0,0?q=" + mStoreEntity.getPlace();
			        Uri mUri = Uri.parse(url);
			        Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
			        startActivity(mIntent);
			    } catch (Exception e) {
			    	
			        e.printStackTrace();
			        
			        // If starting the geo intent throws, for example when no app handles it, the
			        // same place text is sent as a query to a web map page through ACTION_VIEW.
			        String webMapUrl = "http://ditu.google.cn/maps?hl=zh&mrt=loc&q=0,0(" + mStoreEntity.getPlace() + ")";
			        Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( webMapUrl ) );
		            startActivity(i);
			    }

			}
		});

		innerMapBtn = (TextView) findViewById(R.id.inner_map_btn);
		
		Log.d("test", "页面跳转后 是否有店内地图"+ mStoreEntity.isHaveShopMap());
		// The button gets a click listener in both cases. Without a shop map it is only styled as
		// disabled, and the click handler below then does nothing.
		if(!mStoreEntity.isHaveShopMap()){
			
			innerMapBtn.setBackgroundResource(R.drawable.inner_map_btn_bg_have_no_map);
			innerMapBtn.setTextColor(getResources().getColor(R.color.all_desabled_text_color));
		}else{
			innerMapBtn.setBackgroundResource(R.drawable.inner_map_btn_bg_have_map);
		}
		
		innerMapBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgentUtil.onEvent(StoreActivity.this,"f3");
				
				// The flag is checked again on click because the listener is attached whether or
				// not the store has a shop map.
				if(mStoreEntity.isHaveShopMap()){
					
					// GPSInsideActivity receives the store id with start flag 0, a return button,
					// no bottom menu and simple mode.
					Intent m = new Intent(StoreActivity.this,GPSInsideActivity.class);
					m.putExtra("shopId", mStoreEntity.getId());
					m.putExtra("startFlag", 0);
					m.putExtra("ShowTitle.ReturnButton", true);
					m.putExtra("ShowBottom.Menu", false);
					m.putExtra("SimpleMode", true);
					StoreActivity.this.startActivity(m);
				}
				
			}
		});
	}
	
	@Override
	protected void onNewPushCome(Intent intent) {

		if (mPushNotificationView != null) {
			mPushNotificationView.refrashPushView();
		}
	}

	/**
	 * Needs mMapView and mMapController already assigned. Degrees become the integer microdegrees
	 * GeoPoint expects by multiplying by 1E6 and truncating, so latitude 39.9 becomes 39900000.
	 * The point both centres the map and anchors the single item of a new MyOverlay drawn with the
	 * map_bg marker. Each call adds one more overlay, and refresh redraws the map so the marker
	 * appears.
	 */
	public void initOverlay(double latitude, double longitude) {
		marker = getResources().getDrawable(R.drawable.map_bg);
		mOverlay = new MyOverlay(marker, mMapView);
		GeoPoint p1 = new GeoPoint((int) (latitude * 1E6),
				(int) (longitude * 1E6));
		mMapController.setCenter(p1);
		OverlayItem item1 = new OverlayItem(p1, "", "");
		mOverlay.addItem(item1);
		mMapView.getOverlays().add(mOverlay);

		mMapView.refresh();

	}

	@Override
	protected void onPause() {
		// Pause, resume, destroy and state saving are forwarded to the MapView so the map follows
		// the activity's lifecycle.
		mMapView.onPause();
		super.onPause();
		
		MobclickAgentUtil.onPause(this);
		
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();

		/**
		  * 添加推送信息
		  */
		 if (	mPushNotificationView !=null) {
			 mPushNotificationView.refrashPushView();
		 }
		 
		 MobclickAgentUtil.onResume(this);
		 
	}

	@Override
	protected void onDestroy() {
		// The push view reference is cleared after its teardown, so an onNewPushCome arriving
		// later finds null and skips the refresh.
		mMapView.destroy();
		
		if (mPushNotificationView != null) {
			mPushNotificationView.destroy();
		}
		mPushNotificationView = null;
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Map state is written into the same bundle after the activity's own state and is read
		// back in onRestoreInstanceState.
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Itemized overlay that holds the store's marker.
	 */
	public class MyOverlay extends ItemizedOverlay {

		public MyOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		/**
		 * Returning true marks a tap on the marker as handled by this overlay.
		 */
		@Override
		public boolean onTap(int index) {
			getItem(index);
			return true;
		}

		/**
		 * Taps elsewhere on the map return false, leaving them unhandled by this overlay.
		 */
		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			return false;
		}

	}

}
