/*
 * Shows the user's position and the stores of the current city on a Baidu map, with a list below
 * sorted by distance; tapping a row or a marker opens StoreActivity. onCreateView first uses the
 * coordinates saved in UserData and requests stores. It then starts a LocationClient whose fixes
 * update UserData, the city setting and the map, and request stores again. Requests are
 * deduplicated by a city-and-coordinates key, and a response is applied only while its key is
 * still the latest and the map view exists.
 */
package com.neusoft.carrefour.ui.fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.StoreEntity;
import com.neusoft.carrefour.logic.GetShopListLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.preferences.MyUserInfoSettingPreferences;
import com.neusoft.carrefour.ui.CarrefourApplication;
import com.neusoft.carrefour.ui.StoreActivity;
import com.neusoft.carrefour.ui.adapter.StoresAdapter;
import com.neusoft.carrefour.ui.view.Title;

/**
 * 门店地图：百度地图上显示用户位置和所在城市的门店，下方列表按距离由近到远列出门店，
 * 点击列表行或地图上的门店标记打开门店详情（StoreActivity）。
 * 在主界面（侧滑菜单）中标题左侧是菜单按钮，单独的 MapActivity 中是返回按钮。
 */
public class MapFragment extends BaseFragment {
	private static final String TAG = "MapFragment";
	private static final boolean LOG = false;

	// true: 在 MainActivity 的侧滑菜单中；false: 在 MapActivity 中
	private boolean m_bInMain = true;

	private Title mTitle = null;
	private MapView mMapView = null;
	private MapController mMapController = null;
	private ListView mListView = null;
	private StoresAdapter mStoresAdapter = null;
	private ArrayList<StoreEntity> mStoreList = new ArrayList<StoreEntity>();

	private StoresOverlay mStoresOverlay = null;
	private locationOverlay mLocationOverlay = null;
	private LocationData mLocData = null;

	// 定位
	private LocationClient mLocClient = null;
	private MyLocationListener mLocListener = null;

	// 已按哪个位置请求过门店（避免重复请求）
	private String m_sRequestedLocation = null;

	public MapFragment() {
		// The no-arg constructor, which the framework uses when it recreates a fragment, always
		// selects side-menu mode.
		this(true);
	}

	public MapFragment(boolean bInMain) {
		m_bInMain = bInMain;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View oView = inflater.inflate(R.layout.map_fragment, container, false);

		mTitle = (Title) oView.findViewById(R.id.main_title_view);
		mTitle.setTitle(getString(R.string.store_list));
		if (m_bInMain) {
			setMenuButton(mTitle);
		} else {
			mTitle.setBackButtonImage(R.drawable.return_bg);
			mTitle.setBackButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
		}

		// 与 StoreActivity 相同：地图管理器只在第一次时创建
		CarrefourApplication application = (CarrefourApplication) getActivity().getApplication();
		// The map manager lives on the application object and is created and initialised with the
		// key only once; later screens reuse it.
		if (application.mBMapManager == null) {
			application.mBMapManager = new BMapManager(getActivity());
			application.mBMapManager.init(CarrefourApplication.strKey,
					new CarrefourApplication.MyGeneralListener());
		}
		mMapView = (MapView) oView.findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
		mMapController.enableClick(true);
		// No center is set here; it comes later from the user's position or from the nearest
		// store.
		mMapController.setZoom(12);

		Drawable marker = getResources().getDrawable(R.drawable.map_marker);
		mStoresOverlay = new StoresOverlay(marker, mMapView);
		mMapView.getOverlays().add(mStoresOverlay);

		mLocData = new LocationData();
		mLocationOverlay = new locationOverlay(mMapView);
		mMapView.getOverlays().add(mLocationOverlay);

		mListView = (ListView) oView.findViewById(R.id.list);
		mStoresAdapter = new StoresAdapter(getActivity(), mStoreList);
		mListView.setAdapter(mStoresAdapter);

		// 先按已知位置（应用启动时的定位结果）显示，再重新定位
		String sLat = UserData.getLatitude();
		String sLng = UserData.getLongitude();
		// Parsing happens only after isLocation has confirmed that both strings are numbers and
		// not both zero.
		if (isLocation(sLat, sLng)) {
			updateMyLocation(Double.parseDouble(sLat), Double.parseDouble(sLng));
		}
		// Called even with no known position, in which case requestShopList asks by city only.
		requestShopList(sLat, sLng);

		mLocClient = new LocationClient(getActivity());
		mLocListener = new MyLocationListener();
		mLocClient.registerLocationListener(mLocListener);
		LocationClientOption opt = mLocClient.getLocOption();
		opt.setAddrType("all");
		opt.setTimeOut(10000);
		mLocClient.setLocOption(opt);
		mLocClient.start();

		return oView;
	}

	private static boolean isLocation(String sLat, String sLng) {
		// CarrefourApplication 在定位前保存的是 "0"
		try {
			// Null strings, non-numbers and a 0,0 pair all count as unknown: "0","0" gives false,
			// while "31.2","0" gives true.
			return sLat != null && sLng != null
					&& (Double.parseDouble(sLat) != 0 || Double.parseDouble(sLng) != 0);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private void updateMyLocation(double latitude, double longitude) {
		mLocData.latitude = latitude;
		mLocData.longitude = longitude;
		mLocationOverlay.setData(mLocData);
		// GeoPoint takes microdegrees, so 39.9 degrees becomes 39900000; the cast drops digits
		// beyond six decimals.
		mMapController.setCenter(new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6)));
		mMapView.refresh();
	}

	private String getCityName() {
		String sCity = MyUserInfoSettingPreferences.getUserInfoCurrCity();
		if (sCity == null || sCity.length() == 0) {
			sCity = getString(R.string.default_city);
		}
		return sCity;
	}

	/**
	 * 按城市和位置取门店列表；位置未知时只按城市取，距离显示为空
	 */
	private void requestShopList(String sLat, String sLng) {
		// An unknown position is sent as null coordinates, so the key then ends in "null,null".
		if (!isLocation(sLat, sLng)) {
			sLat = null;
			sLng = null;
		}
		// The key joins city and coordinates, so a repeated fix with the same values, or a
		// repeated call with no position, sends no new request.
		final String sRequest = getCityName() + "," + sLat + "," + sLng;
		if (sRequest.equals(m_sRequestedLocation)) {
			return;
		}
		m_sRequestedLocation = sRequest;

		GetShopListLogic oLogic = new GetShopListLogic();
		oLogic.setContext(getActivity());
		oLogic.setCityName(getCityName());
		oLogic.setLatitude(sLat);
		oLogic.setLongitude(sLng);
		// 位置变了就重新请求，不用按城市保存的旧结果
		oLogic.setForceUpdate(true);

		CarrefourAsyncTask oTask = new CarrefourAsyncTask() {
			@Override
			protected void onPostExecute(CarrefourAsyncTaskData result) {
				// 画面已关闭，或已按新的位置重新请求
				if (mMapView == null || !sRequest.equals(m_sRequestedLocation)) {
					return;
				}
				GetShopListLogic oResult = (GetShopListLogic) result;
				// Only a "200" status with a parsed response updates the stores; on failure the
				// stores already shown stay.
				if ("200".equals(oResult.getResponseStatus()) && oResult.isResponseParseOk()) {
					showShops(oResult.getResultData());
				} else if (LOG) {
					Log.d(TAG, "getShopList failed|status=" + oResult.getResponseStatus());
				}
			}
		};
		new CarrefourAsyncTaskExecutor().execute(oTask, oLogic);
	}

	/**
	 * 计算每个门店到用户的距离（米），由近到远排列，刷新列表和地图标记
	 */
	private void showShops(ArrayList<StoreEntity> oShops) {
		GeoPoint oMe = null;
		// The user's point comes from mLocData, which only updateMyLocation fills; if it holds no
		// usable position, every store's distance becomes 0.
		if (isLocation(String.valueOf(mLocData.latitude), String.valueOf(mLocData.longitude))) {
			oMe = new GeoPoint((int) (mLocData.latitude * 1E6), (int) (mLocData.longitude * 1E6));
		}
		for (StoreEntity oStore : oShops) {
			GeoPoint oPoint = new GeoPoint((int) (oStore.getLatitude() * 1E6), (int) (oStore.getLongitude() * 1E6));
			// 门店没有坐标或用户位置未知时距离为 0（不显示）
			if (oMe != null && (oStore.getLatitude() != 0 || oStore.getLongitude() != 0)) {
				// Distances are stored as whole metres, truncated from DistanceUtil's result.
				oStore.setDistance((int) DistanceUtil.getDistance(oMe, oPoint));
			} else {
				oStore.setDistance(0);
			}
		}
		Collections.sort(oShops, new Comparator<StoreEntity>() {
			@Override
			public int compare(StoreEntity a, StoreEntity b) {
				// 距离未知的排在最后
				int iA = a.getDistance() > 0 ? a.getDistance() : Integer.MAX_VALUE;
				int iB = b.getDistance() > 0 ? b.getDistance() : Integer.MAX_VALUE;
				// Distances 500, 0 and 200 sort as 200, 500, then the unknown one.
				return iA < iB ? -1 : (iA == iB ? 0 : 1);
			}
		});

		// The sorted list is also saved to UserData and replaces mStoreList, which onTap indexes,
		// so marker indexes match list rows.
		UserData.setShopList(oShops);
		mStoreList = oShops;
		mStoresAdapter.updateAdapter(mStoreList);

		// Old markers are cleared and rebuilt in sorted order, so marker 0 is the nearest store
		// used for centering below.
		mStoresOverlay.removeAll();
		for (StoreEntity oStore : oShops) {
			GeoPoint oPoint = new GeoPoint((int) (oStore.getLatitude() * 1E6), (int) (oStore.getLongitude() * 1E6));
			mStoresOverlay.addItem(new OverlayItem(oPoint, oStore.getName(), oStore.getPlace()));
		}
		// 没有用户位置时以最近（第一个）门店为中心
		if (mLocationOverlay.getMyLocation() == null && oShops.size() > 0) {
			mMapController.setCenter(mStoresOverlay.getItem(0).getPoint());
		}
		mMapView.refresh();
	}

	@Override
	public void onResume() {
		if (mMapView != null) {
			// The MapView gets the lifecycle calls itself; the null check covers calls that come
			// after onDestroyView.
			mMapView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if (mMapView != null) {
			mMapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onDestroyView() {
		if (mLocClient != null) {
			// Stopping the client and removing the listener keeps fixes from arriving after the
			// map is destroyed below.
			mLocClient.stop();
			mLocClient.unRegisterLocationListener(mLocListener);
			mLocClient = null;
		}
		if (mMapView != null) {
			mMapView.destroy();
			mMapView = null;
		}
		super.onDestroyView();
	}

	/**
	 * 定位结果：更新"我的位置"，并按新位置重新计算门店距离
	 */
	private class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A fix that arrives after onDestroyView finds mMapView null and is dropped.
			if (location == null || mMapView == null) {
				return;
			}
			if (location.getCity() != null) {
				// The city is saved before the request, so requestShopList builds its key and
				// query with the new city.
				MyUserInfoSettingPreferences.setUserInfoCurrCity(location.getCity());
			}
			String sLat = String.valueOf(location.getLatitude());
			String sLng = String.valueOf(location.getLongitude());
			UserData.setLatitude(sLat);
			UserData.setLongitude(sLng);
			updateMyLocation(location.getLatitude(), location.getLongitude());
			requestShopList(sLat, sLng);
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * 门店标记：点击标记打开该门店的详情
	 */
	private class StoresOverlay extends ItemizedOverlay {

		public StoresOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		@Override
		public boolean onTap(int index) {
			// Taps on markers with no matching list entry, or taps made after the fragment is
			// detached, are left unhandled.
			if (index < 0 || index >= mStoreList.size() || getActivity() == null) {
				return false;
			}
			Intent oIntent = new Intent(getActivity(), StoreActivity.class);
			oIntent.putExtra("StoreEntity", mStoreList.get(index));
			startActivity(oIntent);
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			// Taps on empty map area are not consumed.
			return false;
		}
	}

	/**
	 * 用户位置图层
	 */
	public class locationOverlay extends MyLocationOverlay {

		public locationOverlay(MapView mapView) {
			super(mapView);
		}

		@Override
		protected boolean dispatchTap() {
			// Returning false leaves taps on the user's own marker unhandled.
			return false;
		}
	}
}
