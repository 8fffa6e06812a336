/*
 * Shows the products of one flyer (the "dmId" extra) and one product category in four lists, one
 * per sort order (price descending, price ascending, name descending, name ascending), with only
 * one list visible at a time. The two sort tabs set mSortKey and mSortMode, and getCurrentView
 * maps that pair to a list. getData sends a paged GetDmProductListLogic request for that list; its
 * onPostExecute stores the total count and the page's entities and calls updateListView, which
 * fills the list's adapter on the main thread. Each list keeps its own page counter and is fetched
 * once per sort, then only on load-more. Swiping a row opens AddShoppingPopActivity, and a
 * RESULT_OK reply adds the swiped product, with the swipe distance as its quantity, to the chosen
 * shopping list.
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

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.AppData;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.DMProductEntity;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.logic.GetDmProductListLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.net.protocol.GetDmProductListProtocol;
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
 * DM商品一覧Viewクラス
 * 
 */
public class DMClassListActivity extends BaseActivity {
	private static final String TAG = "DMClassListActivity";
	private static final boolean LOG = false;
	/**
	 * Set in onCreate and cleared in onDestroy; onPostExecute checks it so a response arriving
	 * after destroy is dropped.
	 */
	private DMClassListActivity mSelf;

	private Intent mIntent;
	private CarrefourProgressDialog mDialog;
	/**
	 * Created in onCreate; tab clicks, load-more and adapter updates are posted through it so they
	 * run after the current UI event.
	 */
	private Handler mHandler = null;

	/** 标题栏 */
	private Title mTitle;
	/** 头 */
	private TextView mPriceDescription;
	private LinearLayout mTabLayout;

	/** 价格 标签布局 */
	private RelativeLayout mSortedPriceLayout;
	/** 价格 标签 */
	private ImageView mSortedPriceSign;
	private RelativeLayout mSortedNameLayout;
	/** 名称 标签 */
	private ImageView mSortedNameSign;
	/** 学习画面 */
	private View mNewGuideView;

	/** 价格逆序的ListView */
	private DragSortListView mPriceDescListView;
	/** 名逆序ListView */
	private DragSortListView mNameDescListView;
	/** 价格升序ListView */
	private DragSortListView mPriceAscListView;
	/** 名称升序 */
	private DragSortListView mNameAscListView;

	/** 列表适配器 */
	private DMClassListAdapter mListViewAdapter;

	/**
	 * Static editor, assigned on each checkFirstRun call.
	 */
	public static SharedPreferences.Editor mEditor;
	/** 空画面 */
	private TextView mEmptyView;
	private String mTitleName;

	/** 先定义常量 */
	private static final String SORT_KEY_PRICE = "p.PRICE";
	/**
	 * Joined with a sort mode by getOrderBy, giving for example "p.NAME_ASC".
	 */
	private static final String SORT_KEY_NAME = "p.NAME";
	private static final String SORT_MODE_ASC = "ASC";
	private static final String SORT_MODE_DESC = "DESC";

	/**
	 * Last page returned by the server; written in onPostExecute and read later by the Runnable
	 * that updateListView posts.
	 */
	private ArrayList<DMProductEntity> mProductEntityList;
	/** 产品种类编号 */
	private String mProductCategoryId = "";
	/** 当前广告Id */
	private String mDmId = "";
	/**
	 * True while a load-more page is in flight; updateListView then appends and keeps the scroll
	 * position, and the failure paths roll back the page counter that was advanced.
	 */
	private boolean mMoreLoad = false;
	/**
	 * If either this or isGetData is true, updateListView clears the adapter before adding the
	 * fetched page.
	 */
	private boolean mSortLoad = false;
	/**
	 * Sampled once in onCreate; it decides whether tab taps are blocked by a showing dialog,
	 * whether the cache is cleared after a first-sort fetch, and how the load-more footer is set.
	 */
	private boolean mOnlineMode = false;
	private boolean isGetData = true;// 是不是需要获得数据
	/**
	 * 页码（价格逆向与名字逆向）
	 */
	private int mPriceDescCurrPage = 1;
	/**
	 * Per-list page counters; onLoadMore raises the one for the current list, and the failure
	 * paths lower it again.
	 */
	private int mNameDescCurrPage = 1;
	/**
	 * 页码（价格与名字）
	 */
	private int mPriceAscCurrPage = 1;
	private int mNameAscCurrPage = 1;
	/**
	 * 都可用的页面（其他）
	 */
	private int mCurrPage = 1;
	/**
	 * 每页显示的条数
	 */
	private int mPageCount = 6;
	// 总条数
	private String mTotalCount = "0";
	/**
	 * 排序
	 */
	private String mSortKey = "";
	/**
	 * Current direction, plus the direction last chosen on each tab, so that returning to a tab
	 * restores its direction instead of toggling it.
	 */
	private String mSortMode = "";
	private String mNSortMode = "";
	private String mPSortMode = "";

	/**
	 * 各排序方式是否已经取得过数据
	 */
	private boolean mIsFirstPriceDescSort = false;
	/**
	 * True once that sort's list has been requested; name ascending starts true because onCreate
	 * loads it, and it is set back to false when offline so a later tap fetches it.
	 */
	private boolean mIsFirstNameDescSort = false;
	private boolean mIsFirstPriceAscSort = false;
	private boolean mIsFirstNameAscSort = true;

	/** 商品数量 */
	private int mProductQuantity = 1;
	/** 切换的商品 */
	private DMProductEntity mSlippingDMProductEntity = new DMProductEntity();

	private FrameLayout mFrameLayout;
	private View mBottomMenu;
	private MenuView mMenuview;
	private PushNotificationView mPushNotificationView;
	/**
	 * Cache for getCurrentView, returned unchanged when the sort state matches no list.
	 */
	private MyListView mCurrentView;
	private View.OnClickListener mBackListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			finish();
		}
	};
	/** 分类标题 */
	private View headerView = null;
	/** 空数据列表 */
	private View mEmptyFootView;

	/**
	 * With the price tab already active, a tap toggles the price direction; otherwise it switches
	 * to price using the remembered direction. Example: from the default name ascending, the first
	 * tap shows price descending, the second shows price ascending.
	 */
	private View.OnClickListener mSortedPriceListener = new View.OnClickListener() {

		public void onClick(View v) {
			// 价格标签
			if (null != mDialog && mDialog.isShowing() && mOnlineMode) {
				return;
			}
			// Runs 50 ms later on the handler, so the tab drawables update in that later pass.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					if (mSortKey.equals(SORT_KEY_PRICE)) {
						if (mPSortMode.equals("ASC")) {
							mPSortMode = SORT_MODE_DESC;
							mSortedPriceSign
									.setBackgroundResource(R.drawable.sort_desc);
						} else {
							mPSortMode = "ASC";
							mSortedPriceSign
									.setBackgroundResource(R.drawable.sort_asc);
						}
					} else {
						mSortKey = SORT_KEY_PRICE;
						if (mPSortMode.equals("ASC")) {
							mSortedPriceSign
									.setBackgroundResource(R.drawable.sort_asc);
						} else {
							mSortedPriceSign
									.setBackgroundResource(R.drawable.sort_desc);
						}
					}
					// Must be set before getCurrentView below, which maps key and mode to a list.
					mSortMode = mPSortMode;

					mSortedPriceSign.setVisibility(View.VISIBLE);
					mSortedNameSign.setVisibility(View.INVISIBLE);
					mSortedPriceLayout
							.setBackgroundResource(R.drawable.tab_class_right_s);
					mSortedNameLayout
							.setBackgroundResource(R.drawable.tab_class_left_bg);

					if (getCurrentView() != null) {
						// Hides the footer of the list that is about to be shown.
						getCurrentView().setFootViewVisible(false);
						getCurrentView().isFootViewEnable(false);

						// First visit to this sort: the flag is set before the request so repeat
						// taps show the list instead of fetching again, and isGetData makes
						// updateListView replace the adapter's contents.
						if (!mIsFirstPriceDescSort
								&& mSortMode.equals(SORT_MODE_DESC)) {
							mIsFirstPriceDescSort = true;
							isGetData = true;
							mSortLoad = false;
							getData(false, true, mPriceDescCurrPage);
						} else if (!mIsFirstPriceAscSort
								&& mSortMode.equals(SORT_MODE_ASC)) {
							mIsFirstPriceAscSort = true;
							isGetData = true;
							mSortLoad = false;
							getData(false, true, mPriceAscCurrPage);
						} else {
							// Already fetched: show the cached list without a request and enable
							// load-more only if rows remain, using the shared mTotalCount.
							isGetData = false;
							mSortLoad = false;

							if (mPSortMode.equals(SORT_MODE_DESC)) {
								setDisplayView(mPriceDescListView);
								// Example: page 1 * 6 = 6 >= total 4 disables the footer; a total
								// of 20 enables it.
								if (mPriceDescCurrPage * mPageCount >= Integer
										.valueOf(mTotalCount)) {
									mPriceDescListView.isFootViewEnable(false);
								} else {
									mPriceDescListView.isFootViewEnable(true);
								}
								setHeaderAndEmptyView(mPriceDescListView);
							} else if (mPSortMode.equals(SORT_MODE_ASC)) {
								setDisplayView(mPriceAscListView);
								if (mPriceAscCurrPage * mPageCount >= Integer
										.valueOf(mTotalCount)) {
									mPriceAscListView.isFootViewEnable(false);
								} else {
									mPriceAscListView.isFootViewEnable(true);
								}
								setHeaderAndEmptyView(mPriceAscListView);
							}
						}
					}
				}
			}, 50);
		}
	};
	/** 名前ソート */
	private View.OnClickListener mSortedNameListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (null != mDialog && mDialog.isShowing() && mOnlineMode) {
				return;
			}
			// 名前 标签
			mHandler.postDelayed(new Runnable() {
				public void run() {

					// Toggles only when the name tab is already active; otherwise the remembered
					// mNSortMode is applied.
					if (mSortKey.equals(SORT_KEY_NAME)) {
						if (mNSortMode.equals(SORT_MODE_ASC)) {
							mNSortMode = SORT_MODE_DESC;
							mSortedNameSign
									.setBackgroundResource(R.drawable.sort_desc);
						} else {
							mNSortMode = SORT_MODE_ASC;
							mSortedNameSign
									.setBackgroundResource(R.drawable.sort_asc);
						}
					} else {
						mSortKey = SORT_KEY_NAME;
						if (mNSortMode.equals("ASC")) {
							mSortedNameSign
									.setBackgroundResource(R.drawable.sort_asc);
						} else {
							mSortedNameSign
									.setBackgroundResource(R.drawable.sort_desc);
						}
					}
					// Must precede getCurrentView, which depends on mSortKey and mSortMode.
					mSortMode = mNSortMode;
					mSortedPriceSign.setVisibility(View.INVISIBLE);
					mSortedNameSign.setVisibility(View.VISIBLE);
					mSortedPriceLayout
							.setBackgroundResource(R.drawable.tab_class_right_bg);
					mSortedNameLayout
							.setBackgroundResource(R.drawable.tab_class_left_s);
					if (getCurrentView() != null) {
						getCurrentView().setFootViewVisible(false);
						getCurrentView().isFootViewEnable(false);

						// First visit to this direction triggers a clearing fetch; later visits
						// reuse the list already filled.
						if (!mIsFirstNameDescSort && mSortMode.equals("DESC")) {
							mIsFirstNameDescSort = true;
							isGetData = true;
							mSortLoad = false;
							getData(false, true, mNameDescCurrPage);
						} else if (!mIsFirstNameAscSort && mSortMode.equals("ASC")) {
							mIsFirstNameAscSort = true;
							isGetData = true;
							mSortLoad = false;
							getData(false, true, mNameAscCurrPage);
						} else {
							// Shows the cached list and sets load-more from its page counter and
							// the total count.
							isGetData = false;
							mSortLoad = false;
							if (mNSortMode.equals(SORT_MODE_DESC)) {
								setDisplayView(mNameDescListView);
								if (mNameDescCurrPage * mPageCount >= Integer
										.valueOf(mTotalCount)) {
									mNameDescListView.isFootViewEnable(false);
								} else {
									mNameDescListView.isFootViewEnable(true);
								}
								setHeaderAndEmptyView(mNameDescListView);
							} else if (mNSortMode.equals(SORT_MODE_ASC)) {
								setDisplayView(mNameAscListView);
								if (mNameAscCurrPage * mPageCount >= Integer
										.valueOf(mTotalCount)) {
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
	 * Finishes the activity when the progress dialog is cancelled, but only if the dialog reports
	 * itself cancelable; getData passes its isFinish flag when installing this listener.
	 */
	private DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface arg0) {
			if (null != mDialog && mDialog.getCancelable()) {
				finish();
			}
		}
	};
	/** 除返回键以外的按键都被消费 */
	private DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener() {
		// Returning true consumes the key, so Back is the only key the dialog still handles.
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return false;
			} else {
				return true;
			}
		}
	};

	private MyListView.OnRefreshListener mOnRefreshListener = new MyListView.OnRefreshListener() {
		public void onRefresh() {
		}

		// Called by a list when the user scrolls to its end.
		public void onLoadMore() {
			if (getCurrentView() != null || !mMoreLoad) {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						// The ids 0–3 were given to the lists in initListView, so each case
						// advances only the counter of the list being scrolled and copies it into
						// mCurrPage.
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

						default:
							break;
						}

						getCurrentView().setFootViewVisible(true);
						// Disables further load-more triggers until the page arrives; getData is
						// called with isFirstSort false, so no blocking dialog appears.
						getCurrentView().isFootViewEnable(false);
						mMoreLoad = true;
						getData(false, false, mCurrPage);
					}
				}, 0);

			}
		}
	};

	/** 选项目单击监听器 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		// Opens ProductDetailActivity with the name and id of the tapped product; ids 0–3 cover
		// every sort list, and a null item opens nothing.
		public void onItemClick(AdapterView<?> arg0, View v, int position,
				long arg3) {
			boolean isOnclick = false;
			if (!isOnclick) {
				if (getCurrentView() != null && position != 1) {
					switch (getCurrentView().getId()) {
					case 0:
					case 1:
					case 2:
					case 3:
						DMProductEntity oDMPE = (DMProductEntity) getCurrentView()
								.getItemAtPosition(position - 1);
						if (null != oDMPE) {
							Intent oIntent = new Intent(mSelf,
									ProductDetailActivity.class);
							oIntent.putExtra("name", oDMPE.productName);
							oIntent.putExtra("productId", oDMPE.productId);
							mSelf.startActivity(oIntent);
						}
						break;

					default:
						break;
					}
				}
			}
		}
	};

	private DragSortListView.SlippingListener mSlippingListener = new DragSortListView.SlippingListener() {
		// A swipe with distance 0 does nothing; otherwise the swiped product is stored and its
		// distance becomes the quantity used when AddShoppingPopActivity returns with request code
		// 1.
		public void done(int position, int distance) {
			if (getCurrentView() != null) {
				if (distance == 0) {
					return;
				}
				switch (getCurrentView().getId()) {
				case 0:
				case 1:
				case 2:
				case 3:
					DMProductEntity oDMPE = (DMProductEntity) ((DragSortListView) getCurrentView())
							.getItemAtPosition(position - 1);
					if (null != oDMPE) {
						Intent oIntent = new Intent(mSelf,
								AddShoppingPopActivity.class);
						oIntent.putExtra("productId", oDMPE.productId);
						// Reports analytics event "c1" for each swipe that reaches a product.
						MobclickAgentUtil.onEvent(mSelf, "c1");
						startActivityForResult(oIntent, 1);
						setDMProductEntity(oDMPE);
						setProductQuantity(distance);
					}
					break;

				default:
					break;
				}
			}
		}
	};

	/**
	 * Sets up the views, reads the extras, applies the default sort and starts the first fetch;
	 * initListView must run before getData, because getCurrentView returns mNameAscListView, which
	 * initListView assigns.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dm_class_list_layout);
		mEmptyView = (TextView) findViewById(R.id.dm_class_list_empty_view);
		mEmptyView.setText(R.string.no_category_list_data);
		// 列表头布局
		headerView = LayoutInflater.from(DMClassListActivity.this).inflate(
				R.layout.product_list_head, null);
		mSelf = this;

		mHandler = new Handler();
		mDialog = new CarrefourProgressDialog(mSelf);
		mOnlineMode = NetworkStatus.isNetworkAvailable(mSelf);

		mIntent = getIntent();
		// Missing extras give null here, and these values are passed on to the request unchanged.
		mDmId = getIntent().getStringExtra("dmId");
		mProductCategoryId = mIntent.getStringExtra("productCategoryId");
		mTitleName = mIntent.getStringExtra("StartActivityTitle");

		// デフォルトの 名前 昇順
		mSortKey = SORT_KEY_NAME;
		mSortMode = SORT_MODE_ASC;
		// 名前昇順
		mNSortMode = "ASC";
		// 価格逆向
		mPSortMode = "DESC";

		/** 推送通知画面 */
		mPushNotificationView = (PushNotificationView) findViewById(R.id.push_view);
		mPushNotificationView.create();

		initTitleView();

		initTabView();
		// 查看网络
		if (!mOnlineMode) {
			// Offline, the first fetch runs without the blocking dialog, and name ascending is
			// left marked as not fetched so a later tap requests it again.
			mIsFirstNameAscSort = false;
			ToastUtil.showMessage(this, R.string.netwrok_error);
		}
		initListView();
		// 根据条件得到所要的数据
		getData(true, mIsFirstNameAscSort, mNameAscCurrPage);

	}

	private void initTitleView() {
		mTitle = (Title) findViewById(R.id.dm_class_title_view);
		mTitle.create(null, null, mTitleName);
		mTitle.setBackButtonImage(R.drawable.return_bg);
		mTitle.hidePromptButton();
		mTitle.setBackButtonListener(mBackListener);
	}

	/**
	 * Looks up the two sort tabs inside the tab layout and attaches the price and name listeners.
	 */
	private void initTabView() {
		mTabLayout = (LinearLayout) findViewById(R.id.dm_class_tab);

		mSortedPriceLayout = (RelativeLayout) mTabLayout
				.findViewById(R.id.dm_tab_price_layout);
		mSortedPriceSign = (ImageView) mTabLayout
				.findViewById(R.id.dm_tab_price_sign);
		mSortedPriceLayout.setOnClickListener(mSortedPriceListener);

		mSortedNameLayout = (RelativeLayout) mTabLayout
				.findViewById(R.id.dm_tab_name_layout);
		mSortedNameSign = (ImageView) mTabLayout
				.findViewById(R.id.dm_tab_name_sign);
		mSortedNameLayout.setOnClickListener(mSortedNameListener);
	}

	/**
	 * Each list is given an id from 0 to 3, which the switches in onLoadMore, the item and swipe
	 * listeners and onPostExecute use to tell the lists apart; every list gets its own empty
	 * adapter and starts with load-more off.
	 */
	private void initListView() {
		mPriceDescListView = (DragSortListView) findViewById(R.id.dm_class_price_desc_list_view);
		mPriceDescListView.setId(0);
		// 列表头布局加到ListView
		mPriceDescListView.addHeaderView(headerView);
		mPriceDescListView.setSmoothScrollbarEnabled(true);
		mPriceDescListView.setAdapter(new DMClassListAdapter(mSelf,
				new ArrayList<DMProductEntity>(), mPriceDescListView));
		mPriceDescListView.isFootViewEnable(false);
		mPriceDescListView.setFootViewVisible(false);
		mPriceDescListView.setOnRefreshListener(mOnRefreshListener);
		mPriceDescListView.setOnItemClickListener(mOnItemClickListener);
		mPriceDescListView.setSlippingListener(mSlippingListener);

		mPriceAscListView = (DragSortListView) findViewById(R.id.dm_class_price_asc_list_view);
		mPriceAscListView.setId(1);
		// 列表头布局加到ListView
		mPriceAscListView.addHeaderView(headerView);
		mPriceAscListView.setSmoothScrollbarEnabled(true);
		mPriceAscListView.setAdapter(new DMClassListAdapter(mSelf,
				new ArrayList<DMProductEntity>(), mPriceAscListView));
		mPriceAscListView.isFootViewEnable(false);
		mPriceAscListView.setFootViewVisible(false);
		mPriceAscListView.setOnRefreshListener(mOnRefreshListener);
		mPriceAscListView.setOnItemClickListener(mOnItemClickListener);
		mPriceAscListView.setSlippingListener(mSlippingListener);

		mNameDescListView = (DragSortListView) findViewById(R.id.dm_class_name_desc_list_view);
		mNameDescListView.setId(2);
		// 列表头布局加到ListView
		mNameDescListView.addHeaderView(headerView);
		mNameDescListView.setSmoothScrollbarEnabled(true);
		mNameDescListView.setAdapter(new DMClassListAdapter(mSelf,
				new ArrayList<DMProductEntity>(), mNameDescListView));
		mNameDescListView.isFootViewEnable(false);
		mNameDescListView.setFootViewVisible(false);
		mNameDescListView.setOnRefreshListener(mOnRefreshListener);
		mNameDescListView.setOnItemClickListener(mOnItemClickListener);
		mNameDescListView.setSlippingListener(mSlippingListener);

		mNameAscListView = (DragSortListView) findViewById(R.id.dm_class_name_asc_list_view);
		mNameAscListView.setId(3);
		// 列表头布局加到ListView
		mNameAscListView.addHeaderView(headerView);
		mNameAscListView.setSmoothScrollbarEnabled(true);
		mNameAscListView.setAdapter(new DMClassListAdapter(mSelf,
				new ArrayList<DMProductEntity>(), mNameAscListView));
		mNameAscListView.isFootViewEnable(false);
		mNameAscListView.setFootViewVisible(false);
		mNameAscListView.setOnRefreshListener(mOnRefreshListener);
		mNameAscListView.setOnItemClickListener(mOnItemClickListener);
		mNameAscListView.setSlippingListener(mSlippingListener);

		mPriceDescription = (TextView) findViewById(R.id.dm_product_list_price_description);
		// Logged in and inside a shop, the note names the current shop; otherwise it names the
		// user's own shop when that name is non-empty, and falls back to the generic text.
		if (UserData.isLogin() && DeviceInfo.isInShop(this)) {
			String priceDescription = String
					.format(getString(R.string.dm_class_list_price_description_dm),
							UserData.getUserInfo().shop_name);
			mPriceDescription.setText(priceDescription);
		} else {
			if (!"".equals(UserData.getUserInfo().my_shop_name)) {
				String priceDescription = String
						.format(getString(R.string.dm_class_list_price_description_dm),
								UserData.getUserInfo().my_shop_name);
				mPriceDescription.setText(priceDescription);
			} else {
				mPriceDescription
						.setText(R.string.dm_class_list_price_description);
			}
		}

		// 隐藏列表头
		headerView.setVisibility(View.GONE);
		
		mEmptyFootView = LayoutInflater.from(this).inflate(R.layout.all_prodcut_category_child_item, null);
		mEmptyFootView.setVisibility(View.INVISIBLE);
		
	}

	/**
	 *
	 * 函数名称:getCurrentView 功能描述:根据当前排序取得对应的列表
	 */
	private MyListView getCurrentView() {
		// 先判断价格降序
		if (mSortKey.equals(SORT_KEY_PRICE) && mSortMode.equals(SORT_MODE_DESC)) {
			mCurrentView = mPriceDescListView;
		} else if (mSortKey.equals(SORT_KEY_PRICE) && mSortMode.equals("ASC")) {
			mCurrentView = mPriceAscListView;
		} else if (mSortKey.equals(SORT_KEY_NAME) && mSortMode.equals("DESC")) {
			mCurrentView = mNameDescListView;
		} else if (mSortKey.equals(SORT_KEY_NAME) && mSortMode.equals("ASC")) {
			mCurrentView = mNameAscListView;
		}
		return mCurrentView;
	}

	/**
	 *     根据条件去的数据
	 * 
	 * @param isFinish
	 *               判断是退出画面按钮吗？
	 * @param isFirstSort
	 *               判断点击SORT是不是第一次啊
	 * @param page
	 */
	private void getData(boolean isFinish, boolean isFirstSort, int page) {
		// Only first-sort fetches show the blocking progress dialog; load-more and the offline
		// first fetch run without it.
		if (isFirstSort) {
			mDialog.setOnCancelListener(isFinish, mOnCancelListener);
			mDialog.setOnKeyListener(mOnKeyListener);
			mDialog.showProgressDialog(getResources().getString(
					R.string.progress_lodding));
		}

		mCurrPage = page;

		GetDmProductListLogic oGDPLL = new GetDmProductListLogic();
		// For example, price descending sends "p.PRICE_DESC".
		oGDPLL.setOrderBy(getOrderBy());
		oGDPLL.setDmId(mDmId);
		oGDPLL.setProdcutCategoryId(mProductCategoryId);
		oGDPLL.setCurrPage(mCurrPage);
		oGDPLL.setPageCount(mPageCount);
		// The target list travels with the request, so the response fills the list that asked for
		// it even if the user has switched tabs since.
		oGDPLL.setCurrList(getCurrentView());
		CarrefourAsyncTask oTask = new CarrefourAsyncTask() {
			@Override
			protected void onPostExecute(CarrefourAsyncTaskData result) {
				// Every response closes the dialog first, whatever its outcome.
				if (null != mSelf) {
					mDialog.closeProgressDialog();
					GetDmProductListLogic oGDPLL = (GetDmProductListLogic) result;

					// 逻辑
					DragSortListView oCurrList = (DragSortListView) oGDPLL
							.getCurrList();
					// The cache is cleared only for a first-sort fetch made online.
					if (isFirstSort && mOnlineMode) {
						// 清除缓存
						oGDPLL.clearCache();
					}
					try {
						GetDmProductListProtocol.ResultData resultData = oGDPLL.getResultData();

						// Parsing failed: on page 1 the empty view is shown; on a later page the
						// advanced counter of that list is rolled back, and the footer shows the
						// end row if all rows are already loaded.
						if (!oGDPLL.isResponseParseOk()) {
							// 第1ページ目でも
							if (1 == mCurrPage) {
								initEmptyView();
							} else {
								mListViewAdapter = (DMClassListAdapter) oCurrList
										.getInputAdapter();
								if (mMoreLoad) {
									switch (oCurrList.getId()) {
									case 0:
										mPriceDescCurrPage--;
										break;
									case 1:
										mPriceAscCurrPage--;
										break;
									case 2:
										mNameDescCurrPage--;
										break;
									case 3:
										mNameAscCurrPage--;
										break;
									default:
										break;
									}
									mMoreLoad = false;
								}
								// Example: total 12 with 12 rows in the adapter puts the end
								// footer in place; 12 with 6 rows re-enables load-more.
								if (Integer.valueOf(mTotalCount) <= mListViewAdapter
										.getCount()) {
									oCurrList.removeFootView();
									oCurrList.addFooterView(mEmptyFootView);
								} else {
									oCurrList.isFootViewEnable(true);
								}

							}
							mDialog.closeProgressDialog();
						} else {
							// Success: stores the total and page, then fills the list through
							// updateListView.
							mTotalCount = resultData.getTotalCount();
							mCurrPage = resultData.getCurrPage();
							mProductEntityList = (ArrayList<DMProductEntity>) resultData
									.getEntityList();
							// 详细数据
							updateListView(oCurrList);
							// 改变画面显示进行
							if (oCurrList == getCurrentView()) {
								setDisplayView(oCurrList);
							}
							if (null != mEmptyView) {
								mEmptyView.setVisibility(View.GONE);
							}

						}
					} catch (Exception e) {
						// Any exception while handling the result lands here; the counter rolled
						// back is the one for the sort selected now, not necessarily the list that
						// made the request.
						Log.d(TAG, "Exception e");
						mDialog.closeProgressDialog();
						final MyListView currentView = getCurrentView();
						if (null != currentView) {
							currentView.removeFootView();
						}

						if (mMoreLoad) {
							mMoreLoad = false;
							// Posted so the list finishes its load-more state after this callback
							// returns.
							mHandler.post(new Runnable() {
								public void run() {
									currentView.onLoadMoreComplete();
								}
							});
						}
						// 出现错误的时候返回
						if (mSortKey.equals(SORT_KEY_PRICE)
								&& mSortMode.equals(SORT_MODE_DESC)) {
							mPriceDescCurrPage--;
							mCurrPage = mPriceDescCurrPage;
						} else if (mSortKey.equals(SORT_KEY_PRICE)
								&& mSortMode.equals(SORT_MODE_ASC)) {
							mPriceAscCurrPage--;
							mCurrPage = mPriceAscCurrPage;
						} else if (mSortKey.equals(SORT_KEY_NAME)
								&& mSortMode.equals(SORT_MODE_DESC)) {
							mNameDescCurrPage--;
							mCurrPage = mNameDescCurrPage;
						} else if (mSortKey.equals(SORT_KEY_NAME)
								&& mSortMode.equals(SORT_MODE_ASC)) {
							mNameAscCurrPage--;
							mCurrPage = mNameAscCurrPage;
						}
						// Keeps the shared page at least 1; for example, a failure on page 1
						// brings the counter to 0 and mCurrPage back to 1.
						if (mCurrPage < 1) {
							mCurrPage = 1;
						}
					}
				}
			}
		};
		CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();
		// The logic object is both the request and the result; onPostExecute casts it back to
		// GetDmProductListLogic.
		oExecutor.execute(oTask, oGDPLL);
	}

	/**
	 *
	 * 函数名称:setDisplayView 功能描述:设置可视画面 处理过程: 输入参数: 返回信息: Exception:
	 */
	private void setDisplayView(View currentListView) {
		// 除了其他数据

		if (null != mPriceDescListView) {
			mPriceDescListView.setVisibility(View.GONE);
		}

		if (null != mPriceAscListView) {
			mPriceAscListView.setVisibility(View.GONE);
		}

		if (null != mNameDescListView) {
			mNameDescListView.setVisibility(View.GONE);
		}

		if (null != mNameAscListView) {
			mNameAscListView.setVisibility(View.GONE);
		}
		currentListView.setVisibility(View.VISIBLE);

	}

	/**
	 *
	 * 函数名称:updateListView 功能描述:ListView处理 处理过程: 输入参数: 返回信息: Exception:
	 */
	private void updateListView(View listView) {
		/** 详细数据 */
		final DragSortListView currentListView = (DragSortListView) listView;
		mHandler.post(new Runnable() {
			public void run() {
				if (currentListView.isTouching()) {
					currentListView.postDelayed(this, 2000);
				} else {
					mListViewAdapter = (DMClassListAdapter) currentListView
							.getInputAdapter();

					if (mSortLoad || isGetData) {
						mListViewAdapter.clearData();
					}
					mListViewAdapter.addProductList(mProductEntityList);

					if (mListViewAdapter.getCount() != 0) {
						// Derives the loaded page count from the row count: 14 rows at 6 per page
						// gives 14 % 6 = 2, so page 14 / 6 + 1 = 3; 12 rows gives exactly 2.
						int mod = mListViewAdapter.getCount() % mPageCount;
						mCurrPage = ((mod == 0) ? mListViewAdapter.getCount()
								/ mPageCount : mListViewAdapter.getCount()
								/ mPageCount + 1);
						currentListView.setFootViewVisible(false);
						// Online, load-more stays enabled only while rows remain, and reaching the
						// total swaps in the end footer; offline it is always enabled.
						if (mOnlineMode) {
							if (Integer.valueOf(mTotalCount) <= mListViewAdapter
									.getCount()) {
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
						// Load-more keeps the list where the user was; a fresh or sorted fill
						// jumps back to the top.
						if (mMoreLoad) {
							currentListView.onLoadMoreComplete();
							int scrollTop = currentListView.getScrollTop();
							int scrollPos = currentListView.getScrollPos();
							currentListView.setSelectionFromTop(scrollPos,
									scrollTop);
						} else {
							currentListView.setSelectionFromTop(0, 0);
							currentListView.setSelection(0);
						}
						currentListView.setStateIsNone();

						// Overlays the first-run guide after the first non-empty fill.
						addNewGuideView();

						headerView.setVisibility(View.VISIBLE);
					} else {// 列表中没有显示任何数据
						initEmptyView();
					}

					// Reset after every applied update so the next response appends unless a tab
					// sets isGetData again.
					mMoreLoad = false;
					mSortLoad = false;
					isGetData = false;
				}
			}
		});
	}

	/**
	 *
	 * 函数名称:initEmptyView 功能描述:如果是空的数据 处理过程: 输入参数: 返回信息: Exception:
	 */
	private void initEmptyView() {
		if (null != mPriceDescListView) {
			mPriceDescListView.setVisibility(View.GONE);
		}

		if (null != mPriceAscListView) {
			mPriceAscListView.setVisibility(View.GONE);
		}

		if (null != mNameDescListView) {
			mNameDescListView.setVisibility(View.GONE);
		}
		if (null != mNameAscListView) {
			mNameAscListView.setVisibility(View.GONE);
		}
		headerView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.VISIBLE);
	}

	/**
	 *
	 * 函数名称:setHeaderAndEmptyView 功能描述:设置头和空视图 处理过程: 输入参数: 返回信息: Exception:
	 */
	private void setHeaderAndEmptyView(ListView list) {
		if (((DragSortListView) list).getInputAdapter().getCount() == 0) {
			headerView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			headerView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		}
	}

	/**
	 *
	 * 函数名称:setDMProductEntity 功能描述:设置商品名称，出现滑动框 处理过程: 输入参数: 返回信息: Exception:
	 */
	private void setDMProductEntity(DMProductEntity entity) {
		mSlippingDMProductEntity = entity;
	}

	/**
	 *
	 * 函数名称:setProductQuantity 功能描述:设置产品数量 处理过程: 输入参数: 返回信息: Exception:
	 */
	private int setProductQuantity(int count) {

		mProductQuantity = count;
		if (mProductQuantity == 0) {
			mProductQuantity = 1;
		}
		return mProductQuantity;
	}

	/**
	 *    获取排序
	 * 
	 * @param
	 * @return
	 */
	private String getOrderBy() {

		return mSortKey + "_" + mSortMode;
	}

	/**
	 * The MenuView is created once and reused; its view is added on each resume and removed on
	 * pause, so it is never in the frame twice.
	 */
	private void addBottomMenu() {
		mFrameLayout = (FrameLayout) findViewById(R.id.dm_class_list_framelayout);
		if (null == mMenuview) {
			mMenuview = new MenuView(this);
		}
		mBottomMenu = mMenuview.getMenuView();
		mFrameLayout.addView(mBottomMenu);
	}

	private void removeView() {
		mFrameLayout.removeView(mBottomMenu);
	}

	/**
	 * Removes the bottom menu that onResume added.
	 */
	protected void onPause() {
		super.onPause();
		removeView();
		MobclickAgentUtil.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		addBottomMenu();

		if (null != mPushNotificationView) {
			mPushNotificationView.refrashPushView();
		}
		MobclickAgentUtil.onResume(this);
	}

	@Override
	protected void onNewPushCome(Intent intent) {
		if (null != mPushNotificationView) {
			mPushNotificationView.refrashPushView();
		}
		if (null != mNewGuideView) {
			freshNewGuideView();
		}
	}

	/**
	 * Clearing mSelf turns pending async callbacks into no-ops; the dialog is cancelled and
	 * released.
	 */
	public void onDestroy() {
		super.onDestroy();

		if (null != mPushNotificationView) {
			mPushNotificationView.destroy();
		}
		mPushNotificationView = null;

		mDialog.cancelProgressDialog();
		mDialog = null;

		mSelf = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK: {
			if (requestCode == 1) {
				String textFrm = this
						.getString(R.string.product_detail_tips_add_shoppinglist);

				String text = String.format(textFrm, data
						.getStringExtra("name"));
				String listId = data.getStringExtra("id");
				ShoppingListEntity listEntity = ShoppingData.Instance()
						.addShoppingListProdcutData(listId,
								getShoppingListProductentity(listId));
				// Only when the product was added is the data marked changed, the toast shown and
				// the list uploaded.
				if (null != listEntity) {
					ShoppingData.Instance().setDataChanged();
					ToastUtil.showMessage(mSelf, text, 0);
					ShoppingData.Instance().startUploadTask(listEntity, null);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 产生您所选择的产品
	 * 
	 * @param listId
	 * @return
	 */
	private ShoppingListProductEntity getShoppingListProductentity(String listId) {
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
		// A terminal location of 1 marks the entry as added inside the shop.
		if (WifiConnectivityInfo.instance().getTerminalLocation() == 1) {
			entity.isInShop = "true";
			entity.isExist = "1";
		} else {
			entity.isInShop = "false";
			entity.isExist = "0";
		}
		entity.sourceType = "2";
		entity.sourceId = mDmId;

		return entity;
	}

	/**
	 *
	 * 函数名称:checkFirstRun 功能描述:判断是否是第一次运行 处理过程: 输入参数: 返回信息: Exception:
	 */
	private boolean checkFirstRun() {
		// 获取SharedPreferences对象
		SharedPreferences sp = getSharedPreferences(
				"ProductActivityFirstRun", 0);
		mEditor = sp.edit();
		boolean isFirstRun = sp.getBoolean("isFirstRun", true);
		if (isFirstRun) {
			mEditor.putBoolean("isFirstRun", false);
			mEditor.commit();
			return true;
		}
		return false;
	}

	/*
	 *    刷新新手指南页面
	 */
	private void freshNewGuideView() {
		if (mNewGuideView.getVisibility() == View.VISIBLE) {
			mNewGuideView.setVisibility(View.INVISIBLE);
			mNewGuideView = View.inflate(this,
					R.layout.newbie_guide_4_push_layout, null);
			addContentView(mNewGuideView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			mNewGuideView.setVisibility(View.VISIBLE);
			mNewGuideView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mNewGuideView.getVisibility() == View.VISIBLE) {
						mNewGuideView.setVisibility(View.INVISIBLE);
					}
				}
			});
		}

	}

	/**
	 *
	 * 函数名称:addNewGuideView 功能描述:判断是否是第一次操作，如果是就增加学习画面 处理过程: 输入参数: 返回信息: Exception:
	 */
	private void addNewGuideView() {
		if (checkFirstRun()) {
			mNewGuideView = new View(this);
			mNewGuideView = View
					.inflate(this, R.layout.newbie_guide_4_layout, null);
			addContentView(mNewGuideView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			mNewGuideView.setVisibility(View.VISIBLE);
			mNewGuideView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mNewGuideView.getVisibility() == View.VISIBLE) {
						mNewGuideView.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	}

	@Override
	protected void onNetworkChanged() {
		super.onNetworkChanged();
		mMenuview.updateMenuIcon();
	}
}
