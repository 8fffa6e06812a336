/*
 * Builds the home screen of the side menu and fills it in two passes. First, cached ad and DM data
 * is shown at once. Then a status check asks the server whether either list changed and, if so,
 * refetches that list with force set. Each network call runs through CarrefourAsyncTaskExecutor
 * and applies its result in onPostExecute only while the view still exists, checked through mView
 * or through the adapters that onDestroyView sets to null. Ads feed a looping gallery with a dot
 * indicator and lazily downloaded images; DMs feed a list stretched to its full height.
 */
package com.neusoft.carrefour.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.ADVEntity;
import com.neusoft.carrefour.entity.DMEntity;
import com.neusoft.carrefour.logic.ActionStats;
import com.neusoft.carrefour.logic.CarrefourImageDownloadLogic;
import com.neusoft.carrefour.logic.GetAdvListLogic;
import com.neusoft.carrefour.logic.GetDmListLogic;
import com.neusoft.carrefour.logic.GetStatusUpdateLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTask;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTaskData;
import com.neusoft.carrefour.ui.ADVDetailActivity;
import com.neusoft.carrefour.ui.AllProductCategoryAvtivity;
import com.neusoft.carrefour.ui.DMProductListActivity;
import com.neusoft.carrefour.ui.ProductDetailActivity;
import com.neusoft.carrefour.ui.SearchResultActivity;
import com.neusoft.carrefour.ui.adapter.DmBrowserListAdapter;
import com.neusoft.carrefour.ui.adapter.MainScreenAdvGalleryAdapter;
import com.neusoft.carrefour.ui.view.MainScreenAdvGallery;
import com.neusoft.carrefour.ui.view.MainScreenAdvGalleryPrompt;
import com.neusoft.carrefour.ui.view.MenuView;
import com.neusoft.carrefour.ui.view.Title;
import com.neusoft.carrefour.util.ConstantUtil;
import com.neusoft.carrefour.util.ScreenUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 首页（侧滑菜单第一项）：搜索栏、广告画廊、全部商品入口、当前促销海报（DM）列表。
 * 先显示缓存的广告与DM，再向服务器确认数据是否有更新，有更新时重新取得。
 */
public class DMBrowserFragment extends BaseFragment {
	private static final String TAG = "DMBrowserFragment";
	private static final boolean LOG = false;

	/** 广告行为：点击 */
	private static final String ADV_ACTION_CLICK = "1";

	private Activity mParent = null;
	private View mView = null;
	private Title mTitle = null;
	private MainScreenAdvGallery mGallery = null;
	private MainScreenAdvGalleryPrompt mGalleryPrompt = null;
	private MainScreenAdvGalleryAdapter mAdvAdapter = null;
	private ListView mDmListView = null;
	private TextView mDmEmptyView = null;
	private DmBrowserListAdapter mDmAdapter = null;
	private MenuView mMenuView = null;

	/**
	 * The gallery adapter is given this list, and updateAdvList refills it in place rather than
	 * replacing it.
	 */
	private ArrayList<ADVEntity> mAdvList = new ArrayList<ADVEntity>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mParent = getActivity();
		mView = inflater.inflate(R.layout.dm_browser_fragment, container, false);

		initTitle();
		initGallery();
		initAllProduct();
		initDmList();

		mMenuView = new MenuView(mParent);
		// The bottom container is found by tag, not by id; the bar is attached right away while
		// the host screen is visible.
		setBottomView((FrameLayout) mView.findViewWithTag("bottom_menu"), mMenuView.getMenuView());

		// 先显示缓存（没有缓存时向服务器取得），再确认是否有更新
		getAdvList(false);
		// Together with the ad request above, this uses the cache when there is one, while
		// getStatusUpdate can later trigger forced reloads; the three tasks run independently, so
		// their results may arrive in any order.
		getDmList(false);
		getStatusUpdate();
		addNewGuideView();

		return mView;
	}

	/**
	 * 首次运行时在画面上显示使用指引，点击后隐藏
	 */
	private void addNewGuideView() {
		SharedPreferences oPreferences = mParent.getSharedPreferences(ConstantUtil.DM_FIRSTRUN,
				Context.MODE_PRIVATE);
		// The flag defaults to true, so the guide shows on the first run. It is written false
		// before the overlay is added, so the guide appears only once even if the user leaves
		// without tapping it.
		if (!oPreferences.getBoolean(ConstantUtil.FIRSTRUN, true)) {
			return;
		}
		oPreferences.edit().putBoolean(ConstantUtil.FIRSTRUN, false).commit();
		final View oGuideView = View.inflate(mParent, R.layout.newbie_guide_1_layout, null);
		// The guide is added to the activity's content and covers the whole screen, not just this
		// fragment; tapping it only hides it.
		mParent.addContentView(oGuideView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		oGuideView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				oGuideView.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onDestroyView() {
		if (mTitle != null) {
			mTitle.onDestroy();
		}
		if (mDmAdapter != null) {
			// Releasing both adapters and then nulling them lets pending task callbacks see that
			// the view is gone and skip their updates.
			mDmAdapter.release(false);
		}
		if (mAdvAdapter != null) {
			mAdvAdapter.release(false);
		}
		mDmAdapter = null;
		mAdvAdapter = null;
		mMenuView = null;
		mView = null;
		super.onDestroyView();
	}

	private void initTitle() {
		mTitle = (Title) mView.findViewById(R.id.home_title_view);
		mTitle.setTitle(getString(R.string.slidemenu_browser));
		mTitle.hidePromptButton();
		setMenuButton(mTitle);
		mTitle.showSearchTitle(mParent);
		mTitle.setActivity(mParent);
		View.OnClickListener oSearchListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch();
			}
		};
		mTitle.setOnDoSearchListener(oSearchListener);
		mTitle.setSearchButtonListener(oSearchListener);
	}

	/**
	 * 搜索：把输入的文字交给搜索结果画面
	 */
	private void doSearch() {
		String sText = mTitle.getSearchText();
		// Whitespace-only input counts as empty, and the trimmed text is what gets passed on.
		if (sText == null || sText.trim().length() == 0) {
			Toast.makeText(mParent, getString(R.string.dmbrowser_search_text_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent oIntent = new Intent(mParent, SearchResultActivity.class);
		oIntent.putExtra("SearchText", sText.trim());
		startActivity(oIntent);
	}

	private void initGallery() {
		FrameLayout oContainer = (FrameLayout) mView.findViewById(R.id.home_gallery_container);
		// The container height is set from the dimension resource before layout, so the images and
		// the dot row share one fixed height.
		oContainer.getLayoutParams().height = getGalleryHeight();
		mGallery = (MainScreenAdvGallery) mView.findViewById(R.id.home_gallery);
		mAdvAdapter = new MainScreenAdvGalleryAdapter(this, mParent, mAdvList);
		mGallery.setAdapter(mAdvAdapter);

		// 画廊下方的圆点提示
		mGalleryPrompt = new MainScreenAdvGalleryPrompt(mParent, null);
		FrameLayout.LayoutParams oParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
		// Lifts the dots 8 dp above the bottom edge, converted to pixels by the screen density: 16
		// px at density 2.0.
		oParams.bottomMargin = (int) (8 * ScreenUtils.getDensity());
		oContainer.addView(mGalleryPrompt, oParams);
		// Stays hidden until updateAdvList finds more than one ad.
		mGalleryPrompt.setVisibility(View.INVISIBLE);

		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The gallery position grows past the ad count, and the modulo maps it back to a
				// dot index: with 3 ads, position 30001 selects dot 1. A single ad leaves the dots
				// alone.
				int iCount = mAdvAdapter != null ? mAdvAdapter.getAvailCount() : 0;
				if (iCount > 1) {
					mGalleryPrompt.setPromptIcon(position % iCount);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ADVEntity oEntity = (ADVEntity) mAdvAdapter.getItem(position);
				openAdv(oEntity);
			}
		});
	}

	/**
	 * 点击广告：按广告返回类型打开商品列表、商品详细、网页或广告详细
	 */
	private void openAdv(ADVEntity oEntity) {
		// Ads without an id are ignored entirely, so no click is counted for them.
		if (oEntity == null || oEntity.advId == null || oEntity.advId.length() == 0) {
			return;
		}
		// The click is counted before the target is resolved, so it is recorded even when no
		// screen ends up opening.
		ActionStats.getInstance().addAdvAction(oEntity.advId, ADV_ACTION_CLICK);

		Intent oIntent = null;
		if (ADVEntity.ADV_PRODUCT_LIST.equals(oEntity.advReturnType)) {
			oIntent = new Intent(mParent, DMProductListActivity.class);
			oIntent.putExtra("StartActivityTitle", oEntity.advTitle);
		} else if (ADVEntity.ADV_PRODUCT_INFO.equals(oEntity.advReturnType)) {
			oIntent = new Intent(mParent, ProductDetailActivity.class);
		} else if (ADVEntity.ADV_WAP_RUL.equals(oEntity.advReturnType)) {
			// A web ad with an empty URL leaves the intent null, and the method returns below
			// without opening anything.
			if (oEntity.advWapUrl != null && oEntity.advWapUrl.length() > 0) {
				oIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(oEntity.advWapUrl));
			}
		} else {
			oIntent = new Intent(mParent, ADVDetailActivity.class);
		}
		if (oIntent == null) {
			return;
		}
		// Every opened screen, the browser included, receives the same type value and ad id
		// extras.
		oIntent.putExtra("StartActivityType", 26);
		oIntent.putExtra("advId", oEntity.advId);
		// startActivity can throw when no app handles the intent, as with an unhandled web URL;
		// the error is only logged.
		try {
			startActivity(oIntent);
		} catch (Exception e) {
			Log.e(TAG, "openAdv|" + e);
		}
	}

	private void initAllProduct() {
		View oAllProduct = mView.findViewById(R.id.browser_all_product);
		oAllProduct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mParent, AllProductCategoryAvtivity.class));
			}
		});
	}

	private void initDmList() {
		mDmListView = (ListView) mView.findViewById(R.id.home_listView);
		mDmEmptyView = (TextView) mView.findViewById(R.id.item_name_empty);
		mDmAdapter = new DmBrowserListAdapter(mParent);
		mDmListView.setAdapter(mDmAdapter);
		// Cached DMs are shown at once if present; otherwise the list stays empty until getDmList
		// returns.
		ArrayList<DMEntity> oCached = DMEntity.getDMData();
		if (oCached != null) {
			updateDmList(oCached);
		}
	}

	/**
	 * 广告图片的宽（屏幕宽）
	 */
	public int getGalleryWidth() {
		return ScreenUtils.getWidth();
	}

	/**
	 * 广告图片的高
	 */
	public int getGalleryHeight() {
		return (int) getResources().getDimension(R.dimen.dm_image_height);
	}

	/**
	 * 取得广告列表；bForce 为 false 时有缓存就用缓存
	 */
	private void getAdvList(boolean bForce) {
		GetAdvListLogic oLogic = new GetAdvListLogic();
		oLogic.setContext(mParent.getApplicationContext());
		oLogic.setForceUpdate(bForce);
		CarrefourAsyncTask oTask = new CarrefourAsyncTask() {
			@Override
			protected void onPostExecute(CarrefourAsyncTaskData result) {
				GetAdvListLogic oLogic = (GetAdvListLogic) result;
				// mAdvAdapter is null after onDestroyView, so a late response is dropped; only a
				// "200" status with non-null data replaces the ads.
				if (mAdvAdapter != null && "200".equals(oLogic.getResponseStatus())
						&& oLogic.getResultData() != null) {
					updateAdvList(oLogic.getResultData());
				}
			}
		};
		new CarrefourAsyncTaskExecutor().execute(oTask, oLogic);
	}

	private void updateAdvList(ArrayList<ADVEntity> oList) {
		mAdvList.clear();
		mAdvList.addAll(oList);
		mAdvAdapter.updateData(mAdvList, true);
		// With zero or one ad there is nothing to cycle through, so the dots are hidden; with 4
		// ads the initial selection is 40000.
		if (mAdvList.size() > 1) {
			// 从中间开始，左右都可以滑动；位置是广告数的倍数，所以显示第一个广告
			mGallery.setSelection(mAdvList.size() * 10000);
			mGalleryPrompt.createGalleryPrompt(mParent, mAdvList.size());
			mGalleryPrompt.setVisibility(View.VISIBLE);
		} else {
			mGalleryPrompt.setVisibility(View.INVISIBLE);
		}
		// Every ad's image is checked, and downloadImage skips those already on disk.
		for (ADVEntity oEntity : mAdvList) {
			downloadImage(oEntity.imageUrl, oEntity.image, mAdvAdapter);
		}
	}

	/**
	 * 图片文件不存在时下载，下载完成后刷新画廊
	 */
	private void downloadImage(String sUrl, String sFile, final MainScreenAdvGalleryAdapter oAdapter) {
		// Returns when the URL or target path is missing, when the file already exists, or when
		// CarrefourImageDownloadLogic.isExist reports the URL.
		if (sUrl == null || sUrl.length() == 0 || sFile == null || new File(sFile).exists()
				|| CarrefourImageDownloadLogic.isExist(sUrl)) {
			return;
		}
		CarrefourImageDownloadLogic oData = new CarrefourImageDownloadLogic();
		oData.setUrl(sUrl);
		oData.setFile(new File(sFile));
		CarrefourImageTask.execute(oData, new CarrefourImageTask.ICarrefourImageTaskListener() {
			@Override
			public void OnImageDownloadStatusChanged(CarrefourImageTaskData oData) {
				// Comparing with the captured adapter drops callbacks that belong to an adapter
				// released in onDestroyView; a success refreshes the gallery by passing 500 to
				// notifyDataSetChanged.
				if (oData.isResultOk() && oAdapter == mAdvAdapter && mAdvAdapter != null) {
					mAdvAdapter.notifyDataSetChanged(500);
				}
			}
		});
	}

	/**
	 * 取得DM列表；bForce 为 false 时有缓存就用缓存
	 */
	private void getDmList(boolean bForce) {
		GetDmListLogic oLogic = new GetDmListLogic();
		oLogic.setContext(mParent.getApplicationContext());
		oLogic.setForceUpdate(bForce);
		CarrefourAsyncTask oTask = new CarrefourAsyncTask() {
			@Override
			protected void onPostExecute(CarrefourAsyncTaskData result) {
				GetDmListLogic oLogic = (GetDmListLogic) result;
				if (mDmAdapter != null && "200".equals(oLogic.getResponseStatus())
						&& oLogic.getResultData() != null) {
					ArrayList<DMEntity> oList = oLogic.getResultData().getDmList();
					// A missing DM list is treated as empty, so it still replaces the cache and
					// the empty-state text is shown.
					if (oList == null) {
						oList = new ArrayList<DMEntity>();
					}
					// The fresh list is written to the shared DMEntity cache, which initDmList
					// reads the next time the view is created.
					DMEntity.setDMData(oList);
					updateDmList(oList);
				}
			}
		};
		new CarrefourAsyncTaskExecutor().execute(oTask, oLogic);
	}

	private void updateDmList(ArrayList<DMEntity> oList) {
		mDmAdapter.updateDM(oList, true);
		// The empty text is shown whenever the adapter ends up with no rows.
		mDmEmptyView.setVisibility(mDmAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
		setListViewHeight(mDmListView);
	}

	/**
	 * 列表在 ScrollView 中：高度设为全部行的高度
	 */
	private void setListViewHeight(ListView oListView) {
		ListAdapter oAdapter = oListView.getAdapter();
		if (oAdapter == null) {
			return;
		}
		// Rows are measured against the screen width with AT_MOST and with no height limit, which
		// gives each row's natural height.
		int iWidthSpec = View.MeasureSpec.makeMeasureSpec(ScreenUtils.getWidth(), View.MeasureSpec.AT_MOST);
		int iHeight = 0;
		for (int i = 0; i < oAdapter.getCount(); i++) {
			// getView is called without a recycled view, so each row is built fresh only for
			// measuring.
			View oItem = oAdapter.getView(i, null, oListView);
			if (oItem == null) {
				continue;
			}
			oItem.measure(iWidthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			iHeight += oItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams oParams = oListView.getLayoutParams();
		// Adds one divider between each pair of rows: 3 rows of 100 px with 2 px dividers give 304
		// px. An empty adapter gives 0.
		oParams.height = iHeight + oListView.getDividerHeight() * Math.max(0, oAdapter.getCount() - 1);
		oListView.setLayoutParams(oParams);
	}

	/**
	 * 向服务器确认广告、DM是否有更新，有更新时重新取得
	 */
	private void getStatusUpdate() {
		GetStatusUpdateLogic oLogic = new GetStatusUpdateLogic();
		oLogic.setContext(mParent.getApplicationContext());
		CarrefourAsyncTask oTask = new CarrefourAsyncTask() {
			@Override
			protected void onPostExecute(CarrefourAsyncTaskData result) {
				GetStatusUpdateLogic oLogic = (GetStatusUpdateLogic) result;
				// mView is null after onDestroyView, so a response that arrives later is ignored.
				if (mView == null || !"200".equals(oLogic.getResponseStatus())
						|| oLogic.getResultData() == null) {
					return;
				}
				// Each flag triggers only its own forced reload, so an unchanged list is not
				// fetched again.
				if (oLogic.getResultData().getAdvHasUpdate()) {
					getAdvList(true);
				}
				if (oLogic.getResultData().getDmHasUpdate()) {
					getDmList(true);
				}
			}
		};
		new CarrefourAsyncTaskExecutor().execute(oTask, oLogic);
	}

	@Override
	public void onNetworkChanged() {
		super.onNetworkChanged();
		if (mView != null) {
			// On a network change the menu icons are refreshed and the update check is repeated,
			// but only while the view exists.
			mMenuView.updateMenuIcon();
			getStatusUpdate();
		}
	}

	@Override
	public void onMyShopChanged() {
		super.onMyShopChanged();
		// 店铺变了：广告、DM都是店铺的数据，重新取得
		if (mView != null) {
			getAdvList(true);
			getDmList(true);
		}
	}
}
