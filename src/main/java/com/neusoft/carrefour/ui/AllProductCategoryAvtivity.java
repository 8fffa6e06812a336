/*
 * Shows the full list of product categories in one scrolling list. On create it inflates the
 * layout, starts the push banner, sets up the title and shows a progress dialog. It then starts an
 * asynchronous category fetch and attaches an adapter that holds an empty list. When the fetch
 * finishes, its callback replaces the list, hands it to the adapter and shows the empty-text view
 * if nothing came back. The bottom menu is built and attached in each onResume and detached in
 * onPause, so menuView holds the menu from the most recent resume.
 */
package com.neusoft.carrefour.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.ProductCategoryEntity;
import com.neusoft.carrefour.logic.GetBaseProductCategoryLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.ui.adapter.ProductCategoryAdapter;
import com.neusoft.carrefour.ui.dialog.CarrefourProgressDialog;
import com.neusoft.carrefour.ui.view.MenuView;
import com.neusoft.carrefour.ui.view.MyListView;
import com.neusoft.carrefour.ui.view.PushNotificationView;
import com.neusoft.carrefour.ui.view.Title;
import com.neusoft.carrefour.util.MobclickAgentUtil;

import java.util.ArrayList;

/**
 * 所有商品种类列表界面
 */
public class AllProductCategoryAvtivity extends BaseActivity {

	private Title mTitle;

	private MyListView mProductCategoryListView;
	ProductCategoryAdapter mAllProductCateforyAdapter = null;
	/**
	 * The fetch callback replaces this list rather than filling it, then passes the new list to
	 * the adapter through updateAdapter. The initial empty list only backs the adapter until the
	 * result arrives.
	 */
	private ArrayList<ProductCategoryEntity> mAllProductCategoryList = new ArrayList<ProductCategoryEntity>();

	// 列表为空时显示的View
	private TextView mEmptyView;

	private PushNotificationView mPushNotificationView;

	/**
	 * A blank footer row inflated from the category item layout and made INVISIBLE, so it takes
	 * one item's height at the bottom of the list without showing anything.
	 */
	private View mEmptyFootView;

	// 网络加载等待框
	private CarrefourProgressDialog mProceeDialog = null;

	private FrameLayout mFrameLayout;

	private MenuView menuView;

	private View view;

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	/**
	 * 初始化画面
	 */
	private void initView() {
		setContentView(R.layout.all_product_category_activity);
		mPushNotificationView = (PushNotificationView) findViewById(R.id.push_view);

		mPushNotificationView.create();

		initTitle();

		mProceeDialog = new CarrefourProgressDialog(this);
		// The fetch starts before the list view exists, but its callback uses
		// mAllProductCateforyAdapter, which initProductCategoryListView sets on the very next
		// line.
		getAllProductCategory();
		initProductCategoryListView();

	}

	/**
	 * Each call builds a new MenuView and adds its view to the frame. removeBottomView in onPause
	 * takes that same view out, so each resume/pause pair leaves at most this one menu attached.
	 */
	private void addBottomMenu() {
		mFrameLayout = (FrameLayout) findViewById(R.id.framelayout);
		menuView = new MenuView(this);
		view = menuView.getMenuView();
		mFrameLayout.addView(view);

	}

	private void removeBottomView() {
		mFrameLayout.removeView(view);
	}

	@Override
	protected void onPause() {
		super.onPause();
		removeBottomView();
		MobclickAgentUtil.onPause(this);
	}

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
	 * 当有新推送接收到后
	 * 
	 * @param intent
	 */
	protected void onNewPushCome(Intent intent) {
		if (mPushNotificationView != null) {
			mPushNotificationView.refrashPushView();
		}
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitle() {
		mTitle = (Title) findViewById(R.id.all_product_category_title);
		mTitle.setTitle(getString(R.string.product_category_title));
		mTitle.setBackButtonImage(R.drawable.return_bg);
		mTitle.setBackButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳回上一画面
				finish();
			}
		});
	}

	/**
	 * 商品种类列表
	 * 
	 */
	private void initProductCategoryListView() {

		mProductCategoryListView = (MyListView) findViewById(R.id.all_product_category_listview);
		mProductCategoryListView.setSmoothScrollbarEnabled(true);
		mProductCategoryListView.isFootViewEnable(false);
		mAllProductCateforyAdapter = new ProductCategoryAdapter(this,
				mAllProductCategoryList, null, true);
		mEmptyFootView = LayoutInflater.from(AllProductCategoryAvtivity.this)
				.inflate(R.layout.all_prodcut_category_child_item, null);
		mEmptyFootView.setVisibility(View.INVISIBLE);
		mProductCategoryListView.setAdapter(mAllProductCateforyAdapter);

		// The list's own footer is disabled and removed, then replaced by the invisible spacer
		// row.
		mProductCategoryListView.removeFootView();
		mProductCategoryListView.addFooterView(mEmptyFootView);

	}

	/**
	 * 获取所有商品种类
	 * 
	 */
	private void getAllProductCategory() {
		mProceeDialog.showProgressDialog(getString(R.string.loadding));
		GetBaseProductCategoryLogic oGPCL = new GetBaseProductCategoryLogic();
		oGPCL.setContext(this);

		CarrefourAsyncTask oTask = new CarrefourAsyncTask() {

			@Override
			protected void onPostExecute(CarrefourAsyncTaskData result) {
				// 更新ListView
				mProceeDialog.closeProgressDialog();
				GetBaseProductCategoryLogic oGPCL = (GetBaseProductCategoryLogic) result;

				// If reading the result throws, the trace is printed and the field keeps its
				// previous value, which on the first fetch is the initial empty list.
				try {
					mAllProductCategoryList = oGPCL.getResultData()
							.getProductCategoryList();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A null category list becomes an empty one, so updateAdapter and size() never see
				// null and the empty view is shown.
				if (mAllProductCategoryList == null) {
					mAllProductCategoryList = new ArrayList<ProductCategoryEntity>();
				}

				mAllProductCateforyAdapter
						.updateAdapter(mAllProductCategoryList);

				// The empty view is only ever made visible here and is not hidden again in this
				// class.
				if (mAllProductCategoryList.size() == 0) {

					initEmptyView();

				}

			}
		};

		CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();

		oExecutor.execute(oTask, oGPCL);

	}

	/**
	 * 初始化Empty View
	 */
	private void initEmptyView() {
		mEmptyView = (TextView) findViewById(R.id.all_product_category_empty_view);
		mEmptyView.setVisibility(View.VISIBLE);
		mEmptyView.setText(R.string.no_category_list_data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPushNotificationView != null) {
			mPushNotificationView.destroy();
		}
		mPushNotificationView = null;

		// Cancels the loading dialog in case the screen is destroyed while the fetch is still
		// running.
		mProceeDialog.cancelProgressDialog();
	}

	@Override
	public void registerNetworkListener() {
		super.registerNetworkListener();

	}

	@Override
	protected void onNetworkChanged() {
		super.onNetworkChanged();

		// Runs after the base class handling and refreshes the icon of the menu built in the last
		// onResume.
		menuView.updateMenuIcon();
	}

}
