/*
 * Shows a list of second-level product categories passed in by the launching Intent, under a title
 * bar whose back button finishes the activity. onCreate reads the title, dm id, all-product flag
 * and category list from extras, then initView sets the layout, creates the push notification view
 * and builds the title and list. The bottom menu view is added to the frame layout in each
 * onResume and removed in each onPause. Push arrivals refresh the push view, and network changes
 * refresh the menu icons.
 */
package com.neusoft.carrefour.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.ProductCategoryEntity;
import com.neusoft.carrefour.ui.adapter.ProductSecondLevelCategoryAdapter;
import com.neusoft.carrefour.ui.view.MenuView;
import com.neusoft.carrefour.ui.view.PushNotificationView;
import com.neusoft.carrefour.ui.view.Title;
import com.neusoft.carrefour.util.MobclickAgentUtil;

import java.util.ArrayList;

public class ProductSecondLevelCategoryActivity extends BaseActivity {
    /**
     * The empty list is replaced in onCreate by the "secondProductCategoryList" extra, which is
     * null if the extra is absent.
     */
    private ArrayList<ProductCategoryEntity> mProductCategoryList = new ArrayList<ProductCategoryEntity>();
    private ListView mListView;
    private Title mTitle;
    private Intent mIntent;
    private View mEmptyFootView;
    private MenuView mMenuview;
    private View mBottomMenu;
    private FrameLayout mFrameLayout;
    private PushNotificationView mPushNotificationView;
    private String mDmTitle;
    private String mCurrentDmId;
    private boolean mIsAllProduct = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIntent = getIntent();
        mDmTitle = mIntent.getStringExtra("title");
        mCurrentDmId = mIntent.getStringExtra("dmId");
        // The extra key is literally "mIsAllProduct"; the flag and dm id are only passed on to the
        // adapter.
        mIsAllProduct = mIntent.getBooleanExtra("mIsAllProduct", false);
        mProductCategoryList = (ArrayList<ProductCategoryEntity>) mIntent
                .getSerializableExtra("secondProductCategoryList");

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPushNotificationView != null) {
            mPushNotificationView.refrashPushView();
        }
        addBottomMenu();
        MobclickAgentUtil.onResume(this);
    }

    /**
     * The MenuView is created once and reused, but its view is added on every resume; removeView
     * in onPause keeps the adds and removes paired.
     */
    private void addBottomMenu() {
        mFrameLayout = (FrameLayout) this
                .findViewById(R.id.product_second_level_framelayout);
        if (this.mMenuview == null) {
            this.mMenuview = new MenuView(this);
        }
        this.mBottomMenu = mMenuview.getMenuView();
        mFrameLayout.addView(this.mBottomMenu);
    }

    private void removeView() {
        mFrameLayout.removeView(this.mBottomMenu);
    }

    @Override
    protected void onNewPushCome(Intent intent) {
        if (mPushNotificationView != null) {
            mPushNotificationView.refrashPushView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaches the menu view so the next onResume does not add it to the frame layout a second
        // time.
        removeView();

        MobclickAgentUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mPushNotificationView != null) {
            mPushNotificationView.destroy();
        }
        mPushNotificationView = null;
    }

    private void initTitle() {
        mTitle = (Title) this
                .findViewById(R.id.product_second_level_category_title);
        mTitle.setTitle(mDmTitle);
        mTitle.setBackButtonImage(R.drawable.return_bg);
        mTitle.setBackButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ProductSecondLevelCategoryActivity.this.finish();
            }
        });
    }

    private void initView() {
        this.setContentView(R.layout.product_second_level_category);

        mPushNotificationView = (PushNotificationView) findViewById(R.id.push_view);
        // The push view must be created before onResume calls refrashPushView on it.
        mPushNotificationView.create();

        initTitle();
        initListView();
    }

    private void initListView() {
        mListView = (ListView) findViewById(R.id.product_second_level_category_list);
        ProductSecondLevelCategoryAdapter adapter = new ProductSecondLevelCategoryAdapter(
                this, mProductCategoryList, mCurrentDmId, mIsAllProduct);

        LayoutInflater inflater = LayoutInflater.from(this);
        // An invisible footer inflated from a child-item layout keeps one blank row of space below
        // the last category.
        mEmptyFootView = inflater.inflate(
                R.layout.all_prodcut_category_child_item, null);
        mEmptyFootView.setVisibility(View.INVISIBLE);
        // The footer is added before setAdapter, which older ListView versions require for footers
        // to appear.
        mListView.addFooterView(mEmptyFootView);

        mListView.setAdapter(adapter);
    }

    @Override
    protected void onNetworkChanged() {
        super.onNetworkChanged();
        mMenuview.updateMenuIcon();
    }
}
