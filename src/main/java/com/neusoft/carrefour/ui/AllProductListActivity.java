/*
 * Shows the products of one category as a paged list that can be sorted by name or by price, each
 * either ascending or descending; rows can be opened for detail or swiped to add to a shopping
 * list. Four list views are kept, one per key and direction, each with its own page counter, and
 * getCurrentView picks the visible one from mSortKey and mSortMode. getData sends a
 * GetBaseProductListLogic request for that view and page through CarrefourAsyncTaskExecutor. Its
 * onPostExecute either hands the page to updateListView or rolls back the page counter. A sort tab
 * fetches a view's first page only the first time its direction is chosen, and after that only
 * switches which list is visible. A swipe starts AddShoppingPopActivity, and onActivityResult
 * turns the remembered row and count into a shopping list entry.
 */
package com.neusoft.carrefour.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.AppData;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.DMProductEntity;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.logic.GetBaseProductListLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.net.protocol.GetBaseProductListProtocol;
import com.neusoft.carrefour.networkstatus.NetworkStatus;
import com.neusoft.carrefour.networkstatus.WifiConnectivityInfo;
import com.neusoft.carrefour.ui.adapter.DMClassListAdapter;
import com.neusoft.carrefour.ui.dialog.CarrefourProgressDialog;
import com.neusoft.carrefour.ui.view.DragSortListView;
import com.neusoft.carrefour.ui.view.MenuView;
import com.neusoft.carrefour.ui.view.MyListView;
import com.neusoft.carrefour.ui.view.PushNotificationView;
import com.neusoft.carrefour.ui.view.Title;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.carrefour.util.StringFuncsUtil;
import com.neusoft.carrefour.util.ToastUtil;

import java.util.ArrayList;

/**
 * <strong>适用场景说明：</strong> 所有商品类别的产品列表界面
 * 
 *
 */
public class AllProductListActivity extends BaseActivity {
	
	// 标签
	private final static String TAG = "AllProductListActivity";
	private final static boolean LOG = false;

	/**
	 * One list per sort combination; initListView gives them ids 0 to 3 (price desc, price asc,
	 * name desc, name asc), and every switch on getId relies on that mapping.
	 */
	private DragSortListView mPriceDescListView;
	private DragSortListView mPriceAscListView;
	private DragSortListView mNameDescListView;
	private DragSortListView mNameAscListView;
	private LinearLayout mTabLayout;
	private TextView mPriceDescription;
	private RelativeLayout mSortedPriceLayout;
	private RelativeLayout mSortedNameLayout;
	private ImageView mSortedPriceSign;
	private ImageView mSortedNameSign;
	private MenuView mMenuview;
	
	private Title mTitle;
	private String mTitleName;

	/**
	 * Set in onCreate and nulled in onDestroy; onPostExecute checks it so that a response arriving
	 * after destruction is dropped.
	 */
	private AllProductListActivity mSelf;

	private Intent mIntent;
	private Handler mHandler = null;

	private String mProductCategoryId = "";
	private String mDMId = "";

	private CarrefourProgressDialog mDialog;

	// 标示是否点击加载更多的boolean值
	private boolean mMoreLoad = false;
	/**
	 * mMoreLoad is true while a load-more request is in flight, so updateListView appends and
	 * keeps the scroll position; mSortLoad, like isGetData, makes updateListView clear the adapter
	 * first.
	 */
	private boolean mSortLoad = false;

	/**
	 * Read once in onCreate; onNetworkChanged does not update it.
	 */
	private boolean mOnlineMode = false;

	/**
	 * Starts true so the first page replaces the adapter content; updateListView sets it back to
	 * false so later pages append.
	 */
	private boolean isGetData = true;

	// 当前的页数
	private int mPriceDescCurrPage = 1;
	/**
	 * Per-view page counters; onLoadMore raises them before a request and the failure paths lower
	 * them again.
	 */
	private int mNameDescCurrPage = 1;
	private int mPriceAscCurrPage = 1;
	private int mNameAscCurrPage = 1;
	/**
	 * Shared by all four views: it holds the page just requested, is then overwritten by the
	 * server's page, and is finally recomputed from the adapter's row count.
	 */
	private int mCurrPage = 1;
	// 每页的记录数
	private int mPageCount = 6;
	// 总记录数
	private String mTotalCount = "0";

	// 当前排序方式
	private String mSortKey = "";
	/**
	 * Together these pick the current view and form the order-by string; mNSortMode and mPSortMode
	 * keep each tab's last direction, so returning to a tab restores it.
	 */
	private String mSortMode = "";
	// 商品名排序方式
	private String mNSortMode = "";
	// 商品价格排序方式
	private String mPSortMode = "";

	/**
	 * getOrderBy joins a key and a mode with "_", e.g. SORT_KEY_NAME with SORT_MODE_ASC gives
	 * "p.NAME_ASC".
	 */
	private final static String SORT_KEY_PRICE = "p.PRICE";
	private final static String SORT_KEY_NAME = "p.NAME";
	private final static String SORT_MODE_ASC = "ASC";
	private final static String SORT_MODE_DESC = "DESC";

	/**
	 * Each flag records whether its view has already fetched its first page. Name-ascending starts
	 * true because onCreate loads it. Being passed as isFirstSort, the flag also decides whether
	 * the progress dialog is shown.
	 */
	private boolean mIsFirstPriceDescSort = false;
	private boolean mIsFirstNameDescSort = false;
	private boolean mIsFirstPriceAscSort = false;
	private boolean mIsFirstNameAscSort = true;

	private View mBottomMenu;
	private FrameLayout mFrameLayout;
	private PushNotificationView mPushNotificationView;

	private MyListView mCurrentView;
	private TextView mEmptyView;

	private ArrayList<DMProductEntity> mProductEntityList;
	private DMClassListAdapter mListViewAdapter;

	/**
	 * Hold the swiped row and its count between starting AddShoppingPopActivity and handling its
	 * result in onActivityResult.
	 */
	private DMProductEntity mSlippingDMProductEntity = new DMProductEntity();
	private int mProductQuantity = 1;

	/**
	 * A single header view is added to all four lists and stays hidden until a page of data is
	 * shown.
	 */
	private View headerView = null;
	/**
	 * Blank footer appended once every record is loaded, in place of the load-more footer.
	 */
	private View mEmptyFootView;

	
	/**
	 * 新手指导
	 */
	private View mNewGuideView;
	/**
	 * Static editor assigned on each checkFirstRun call.
	 */
	public static SharedPreferences.Editor mEditor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Title, tabs and lists are set up before getData, because the request asks getCurrentView
		// for the list that will receive the page.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dm_class_list_layout);
		mEmptyView = (TextView) findViewById(R.id.dm_class_list_empty_view);
		mEmptyView.setText(R.string.no_category_list_data);
		headerView = LayoutInflater.from(this).inflate(R.layout.product_list_head, null);

		mSelf = this;
		mHandler = new Handler();
		mDialog = new CarrefourProgressDialog(mSelf);
		// Checked only here; later network changes do not flip the mode.
		mOnlineMode = NetworkStatus.isNetworkAvailable(mSelf);

		mIntent = getIntent();
		mProductCategoryId = mIntent.getStringExtra("productCategoryId");
		mDMId = mIntent.getStringExtra("dmId");
		mTitleName = mIntent.getStringExtra("StartActivityTitle");

		// 初期排序方式
		mSortKey = SORT_KEY_NAME;
		// The initial state is name ascending, so the first request fills mNameAscListView; the
		// price tab opens descending the first time it is chosen.
		mSortMode = SORT_MODE_ASC;
		mNSortMode = SORT_MODE_ASC;
		mPSortMode = SORT_MODE_DESC;

		mPushNotificationView = (PushNotificationView) findViewById(R.id.push_view);
		mPushNotificationView.create();

		initTitleView();
		initTabView();

		// When offline the flag is cleared, so the first request below runs without a progress
		// dialog, and a later tap on name-ascending fetches again.
		if (!mOnlineMode)
		{
			mIsFirstNameAscSort = false;
			ToastUtil.showMessage(this, R.string.netwrok_error);
		}

		initListView();
		// isFinish is true only here, so cancelling this first dialog can close the screen;
		// requests started later pass false.
		getData(true, mIsFirstNameAscSort, mNameAscCurrPage);
	}

	/**
	 * 创建title
	 * 
	 */
	private void initTitleView() {
		mTitle = (Title) findViewById(R.id.dm_class_title_view);
		mTitle.create(null, null, mTitleName);
		mTitle.setBackButtonImage(R.drawable.return_bg);
		mTitle.hidePromptButton();
		mTitle.setBackButtonListener(mBackListener);
	}

	/**
	 * 创建商品排序页签
	 * 
	 */
	private void initTabView() {
		mTabLayout = (LinearLayout) findViewById(R.id.dm_class_tab);
		mSortedPriceLayout = (RelativeLayout) mTabLayout.findViewById(R.id.dm_tab_price_layout);
		mSortedPriceSign = (ImageView) mTabLayout.findViewById(R.id.dm_tab_price_sign);

		mSortedPriceLayout.setOnClickListener(mSortedPriceListener);

		mSortedNameLayout = (RelativeLayout) mTabLayout.findViewById(R.id.dm_tab_name_layout);
		mSortedNameSign = (ImageView) mTabLayout.findViewById(R.id.dm_tab_name_sign);

		mSortedNameLayout.setOnClickListener(mSortedNameListener);
	}

	/**
	 * 初始化ListView
	 * 
	 */
	private void initListView() {
		mPriceDescListView = (DragSortListView) findViewById(R.id.dm_class_price_desc_list_view);
		// These ids are the keys used by every switch statement in this class.
		mPriceDescListView.setId(0);
		mPriceDescListView.addHeaderView(headerView);
		mPriceDescListView.setSmoothScrollbarEnabled(true);
		mPriceDescListView.setAdapter(new DMClassListAdapter(mSelf, new ArrayList<DMProductEntity>(), mPriceDescListView));

		mPriceDescListView.isFootViewEnable(false);
		mPriceDescListView.setFootViewVisible(false);
		mPriceDescListView.setOnRefreshListener(mOnRefreshListener);
		mPriceDescListView.setOnItemClickListener(mOnItemClickListener);
		mPriceDescListView.setSlippingListener(mSlippingListener);

		mPriceAscListView = (DragSortListView) findViewById(R.id.dm_class_price_asc_list_view);
		mPriceAscListView.setId(1);
		mPriceAscListView.addHeaderView(headerView);
		mPriceAscListView.setSmoothScrollbarEnabled(true);
		mPriceAscListView.setAdapter(new DMClassListAdapter(mSelf, new ArrayList<DMProductEntity>(), mPriceAscListView));

		mPriceAscListView.isFootViewEnable(false);
		mPriceAscListView.setFootViewVisible(false);
		mPriceAscListView.setOnRefreshListener(mOnRefreshListener);
		mPriceAscListView.setOnItemClickListener(mOnItemClickListener);
		mPriceAscListView.setSlippingListener(mSlippingListener);

		mNameDescListView = (DragSortListView) findViewById(R.id.dm_class_name_desc_list_view);
		mNameDescListView.setId(2);
		mNameDescListView.addHeaderView(headerView);
		mNameDescListView.setSmoothScrollbarEnabled(true);
		mNameDescListView.setAdapter(new DMClassListAdapter(mSelf, new ArrayList<DMProductEntity>(), mNameDescListView));

		mNameDescListView.isFootViewEnable(false);
		mNameDescListView.setFootViewVisible(false);
		mNameDescListView.setOnRefreshListener(mOnRefreshListener);
		mNameDescListView.setOnItemClickListener(mOnItemClickListener);
		mNameDescListView.setSlippingListener(mSlippingListener);

		mNameAscListView = (DragSortListView) findViewById(R.id.dm_class_name_asc_list_view);
		mNameAscListView.setId(3);
		mNameAscListView.addHeaderView(headerView);
		mNameAscListView.setSmoothScrollbarEnabled(true);
		mNameAscListView.setAdapter(new DMClassListAdapter(mSelf, new ArrayList<DMProductEntity>(), mNameAscListView));

		mNameAscListView.isFootViewEnable(false);
		mNameAscListView.setFootViewVisible(false);

		mNameAscListView.setOnRefreshListener(mOnRefreshListener);
		mNameAscListView.setOnItemClickListener(mOnItemClickListener);
		mNameAscListView.setSlippingListener(mSlippingListener);

		mPriceDescription = (TextView) findViewById(R.id.dm_product_list_price_description);
		mPriceDescription.setText(R.string.dm_class_list_price_description);
		// The header is hidden until updateListView has rows to show.
		headerView.setVisibility(View.GONE);

		// Inflated once and reused as the end-of-list footer for whichever list finishes loading.
		mEmptyFootView = LayoutInflater.from(this).inflate(R.layout.all_prodcut_category_child_item, null);
		mEmptyFootView.setVisibility(View.INVISIBLE);
	}

	/**
	 * 获取当前视图
	 * 
	 */
	private MyListView getCurrentView() {
		// If no branch matches, the previous mCurrentView is returned, which is null before the
		// first match; the sort listeners always set a known key and mode, so in practice a branch
		// matches.
		if (mSortKey.equals(SORT_KEY_PRICE) && mSortMode.equals(SORT_MODE_DESC)) {
			mCurrentView = mPriceDescListView;
		} else if (mSortKey.equals(SORT_KEY_PRICE) && mSortMode.equals(SORT_MODE_ASC)) {
			mCurrentView = mPriceAscListView;
		} else if (mSortKey.equals(SORT_KEY_NAME) && mSortMode.equals(SORT_MODE_DESC)) {
			mCurrentView = mNameDescListView;
		} else if (mSortKey.equals(SORT_KEY_NAME) && mSortMode.equals(SORT_MODE_ASC)) {
			mCurrentView = mNameAscListView;
		}
		return mCurrentView;
	}

	/**
	 * 发送获取商品类别的产品列表请求
	 * @param isFinish 点击和返回键退出是否
	 * @param isFirstSort 是否第一次排序
	 * @param page 当前页数
	 */
	private void getData (boolean isFinish, boolean isFirstSort, final int page) {

		// Only a view's first fetch shows the modal dialog; load-more requests show the list
		// footer instead.
		if(isFirstSort){
			mDialog.setOnCancelListener(isFinish, mOnCancelListener);
			mDialog.setOnKeyListener(mOnKeyListener);
			mDialog.showProgressDialog(getResources().getString(R.string.progress_lodding));
		}

		mCurrPage = page;
		// The target list is captured now, so the result goes back to the list that asked for it
		// even if the user switches tabs while it loads.
		final GetBaseProductListLogic oGDPLL = new GetBaseProductListLogic();
		oGDPLL.setOrderBy(getOrderBy());
		oGDPLL.setProdcutCategoryId(mProductCategoryId);
		oGDPLL.setCurrPage(mCurrPage);
		oGDPLL.setPageCount(mPageCount);
		oGDPLL.setCurrList(getCurrentView());

		// 创建ASYNCTASK实例
		CarrefourAsyncTask oTask = new CarrefourAsyncTask() {

			protected void onPostExecute(CarrefourAsyncTaskData result) {

				// A null mSelf means onDestroy has run, and the views are no longer updated.
				if (mSelf == null) {
					return;
				}

				mDialog.closeProgressDialog();

				GetBaseProductListLogic oGDPLL = (GetBaseProductListLogic) result;
				DragSortListView oCurrList = (DragSortListView) oGDPLL.getCurrList();
				// Once a view's first page arrives while online, clearCache is called on the logic
				// object.
				if (isFirstSort) {
					if (mOnlineMode) {
						oGDPLL.clearCache();
					}
				}
				try {
					GetBaseProductListProtocol.ResultData resultData = oGDPLL.getResultData();

					if (!oGDPLL.isResponseParseOk()) {
						// A parse failure on page 1 shows the empty view. On a later page, the
						// requesting list's counter is stepped back one, so the next load-more
						// asks for the same page again.
						if(1 == mCurrPage){
							// 第一页时显示缺省页
							initEmptyView();
						}else{
							// 解析出错处理
							mListViewAdapter = (DMClassListAdapter) oCurrList.getInputAdapter();
							// The counter is chosen by the requesting list's id, not by the
							// current sort state.
							switch (oCurrList.getId()) {
							case 0:
								mPriceDescCurrPage--;
								mCurrPage = mPriceDescCurrPage;
								break;
							case 1:
								mPriceAscCurrPage--;
								mCurrPage = mPriceAscCurrPage;
								break;
							case 2:
								mNameDescCurrPage--;
								mCurrPage = mNameDescCurrPage;
								break;
							case 3:
								mNameAscCurrPage--;
								mCurrPage = mNameAscCurrPage;
								break;
							}
							mMoreLoad = false;
							oCurrList.onLoadMoreComplete();
							// 当记录总数不大于已加载的行数时
							if (Integer.valueOf(mTotalCount) <= mListViewAdapter.getCount()) {
								// If everything is already loaded, e.g. total 12 with 12 rows, the
								// blank footer replaces the loading one; otherwise the footer
								// stays visible and enabled, so a tap retries. A non-numeric total
								// makes Integer.valueOf throw, which lands in the catch below.
								oCurrList.removeFootView();
								oCurrList.addFooterView(mEmptyFootView);
							} else {
								// 提示用户网络故障,需要用户点击重试
								oCurrList.setFootViewVisible(true);
								oCurrList.isFootViewEnable(true);
							}
						}
						
					} else {
						// 记录总数
						mTotalCount = resultData.getTotalCount();
						// This server page is later replaced in updateListView by a value derived
						// from the row count.
						mCurrPage = resultData.getCurrPage();

						mProductEntityList = (ArrayList<DMProductEntity>) resultData
								.getEntityList();
						updateListView(oCurrList);
						// A late page for a list that is no longer selected is loaded into that
						// list's adapter but not made visible.
						if(oCurrList == getCurrentView()){
							setDisplayView(oCurrList);
						}

						if (mEmptyView != null) {
							mEmptyView.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					// Any exception, including a non-numeric total, clears the footer and ends a
					// pending load-more. The counter it rolls back is picked by the current sort
					// state, not by the requesting list.
					Log.d(TAG,"  Exception  ");
					mDialog.closeProgressDialog();
					final MyListView currentView = getCurrentView();
					if (currentView != null) {
						currentView.removeFootView();
					}

					if (mMoreLoad) {
						mMoreLoad = false;
						// currentView is final so the posted runnable can use it; it is non-null
						// here whenever mMoreLoad was set by onLoadMore.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								currentView.onLoadMoreComplete();
							}
						});
					}

					if (mSortKey.equals(SORT_KEY_PRICE) && mSortMode.equals(SORT_MODE_DESC)) {
						mPriceDescCurrPage--;
						mCurrPage = mPriceDescCurrPage;
					} else if (mSortKey.equals(SORT_KEY_PRICE) && mSortMode.equals(SORT_MODE_ASC)) {
						mPriceAscCurrPage--;
						mCurrPage = mPriceAscCurrPage;
					} else if (mSortKey.equals(SORT_KEY_NAME) && mSortMode.equals(SORT_MODE_DESC)) {
						mNameDescCurrPage--;
						mCurrPage = mNameDescCurrPage;
					} else if (mSortKey.equals(SORT_KEY_NAME) && mSortMode.equals(SORT_MODE_ASC)) {
						mNameAscCurrPage--;
						mCurrPage = mNameAscCurrPage;
					}

					// Keeps the shared page at 1 or more after a rollback; e.g. a counter dropped
					// from 1 to 0 still leaves mCurrPage at 1.
					if (mCurrPage < 1) {
						mCurrPage = 1;
					}
				}

			}
		};

		// 发送请求
		CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();
		oExecutor.execute(oTask, oGDPLL);
	}

	/**
	 * 设置显示视图
	 * 
	 * @param currentListView 当前视图
	 */
	private void setDisplayView(View currentListView) {
		// Hides all four lists and then shows the given one, so exactly that list is visible
		// afterwards.
		if (mPriceDescListView != null)
			mPriceDescListView.setVisibility(View.GONE);
		if (mPriceAscListView != null)
			mPriceAscListView.setVisibility(View.GONE);
		if (mNameDescListView != null)
			mNameDescListView.setVisibility(View.GONE);
		if (mNameAscListView != null)
			mNameAscListView.setVisibility(View.GONE);
		currentListView.setVisibility(View.VISIBLE);
	}

	/**
	 * 更新ListView
	 * 
	 */
	private void updateListView(View listView) {
		// The work is posted to the UI thread. While the user is touching the list, it re-posts
		// itself every 2000 ms so rows do not change under the finger. Fields such as
		// mProductEntityList are read when it finally runs, not when it is posted.
		final DragSortListView currentListView = (DragSortListView) listView;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				//Delay
				if (currentListView.isTouching()) {
					currentListView.postDelayed(this,2000);
				} else {

					mListViewAdapter = (DMClassListAdapter) currentListView.getInputAdapter();

					// After a first fetch or a sort load, the new page replaces the old rows
					// instead of being appended.
					if (mSortLoad || isGetData) {
						mListViewAdapter.clearData();
					}

					mListViewAdapter.addProductList(mProductEntityList);

					if (mListViewAdapter.getCount() != 0) {
						// The page is derived from rows loaded; with 6 per page, 12 rows give 12/6
						// = 2, and 14 rows give 14/6 + 1 = 3.
						if (mListViewAdapter.getCount() % mPageCount == 0) {
							// 根据已加载的记录数计算当前页数
							mCurrPage = mListViewAdapter.getCount() / mPageCount;
						} else {
							mCurrPage = mListViewAdapter.getCount() / mPageCount + 1;
						}

						currentListView.setFootViewVisible(false);
						if (mOnlineMode) {
							// Online, once loaded rows reach the total (e.g. 18 of 18), load-more
							// is disabled and the blank footer is added; offline, the footer stays
							// enabled so the user can retry.
							if (Integer.valueOf(mTotalCount) <= mListViewAdapter.getCount()) {
								currentListView.isFootViewEnable(false);
								currentListView.onLoadMoreComplete();
								currentListView.removeFootView();
								currentListView.addFooterView(mEmptyFootView);
							} else {
								currentListView.isFootViewEnable(true);
							}
						} else {
							currentListView.isFootViewEnable(true);
						}

						// After a load-more, the saved scroll position is restored so the list
						// does not jump; after a first page, it goes back to the top.
						if (mMoreLoad) {
							currentListView.onLoadMoreComplete();
							int scrollTop = currentListView.getScrollTop();
							int scrollPos = currentListView.getScrollPos();
							currentListView.setSelectionFromTop(scrollPos, scrollTop);
						} else {
							currentListView.setSelectionFromTop(0, 0);
							currentListView.setSelection(0);
						}
												
						currentListView.setStateIsNone();
						// The guide overlay appears only the first time any page is shown after
						// install, since checkFirstRun stores false on that call.
						addNewGuideView();
						headerView.setVisibility(View.VISIBLE);
					} else {
						// An empty result, including an empty first page, switches to the empty
						// view.
						initEmptyView();
					}
					// These flags are reset only after the page is applied, so a delayed run still
					// sees the values that were set when the request was made.
					mMoreLoad = false;
					mSortLoad = false;
					isGetData = false;
				}
			}
		});
	}

	/**
	 * 初始化缺省页
	 * 
	 */
	private void initEmptyView() {

		if (mPriceDescListView != null) {
			mPriceDescListView.setVisibility(View.GONE);
		}

		if (mPriceAscListView != null) {
			mPriceAscListView.setVisibility(View.GONE);
		}

		if (mNameDescListView != null) {
			mNameDescListView.setVisibility(View.GONE);
		}

		if (mNameAscListView != null) {
			mNameAscListView.setVisibility(View.GONE);
		}

		mEmptyView.setVisibility(View.VISIBLE);
		headerView.setVisibility(View.GONE);
	}

	/**
	 * 设置listHeader和無数据信息的显示
	 * @param list
	 */
	private void setHeaderAndEmptyView(ListView list) {
		// Chooses between header and empty text from the given list's adapter count, e.g. 0 rows
		// shows the empty text and hides the header.
		if (((DragSortListView)list).getInputAdapter().getCount() == 0) {
			headerView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			headerView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * 滑动操作单击button监听
	 */
	private DragSortListView.SlippingListener mSlippingListener = new DragSortListView.SlippingListener() {

		/**
		 * 滑动操作按钮的回调
		 * @param which 点击了第几行
		 * @param count 输入了几件商品
		 */
		@Override
		public void done(int which, int count) {

			// A swipe with a count of 0 adds nothing and starts no popup.
			if (getCurrentView() == null || count == 0) {
				return;
			}

			// All four ids share one path; the row index is shifted down by one before the entity
			// lookup.
			switch (getCurrentView().getId()) {
			case 0:
			case 1:
			case 2:
			case 3:
				DMProductEntity entity = (DMProductEntity) ((DragSortListView)getCurrentView())
						.getItemAtPosition(which - 1);
				if (entity != null) {
					Intent oIntent = new Intent(mSelf,
							AddShoppingPopActivity.class);
					oIntent.putExtra("productId", entity.productId);
					MobclickAgentUtil.
					onEvent(mSelf, "c1");
					// Request code 1 is the one onActivityResult checks before adding the product.
					startActivityForResult(oIntent, 1);
					// The entity and count are stored here and read later in
					// getShoppingListProductentity when the popup returns RESULT_OK.
					setDMProductEntity(entity);
					setProductQuantity(count);
				}
				break;
			}
		}
	};

	/**
	 * 设置滑动操作下的DM产品实体对象
	 * 
	 * @param entity 滑动操作下的DM产品实体对象
	 */
	private void setDMProductEntity (DMProductEntity entity) {
		mSlippingDMProductEntity = entity;
	}

	/**
	 * 设置商品数量
	 * 
	 * @param count 商品数量
	 */
	private int setProductQuantity (int count) {
		// A count of 0 is stored as 1; the returned value is the stored quantity.
		mProductQuantity = count;
		if (mProductQuantity == 0) {
			mProductQuantity = 1;
		}
		return mProductQuantity;
	}

	/**
	 * Sortlist加载更多
	 */
	private MyListView.OnRefreshListener mOnRefreshListener = new MyListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
		}

		@Override
		public void onLoadMore() {
			if (getCurrentView() == null && mMoreLoad) {
				return;
			}

			// Runs on the next handler turn. It steps the current view's counter forward, e.g.
			// name-ascending from 1 to 2, and requests that page.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					switch (getCurrentView().getId()) {
					case 0:
						mPriceDescCurrPage++;
						mCurrPage = mPriceDescCurrPage;
						break;
					case 1:
						mPriceAscCurrPage++;
						mCurrPage = mPriceAscCurrPage;
						break;
					case 2:
						mNameDescCurrPage++;
						mCurrPage = mNameDescCurrPage;
						break;
					case 3:
						mNameAscCurrPage++;
						mCurrPage = mNameAscCurrPage;
						break;
					}
					
					// The footer shows loading and is disabled, blocking repeat taps until
					// updateListView or a failure path enables it again.
					getCurrentView().setFootViewVisible(true);
					getCurrentView().isFootViewEnable(false);
					mMoreLoad = true;
					// isFirstSort is false, so no progress dialog is shown and no cancel listener
					// is installed for this request.
					getData(false, false, mCurrPage);
				}
			}, 0);
		}
	};

	/**
	 * 取消对话框的消息监听
	 */
	private DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {

		public void onCancel(DialogInterface dialog) {
			// The screen closes only when the dialog reports itself cancelable.
			if ((mDialog != null) && mDialog.getCancelable()) {
				finish();
			}
		}

	};

	/**
	 * 获取对话框的Key事件监听
	 */
	private DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Returning false leaves the back key to the dialog's normal handling; every other key
			// is consumed while loading.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return false;
			}

			return true;
		}
	};

	/**
	 * 返回按钮的监听
	 */
	private View.OnClickListener mBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * 对AllProductListActivity的商品列表进行item监听
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			boolean isOnclick = false;
			if (isOnclick || getCurrentView() == null) {
				return;
			}
			// Position 1 opens nothing; other positions are shifted down by one before lookup, as
			// in the swipe handler.
			if (position == 1) {
				return;
			}
			switch (getCurrentView().getId()) {
			case 0:
			case 1:
			case 2:
			case 3:
				DMProductEntity entity = (DMProductEntity) getCurrentView()
						.getItemAtPosition(position - 1);
				if (entity != null) {
					Intent intent = new Intent(mSelf, ProductDetailActivity.class);
					// Passes the type code 22, the name and the product id to the detail screen.
					intent.putExtra("StartActivityType", 22);
					intent.putExtra("name", entity.productName);
					intent.putExtra("productId", entity.productId);
					mSelf.startActivity(intent);
				}
				break;
			}
		}
	};

	/**
	 * 商品排序监听事件(商品名)
	 */
	private View.OnClickListener mSortedNameListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Taps are ignored while the progress dialog is showing in online mode, so no second
			// first-page request starts while one is loading.
			if ((mDialog != null) && mDialog.isShowing() && mOnlineMode) {
				return;
			}
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Tapping the active tab flips its direction, e.g. name ascending becomes
					// descending; coming from the price tab keeps the name tab's last direction
					// and only updates the arrow.
					if (mSortKey.equals(SORT_KEY_NAME)) {
						if (mNSortMode.equals(SORT_MODE_ASC)) {
							mNSortMode = SORT_MODE_DESC;
							mSortedNameSign.setBackgroundResource(R.drawable.sort_desc);
						} else {
							mNSortMode = SORT_MODE_ASC;
							mSortedNameSign.setBackgroundResource(R.drawable.sort_asc);
						}
					} else {
						mSortKey = SORT_KEY_NAME;
						if (mNSortMode.equals(SORT_MODE_ASC)) {
							mSortedNameSign.setBackgroundResource(R.drawable.sort_asc);
						} else {
							mSortedNameSign.setBackgroundResource(R.drawable.sort_desc);
						}
					}
					mSortMode = mNSortMode;

					mSortedPriceSign.setVisibility(View.INVISIBLE);
					mSortedNameSign.setVisibility(View.VISIBLE);
					mSortedPriceLayout
							.setBackgroundResource(R.drawable.tab_class_right_bg);
					mSortedNameLayout
							.setBackgroundResource(R.drawable.tab_class_left_s);

					// mSortKey and mSortMode have already changed, so getCurrentView now returns
					// the list being switched to, and its footer is reset before loading or
					// showing it.
					if (getCurrentView() != null) {

						getCurrentView().setFootViewVisible(false);
						getCurrentView().isFootViewEnable(false);

						// The first visit to a direction fetches its page counter's page, which is
						// 1 unless a failure rolled it back; later visits skip the network.
						if (!mIsFirstNameDescSort && mSortMode.equals(SORT_MODE_DESC)) {
							mIsFirstNameDescSort = true;
							isGetData = true;
							mSortLoad = false;
							getData(false, true, mNameDescCurrPage);
						} else if (!mIsFirstNameAscSort && mSortMode.equals(SORT_MODE_ASC)) {
							mIsFirstNameAscSort = true;
							isGetData = true;
							mSortLoad = false;
							getData(false, true, mNameAscCurrPage);
						} else {
							// Revisits only show the cached list; load-more is enabled when
							// counter*6 is below the total, e.g. 2*6 = 12 < 20. mTotalCount is the
							// total from the most recent successful response of any list.
							isGetData = false;
							mSortLoad = false;
							if(mNSortMode.equals(SORT_MODE_DESC)) {
								setDisplayView(mNameDescListView);
								if(mNameDescCurrPage*6 >= Integer.valueOf(mTotalCount)) {
									mNameDescListView.isFootViewEnable(false);
								} else {
									mNameDescListView.isFootViewEnable(true);
								}
								
								setHeaderAndEmptyView(mNameDescListView);
							} else if(mNSortMode.equals(SORT_MODE_ASC)) {
								setDisplayView(mNameAscListView);
								
								if(mNameAscCurrPage*6 >= Integer.valueOf(mTotalCount)) {
									mNameAscListView.isFootViewEnable(false);
								} else {
									mNameAscListView.isFootViewEnable(true);
								}
								
								setHeaderAndEmptyView(mNameAscListView);
							}
						}
					}
				}
			}, 0);
		}
	};

	/**
	 * 商品排序监听事件（价格）
	 */
	private View.OnClickListener mSortedPriceListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if ((mDialog != null) && mDialog.isShowing() && mOnlineMode) {
				return;
			}
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Same toggle rule as the name tab: tapping the active price tab flips
					// direction, while arriving from the name tab keeps the price tab's last
					// direction (descending at first).
					if (mSortKey.equals(SORT_KEY_PRICE)) {
						if (mPSortMode.equals(SORT_MODE_ASC)) {
							mPSortMode = SORT_MODE_DESC;
							mSortedPriceSign.setBackgroundResource(R.drawable.sort_desc);
						} else {
							mPSortMode = SORT_MODE_ASC;
							mSortedPriceSign.setBackgroundResource(R.drawable.sort_asc);
						}
					} else {
						mSortKey = SORT_KEY_PRICE;
						if (mPSortMode.equals(SORT_MODE_ASC)) {
							mSortedPriceSign.setBackgroundResource(R.drawable.sort_asc);
						} else {
							mSortedPriceSign.setBackgroundResource(R.drawable.sort_desc);
						}
					}
					mSortMode = mPSortMode;

					mSortedPriceSign.setVisibility(View.VISIBLE);
					mSortedNameSign.setVisibility(View.INVISIBLE);
					mSortedPriceLayout.setBackgroundResource(R.drawable.tab_class_right_s);
					mSortedNameLayout.setBackgroundResource(R.drawable.tab_class_left_bg);

					// As with the name tab, getCurrentView now returns the price list for the new
					// direction.
					if (getCurrentView() != null) {

						getCurrentView().setFootViewVisible(false);
						getCurrentView().isFootViewEnable(false);

						// Fetches each price direction's first page once; revisits follow the else
						// branch and only switch visibility.
						if (!mIsFirstPriceDescSort && mSortMode.equals(SORT_MODE_DESC)) {
							mIsFirstPriceDescSort = true;
							isGetData = true;
							mSortLoad = false;
							getData(false, true, mPriceDescCurrPage);
						} else if (!mIsFirstPriceAscSort && mSortMode.equals(SORT_MODE_ASC)) {
							mIsFirstPriceAscSort = true;
							isGetData = true;
							mSortLoad = false;
							getData(false, true, mPriceAscCurrPage);
						} else {
							isGetData = false;
							mSortLoad = false;
							if(mPSortMode.equals(SORT_MODE_DESC)) {
								
								setDisplayView(mPriceDescListView);
								
								// Enables load-more when fewer rows than the total have been paged
								// in, using the same counter*6 test as the name tab.
								if(mPriceDescCurrPage*6 >= Integer.valueOf(mTotalCount)) {
									mPriceDescListView.isFootViewEnable(false);
								} else {
									mPriceDescListView.isFootViewEnable(true);
								}
								
								setHeaderAndEmptyView(mPriceDescListView);
							} else if(mPSortMode.equals(SORT_MODE_ASC)) {
								setDisplayView(mPriceAscListView);
								
								if(mPriceAscCurrPage*6 >= Integer.valueOf(mTotalCount)) {
									mPriceAscListView.isFootViewEnable(false);
								} else {
									mPriceAscListView.isFootViewEnable(true);
								}
								
								setHeaderAndEmptyView(mPriceAscListView);
							}
						}
					}
				}
			}, 0);
		}
	};

	/**
	 * 获取排序条件
	 * 
	 * @return 排序条件
	 */
	private String getOrderBy() {
		// Sent to the server as the sort condition, e.g. "p.PRICE_DESC".
		return mSortKey + "_" + mSortMode;
	}

	/**
	 * 添加MenuView
	 * 
	 */
	private void addBottomMenu() {
		// onResume adds the menu and onPause removes it, so one copy is attached while the screen
		// is in front; the MenuView itself is created once and reused.
		mFrameLayout = (FrameLayout) findViewById(R.id.dm_class_list_framelayout);
		if (mMenuview == null) {
			mMenuview = new MenuView(this);
		}
		mBottomMenu = mMenuview.getMenuView();
		mFrameLayout.addView(mBottomMenu);
	}

	/**
	 * 移除MenuView
	 * 
	 */
	private void removeView() {
		mFrameLayout.removeView(mBottomMenu);
	}

	/**
	 * 重写onPause方法
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with addBottomMenu in onResume; removing here keeps the next resume from adding a
		// second copy.
		removeView();
		MobclickAgentUtil.onPause(this);
	}

	/**
	 * 重写onResume方法
	 */
	@Override
	protected void onResume() {
		super.onResume();
		addBottomMenu();
		if (mPushNotificationView != null) {
			mPushNotificationView.refrashPushView();
		}
		MobclickAgentUtil.onResume(this);
	}

	/**
	 * 重写onNewPushCome方法
	 */
	@Override
	protected void onNewPushCome(Intent intent) {
		// A new push refreshes the banner and, if a guide overlay exists, swaps in the variant
		// laid out for the banner.
		if (mPushNotificationView != null) {
			mPushNotificationView.refrashPushView();
		}

		if (mNewGuideView != null) {
			freshNewGuideView();
		}
	}

	/**
	 * 重写onDestroy方法
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mPushNotificationView != null) {
			mPushNotificationView.destroy();
		}

		mPushNotificationView = null;
		// mSelf is nulled last, so any request still running finds it null in onPostExecute and
		// returns without touching views.
		mDialog.cancelProgressDialog();
		mDialog = null;
		mSelf = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			// Only a result for request code 1, from the swipe popup, is handled. The "id" extra
			// names the target list, and a null return from addShoppingListProdcutData skips the
			// toast and the upload.
			if (requestCode == 1) {
				String textFrm = getString(R.string.product_detail_tips_add_shoppinglist);
				String text = String.format(textFrm, data.getStringExtra("name"));

				String listId = data.getStringExtra("id");
				ShoppingListProductEntity pEntity = getShoppingListProductentity(listId);
				ShoppingListEntity listEntity = ShoppingData.Instance().addShoppingListProdcutData(listId, pEntity);
				if (listEntity != null) {
					ShoppingData.Instance().setDataChanged();
					ToastUtil.showMessage(mSelf, text, Toast.LENGTH_SHORT);
					ShoppingData.Instance().startUploadTask(listEntity, null);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 网络状态变更监听事件
	 */
	@Override
	protected void onNetworkChanged() {
		super.onNetworkChanged();
		// mMenuview is created in onResume, so it is set once the screen has been resumed.
		mMenuview.updateMenuIcon();
	}

	/***
	 * 初始化listShoppingEntity
	 * 
	 * @return listShoppingEntity
	 */
	private ShoppingListProductEntity getShoppingListProductentity(String listId) {
		// Builds the list entry from the swiped product and its count. The in-shop fields are
		// "true"/"1" when getTerminalLocation returns 1 and "false"/"0" otherwise, and the source
		// id is the dmId taken from the starting intent.
		ShoppingListProductEntity entity = new ShoppingListProductEntity();
		entity.listId = listId;
		entity.productIsSelected = "0";
		entity.productIsCustom = "0";
		entity.productId = mSlippingDMProductEntity.productId;
		entity.productName = mSlippingDMProductEntity.productName;
		entity.productPrice = mSlippingDMProductEntity.productPrice;
		entity.productQuantity = mProductQuantity;
		entity.productUnit = mSlippingDMProductEntity.productUnit;
		entity.productRemark = "";
		entity.category_id = mSlippingDMProductEntity.productCategoryId;
		entity.category_name = mSlippingDMProductEntity.productCategoryName;
		entity.actionDate = StringFuncsUtil.getCurrentTime();
		entity.clientVersion = AppData.getClientVersion();
		entity.myShopId = UserData.getUserInfo().my_shop_id;
		entity.actionShopId = UserData.getUserInfo().shop_id;
		if(WifiConnectivityInfo.instance().getTerminalLocation() == 1) {
			entity.isInShop = "true";
			entity.isExist = "1";
		}else {
			entity.isInShop = "false";
			entity.isExist = "0";
		}
		entity.sourceType = "2";
		entity.sourceId = mDMId;
		return entity;
	}
	
	/**
	 * 检查是否第一次运行
	 * 
	 * @return false：非第一次运行 
	 */
	private boolean checkFirstRun() {
		
		// Returns true only on the first call after install, because the stored flag is set to
		// false in the same call; every later call returns false.
		boolean isFirstRun = true;
		
		SharedPreferences prefs = getSharedPreferences("ProductActivityFirstRun", 0);
		mEditor = prefs.edit();
		isFirstRun =  prefs.getBoolean("isFirstRun", true);
		
		if (isFirstRun) {
			mEditor.putBoolean("isFirstRun", false);
			mEditor.commit();
			isFirstRun = true;
		} else {
			isFirstRun = false;
		}
		
		return isFirstRun;
	}
	
	/**
	 * 添加新手指导页面
	 */
	private void addNewGuideView() {
		// The guide's layout depends on whether the push banner is shown; the overlay hides itself
		// when tapped but stays attached to the content view.
		if (checkFirstRun()) {
			mNewGuideView = new View(this);
			if (!mPushNotificationView.isShown()) {
				mNewGuideView = View.inflate(this, R.layout.newbie_guide_4_layout, null);
			} else {
				mNewGuideView = View.inflate(this, R.layout.newbie_guide_4_push_layout, null);
			}
			addContentView(mNewGuideView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			mNewGuideView.setVisibility(View.VISIBLE);
			mNewGuideView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mNewGuideView.getVisibility() == View.VISIBLE) {
						mNewGuideView.setVisibility(View.INVISIBLE);
					}
					
				}
			});
		}
	}
	
	/**
	 * 刷新新手指导页面
	 */
	private void freshNewGuideView() {
		// Acts only while the guide is visible. The old overlay is hidden, not removed, and a
		// push-banner variant is added on top with the same tap-to-hide behavior.
		if (mNewGuideView.getVisibility() == View.VISIBLE) {
			mNewGuideView.setVisibility(View.INVISIBLE);
			mNewGuideView = View.inflate(this, R.layout.newbie_guide_4_push_layout, null);
			addContentView(mNewGuideView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			mNewGuideView.setVisibility(View.VISIBLE);
			mNewGuideView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mNewGuideView.getVisibility() == View.VISIBLE) {
						mNewGuideView.setVisibility(View.INVISIBLE);
					}
					
				}
			});
		}
	}
}
