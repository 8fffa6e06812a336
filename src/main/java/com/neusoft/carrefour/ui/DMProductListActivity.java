/*
 * Shows a paged product list that can be sorted by name, price or category, each in either
 * direction, with one list view per combination so returning to a sort already loaded needs no new
 * request. The launching intent's StartActivityType picks the request: 26 uses
 * GetAdvInfoListForCommonLogic with type "adv", 24 uses GetRecommendMessageContentLogic, and any
 * other value uses GetDmProductListLogic keyed by dmId and dmCategoryId. Tab clicks, load-more
 * callbacks and onCreate all call getData. Its async callback stores the total, page and entities
 * in shared fields and then calls updateView, which fills the matching list on the main thread.
 * Swiping a row opens a quantity popup, and onActivityResult turns its result into a shopping list
 * entry built from the swiped product.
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
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.DMProductEntity;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.logic.GetAdvInfoListForCommonLogic;
import com.neusoft.carrefour.logic.GetDmProductListLogic;
import com.neusoft.carrefour.logic.GetRecommendMessageContentLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.net.protocol.GetAdvInfoListForCommonProtocol;
import com.neusoft.carrefour.net.protocol.GetDmProductListProtocol;
import com.neusoft.carrefour.net.protocol.GetRecommendMessageContentProtocol;
import com.neusoft.carrefour.networkstatus.NetworkStatus;
import com.neusoft.carrefour.networkstatus.WifiConnectivityInfo;
import com.neusoft.carrefour.ui.adapter.DMProductListAdapter;
import com.neusoft.carrefour.ui.dialog.CarrefourProgressDialog;
import com.neusoft.carrefour.ui.view.ClassListView;
import com.neusoft.carrefour.ui.view.DragSortListView;
import com.neusoft.carrefour.ui.view.MenuView;
import com.neusoft.carrefour.ui.view.MyListView;
import com.neusoft.carrefour.ui.view.PushNotificationView;
import com.neusoft.carrefour.ui.view.Title;
import com.neusoft.carrefour.ui.view.addressbook.StickyListHeadersAdapterWrapper;
import com.neusoft.carrefour.ui.view.addressbook.StickyListHeadersListView;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.carrefour.util.ShoppingListUtil;
import com.neusoft.carrefour.util.StringFuncsUtil;
import com.neusoft.carrefour.util.ToastUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * onCreate must run initTitleView, initTabView and initListView before the first getData, because
 * the listeners and callbacks use the views those methods look up and do not check them for null.
 */
public class DMProductListActivity extends BaseActivity {

    private static final String TAG = "DMProductListActivity";
    private final static boolean LOG = false;

    private Object mSyncObj = new Object();
    private DMProductListActivity mSelf;
    private Title mTitle;
    private LinearLayout mTabLayout;
    private ImageView mSortedPriceSign;
    private ImageView mSortedClassSign;
    private ImageView mSortedNameSign;
    private RelativeLayout mSortedPriceLayout;
    private RelativeLayout mSortedClassLayout;
    private RelativeLayout mSortedNameLayout;
    private TextView mPriceDescription;
    private Handler mHandler = null;
    private Intent mIntent;
    private TextView mEmptyView;
    /**
     * Both ids start empty and are read from the intent only on the DM branch of onCreate, so for
     * start types 26 and 24 the product detail screen receives an empty dmCategoryId.
     */
    private String mDMCategoryId = "";
    private String mDmId = "";
    private String mTitleName;
    private DMProductListAdapter mListViewAdapter;
    private ArrayList<DMProductEntity> mProductEntityList;
    /**
     * True while a load-more request is outstanding. The update methods read it to keep the scroll
     * position instead of jumping to the top, and then reset it; dealFailedData also resets it.
     */
    private boolean mMoreLoad = false;
    private boolean mSortLoad = false;
    /**
     * Read once in onCreate from NetworkStatus and never updated afterwards, including in
     * onNetworkChanged. It decides whether the cache is cleared and whether a list's footer is
     * ended at the total, for the whole life of the screen.
     */
    private boolean mOnlineMode = false;
    private boolean isGetData = true;

    /**
     * One-based page counters, one per list view. Load-more increments the counter of the visible
     * list, dealFailedData decrements it again, and the tab listeners multiply it by 6 to decide
     * whether that list may still load more.
     */
    private int mPriceDescCurrPage = 1;
    private int mClassDescCurrPage = 1;
    private int mNameDescCurrPage = 1;
    private int mPriceAscCurrPage = 1;
    private int mClassAscCurrPage = 1;
    private int mNameAscCurrPage = 1;
    /**
     * Page number of the request being sent. getData sets it, a successful response overwrites it
     * with the server's page, and the update methods then recompute it from the number of rows the
     * adapter holds.
     */
    private int mCurrPage = 1;
    /**
     * Page size sent with every request. The tab listeners use the literal 6 in their end-of-list
     * checks, so those checks agree with the update methods only while this stays 6.
     */
    private int mPageCount = 6;
    /**
     * Total item count, as a decimal string, from the most recent successful response; all six
     * lists share it. Every comparison parses it with Integer.valueOf, so a non-numeric value
     * throws NumberFormatException at that point.
     */
    private String mTotalCount = "0";

    /**
     * Inflated once and kept invisible; it is added as a list's last footer in place of the
     * load-more footer once that list holds the whole total.
     */
    private View mEmptyFootView; // EmptyView布局

    /**
     * initListView gives the four flat lists the ids 0 to 3. The item-click, swipe and load-more
     * switches depend on exactly those ids.
     */
    private DragSortListView mPriceDescListView;
    private DragSortListView mPriceAscListView;
    private DragSortListView mNameDescListView;
    private DragSortListView mNameAscListView;
    /**
     * Category containers. The inner StickyListHeadersListView of each, with id 4 or 5, is what
     * getCurrentView returns and what receives load-more callbacks; the container is what
     * setDisplayView shows or hides.
     */
    private ClassListView mClassDescListView;
    private ClassListView mClassAscListView;

    private StickyListHeadersListView mClassDescView;
    private StickyListHeadersListView mClassAscView;

    /**
     * getOrderBy joins a sort key and a sort mode with an underscore. For example, p.PRICE and
     * DESC give p.PRICE_DESC, and updateClassListView compares the returned order string against
     * p.CATEGORY_DESC.
     */
    private static final String SORT_KEY_NAME = "p.NAME";
    private static final String SORT_KEY_PRICE = "p.PRICE";
    private static final String SORT_KEY_CATEGORY = "p.CATEGORY";

    private static final String SORT_MODE_ASC = "ASC";
    private static final String SORT_MODE_DESC = "DESC";

    /**
     * mSortKey and mSortMode together name the active list. The three per-tab modes remember each
     * tab's last direction, so coming back to a tab restores that direction instead of flipping
     * it.
     */
    private String mSortKey = "";
    private String mSortMode = "";
    private String mNSortMode = ""; // 名称排序方式
    private String mPSortMode = ""; // 价格排序方式
    private String mCSortMode = ""; // 品类排序方式

    /**
     * Each flag turns true the first time its list is requested, after which selecting that sort
     * only shows the already filled list. Name ascending starts true because onCreate loads that
     * list itself; when offline, onCreate resets it so a later tab click still loads it with the
     * dialog.
     */
    private boolean mIsFirstPriceDescSort = false;
    private boolean mIsFirstClassDescSort = false;
    private boolean mIsFirstNameDescSort = false;
    private boolean mIsFirstPriceAscSort = false;
    private boolean mIsFirstClassAscSort = false;
    private boolean mIsFirstNameAscSort = true;

    private String mOrderBy; // 升序还是降序

    private CarrefourProgressDialog mDialog;

    private View currList; // 当前显示的列表

    private StickyListHeadersAdapterWrapper mClassListViewAdapter;

    /**
     * Quantity and product captured by the swipe listener before the add popup opens.
     * onActivityResult builds the shopping list entry from them, so they hold the last swiped row
     * until the next swipe replaces them.
     */
    private int mProductQuantity = 1;
    private DMProductEntity mSlippingDMProductEntity = new DMProductEntity();

    /**
     * Stays -1 when the intent carries no StartActivityType. Only 26 and 24 are special-cased
     * anywhere in this class; every other value follows the DM path.
     */
    private int mStartType = -1;
    private String mAdvId = "";
    private String mPushId = "";

    /**
     * A single inflated header that is added to all four flat lists. It stays GONE until a list
     * has rows, and initEmptyView hides it again.
     */
    private View headerView = null;
    // 广播
    private PushNotificationView mPushNotificationView;
    // 记录第一次进入产品列表
    public static SharedPreferences.Editor mEditor; // 编辑配置
    /**
     * Null until the first-run guide is added; onNewPushCome refreshes the guide only when this is
     * non-null.
     */
    private View mNewGuideView;

    /**
     * 返回按钮监听器
     */
    private View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * 商品排序按钮监听器
     */

    private View.OnClickListener mSortedPriceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click is ignored only while the dialog is up and mOnlineMode is true; the name
            // tab below ignores it whenever the dialog is showing.
            if (mDialog != null && mDialog.isShowing() && mOnlineMode) {
                return;
            }
            // Posting with zero delay runs the tab switch on the main thread queue after the click
            // returns. The runnable updates the sort state before calling getCurrentView, so every
            // later call inside it sees the newly selected list.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clicking the tab that is already active flips its direction. Arriving from
                    // another tab keeps the direction the price tab had last time, which starts as
                    // DESC.
                    if (mSortKey.equals(SORT_KEY_PRICE)) {
                        if (mPSortMode.equals(SORT_MODE_ASC)) {
                            mPSortMode = SORT_MODE_DESC;
                            mSortedPriceSign
                                    .setBackgroundResource(R.drawable.sort_desc);
                        } else {
                            mPSortMode = SORT_MODE_ASC;
                            mSortedPriceSign
                                    .setBackgroundResource(R.drawable.sort_asc);
                        }
                    } else {
                        mSortKey = SORT_KEY_PRICE;
                        if (mPSortMode.equals(SORT_MODE_ASC)) {
                            mSortedPriceSign
                                    .setBackgroundResource(R.drawable.sort_asc);
                        } else {
                            mSortedPriceSign
                                    .setBackgroundResource(R.drawable.sort_desc);
                        }
                    }

                    // From here on mSortMode equals the price tab's direction, so getCurrentView
                    // and getOrderBy both point at the price list in that direction.
                    mSortMode = mPSortMode;

                    // Only the active tab shows a direction arrow and the selected background; the
                    // price tab uses the right-hand tab drawables.
                    mSortedPriceSign.setVisibility(View.VISIBLE);
                    mSortedClassSign.setVisibility(View.INVISIBLE);
                    mSortedNameSign.setVisibility(View.INVISIBLE);

                    mSortedPriceLayout
                            .setBackgroundResource(R.drawable.tab_three_right_s);
                    mSortedClassLayout
                            .setBackgroundResource(R.drawable.tab_three_center_bg);
                    mSortedNameLayout
                            .setBackgroundResource(R.drawable.tab_three_left_bg);

                    // Guards the casts below. getCurrentView returns null only when no key and
                    // mode pair has matched yet.
                    if (null == getCurrentView()) {
                        return;
                    }
                    ((MyListView) getCurrentView()).setFootViewVisible(false);
                    ((MyListView) getCurrentView()).isFootViewEnable(false);
                    // The first selection of each direction fetches that list with the dialog
                    // shown and the footer cleared. Each price direction is therefore requested
                    // once, and later selections go to the else branch.
                    if ((!mIsFirstPriceDescSort) && (mSortMode.equals(SORT_MODE_DESC))) {
                        // 价格降序第一次点击
                        mIsFirstPriceDescSort = true;
                        isGetData = true;
                        mSortLoad = false;
                        // The counter is still 1 at the first selection, so this requests page 1.
                        getData(false, true, mPriceDescCurrPage);
                    } else if ((!mIsFirstPriceAscSort) && (mSortMode.equals(SORT_MODE_ASC))) {
                        // 价格升序第一次点击
                        mIsFirstPriceAscSort = true;
                        isGetData = true;
                        mSortLoad = false;
                        getData(false, true, mPriceAscCurrPage);
                    } else {
                        // For an already loaded list, it is shown without a request and its footer
                        // is decided from its page counter. For example, page 2 with total "15"
                        // gives 12 < 15, so the footer stays enabled; page 3 gives 18 >= 15, which
                        // disables it.
                        isGetData = false;
                        mSortLoad = false;
                        if (mPSortMode.equals(SORT_MODE_DESC)) {
                            setDisplayView(mPriceDescListView);
                            if ((mPriceDescCurrPage * 6) >= Integer.valueOf(
                                    mTotalCount).intValue()) {
                                mPriceDescListView.isFootViewEnable(false);
                            } else {
                                mPriceDescListView.isFootViewEnable(true);
                            }
                            // Shows the empty text instead of the header when the selected list's
                            // adapter has no rows.
                            setHeaderAndEmptyView(mPriceDescListView);
                        } else if (mPSortMode.equals(SORT_MODE_ASC)) {
                            setDisplayView(mPriceAscListView);
                            if ((mPriceAscCurrPage * 6) >= Integer.valueOf(
                                    mTotalCount).intValue()) {
                                mPriceAscListView.isFootViewEnable(false);
                            } else {
                                mPriceAscListView.isFootViewEnable(true);
                            }
                            setHeaderAndEmptyView(mPriceAscListView);
                        }
                    }
                }
            }, 0);
        }
    };

    /**
     * Same toggle and first-load pattern as the price tab, applied to categories, whose direction
     * starts as ASC. The active view here is the inner sticky list, so the footer calls go to
     * mClassDescView or mClassAscView while setDisplayView receives the container.
     */
    private View.OnClickListener mSortedClassListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDialog != null && mDialog.isShowing() && mOnlineMode) {
                return;
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSortKey.equals(SORT_KEY_CATEGORY)) {
                        if (mCSortMode.equals(SORT_MODE_ASC)) {
                            mCSortMode = SORT_MODE_DESC;
                            mSortedClassSign
                                    .setBackgroundResource(R.drawable.sort_desc);
                        } else {
                            mCSortMode = SORT_MODE_ASC;
                            mSortedClassSign
                                    .setBackgroundResource(R.drawable.sort_asc);
                        }
                    } else {
                        mSortKey = SORT_KEY_CATEGORY;
                        if (mCSortMode.equals(SORT_MODE_ASC)) {
                            mSortedClassSign
                                    .setBackgroundResource(R.drawable.sort_asc);
                        } else {
                            mSortedClassSign
                                    .setBackgroundResource(R.drawable.sort_desc);
                        }
                    }

                    mSortMode = mCSortMode;

                    mSortedPriceSign.setVisibility(View.INVISIBLE);
                    mSortedClassSign.setVisibility(View.VISIBLE);
                    mSortedNameSign.setVisibility(View.INVISIBLE);

                    mSortedPriceLayout
                            .setBackgroundResource(R.drawable.tab_three_right_bg);
                    mSortedClassLayout
                            .setBackgroundResource(R.drawable.tab_three_center_s);
                    mSortedNameLayout
                            .setBackgroundResource(R.drawable.tab_three_left_bg);

                    if (null == getCurrentView()) {
                        return;
                    }
                    ((StickyListHeadersListView) getCurrentView())
                            .setFootViewVisible(false);
                    ((StickyListHeadersListView) getCurrentView())
                            .isFootViewEnable(false);
                    // Category lists follow the same first-load rule. Their pages come from
                    // mClassDescCurrPage and mClassAscCurrPage, which only the category lists' own
                    // load-more listeners advance.
                    if ((!mIsFirstClassDescSort)
                            && (mSortMode.equals(SORT_MODE_DESC))) {
                        // 品类降序第一次点击
                        mIsFirstClassDescSort = true;
                        isGetData = true;
                        mSortLoad = false;
                        getData(false, true, mClassDescCurrPage);
                    } else if ((!mIsFirstClassAscSort)
                            && (mSortMode.equals(SORT_MODE_ASC))) {
                        // 品类升序第一次点击
                        mIsFirstClassAscSort = true;
                        isGetData = true;
                        mSortLoad = false;
                        getData(false, true, mClassAscCurrPage);
                    } else {
                        isGetData = false;
                        mSortLoad = false;
                        if (mCSortMode.equals(SORT_MODE_DESC)) {
                            setDisplayView(mClassDescListView);
                            if ((mClassDescCurrPage * 6) >= Integer.valueOf(
                                    mTotalCount).intValue()) {
                                mClassDescView.isFootViewEnable(false);
                            } else {
                                mClassDescView.isFootViewEnable(true);
                            }
                            setHeaderAndEmptyView(mClassDescView);
                        } else if (mCSortMode.equals(SORT_MODE_ASC)) {
                            setDisplayView(mClassAscListView);
                            if ((mClassAscCurrPage * 6) >= Integer.valueOf(
                                    mTotalCount).intValue()) {
                                mClassAscView.isFootViewEnable(false);
                            } else {
                                mClassAscView.isFootViewEnable(true);
                            }
                            setHeaderAndEmptyView(mClassAscView);

                        }
                    }
                }
            }, 0);
        }
    };

    /**
     * Same pattern for names, whose direction starts as ASC. Because mIsFirstNameAscSort starts
     * true, the first-load branch for ascending fires only when onCreate found no network.
     */
    private View.OnClickListener mSortedNameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDialog != null && mDialog.isShowing()) {
                return;
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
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
                        if (mNSortMode.equals(SORT_MODE_ASC)) {
                            mSortedNameSign
                                    .setBackgroundResource(R.drawable.sort_asc);
                        } else {
                            mSortedNameSign
                                    .setBackgroundResource(R.drawable.sort_desc);
                        }
                    }

                    mSortMode = mNSortMode;

                    mSortedPriceSign.setVisibility(View.INVISIBLE);
                    mSortedClassSign.setVisibility(View.INVISIBLE);
                    mSortedNameSign.setVisibility(View.VISIBLE);

                    mSortedPriceLayout
                            .setBackgroundResource(R.drawable.tab_three_right_bg);
                    mSortedClassLayout
                            .setBackgroundResource(R.drawable.tab_three_center_bg);
                    mSortedNameLayout
                            .setBackgroundResource(R.drawable.tab_three_left_s);

                    if (null == getCurrentView()) {
                        return;
                    }
                    ((MyListView) getCurrentView()).setFootViewVisible(false);
                    ((MyListView) getCurrentView()).isFootViewEnable(false);

                    if ((!mIsFirstNameDescSort)
                            && (mSortMode.equals(SORT_MODE_DESC))) {
                        // 名称降序第一次点击

                        mIsFirstNameDescSort = true;
                        isGetData = true;
                        mSortLoad = false;

                        getData(false, true, mNameDescCurrPage);
                    } else if ((!mIsFirstNameAscSort)
                            && (mSortMode.equals(SORT_MODE_ASC))) {
                        // 名称升序第一次点击
                        mIsFirstNameAscSort = true;
                        isGetData = true;
                        mSortLoad = false;
                        getData(false, true, mNameAscCurrPage);
                    } else {
                        isGetData = false;
                        mSortLoad = false;
                        if (mNSortMode.equals(SORT_MODE_DESC)) {
                            setDisplayView(mNameDescListView);
                            if ((mNameDescCurrPage * 6) >= Integer.valueOf(
                                    mTotalCount).intValue()) {
                                mNameDescListView.isFootViewEnable(false);
                            } else {
                                mNameDescListView.isFootViewEnable(true);
                            }
                            setHeaderAndEmptyView(mNameDescListView);
                        } else if (mNSortMode.equals(SORT_MODE_ASC)) {
                            setDisplayView(mNameAscListView);
                            if ((mNameAscCurrPage * 6) >= Integer.valueOf(
                                    mTotalCount).intValue()) {
                                mNameAscListView.isFootViewEnable(false);
                            } else {
                                mNameAscListView.isFootViewEnable(true);
                            }
                            setHeaderAndEmptyView(mNameAscListView);
                        }
                    }
                }
            }, 0);
        }
    };

    // 重写cancel 方法 按back 取消返回按钮
    private DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // When the progress dialog is cancelled while it is cancelable, the whole activity
            // finishes.
            if (mDialog != null && mDialog.getCancelable()) {
                finish();
            }
        }
    };

    /**
     * Returning false for Back leaves the key to the dialog, which can cancel it and so reach
     * mOnCancelListener. Returning true consumes every other key while the dialog is shown.
     */
    private DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return false;
            }
            return true;
        }
    };

    /**
     * Shared by the four flat lists. Pull-to-refresh does nothing here, and load-more advances a
     * counter only for ids 0 to 3, which is why the category lists get their own listeners.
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
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Advances the page counter of the visible flat list and copies it into
                    // mCurrPage. For example, name ascending on page 1 requests page 2.
                    // dealFailedData undoes the increment if handling the response throws.
                    switch (getCurrentView().getId()) {
                    case 0:
                        mPriceDescCurrPage += 1;
                        mCurrPage = mPriceDescCurrPage;
                        break;
                    case 1:
                        mPriceAscCurrPage += 1;
                        mCurrPage = mPriceAscCurrPage;
                        break;
                    case 2:
                        mNameDescCurrPage += 1;
                        mCurrPage = mNameDescCurrPage;
                        break;
                    case 3:
                        mNameAscCurrPage += 1;
                        mCurrPage = mNameAscCurrPage;
                        break;
                    default:
                        break;
                    }

                    ((MyListView) getCurrentView()).setFootViewVisible(true);
                    ((MyListView) getCurrentView()).isFootViewEnable(false);
                    // Marks the request as load-more so the update keeps the scroll position.
                    // getData is called without the dialog and without clearing the cache.
                    mMoreLoad = true;
                    getData(false, false, mCurrPage);
                }
            }, 0);
        }
    };

    /**
     * ListView的View列表监听事件
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v,
                int position, long id) {
            boolean isOnclick = false;
            if (!isOnclick) {
                // Clicks reported at position 1 are ignored, and the entity is read one position
                // before the reported one.
                if (null == getCurrentView() || position == 1) {
                    return;
                }
                // Only the flat lists, ids 0 to 3, open the detail screen; this listener is not
                // set on the category lists.
                switch (getCurrentView().getId()) {
                case 0:
                case 1:
                case 2:
                case 3:
                    DMProductEntity entity = (DMProductEntity) ((MyListView) getCurrentView())
                            .getItemAtPosition(position - 1);
                    if (entity != null) {
                        // 进入产品详情页
                        Intent intent = new Intent(mSelf,
                                ProductDetailActivity.class);
                        // The detail screen gets type 22 and a dmType that matches the sourceType
                        // written in getShoppingListProductentity: "1" with the advId for start
                        // type 26, "3" with both push ids for 24, and "2" with the dmId otherwise.
                        intent.putExtra("StartActivityType", 22);
                        if (mStartType == 26) {
                            intent.putExtra("dmType", "1");
                            intent.putExtra("advId", mAdvId);
                        } else if (mStartType == 24) {
                            intent.putExtra("dmType", "3");
                            intent.putExtra("PushMsgId", mPushId);
                            intent.putExtra("PushAdvId", mAdvId);
                        } else {
                            intent.putExtra("dmType", "2");
                            intent.putExtra("dmId", mDmId);
                        }
                        intent.putExtra("dmCategoryId", mDMCategoryId);
                        intent.putExtra("name", entity.productName);
                        intent.putExtra("productId", entity.productId);
                        mSelf.startActivity(intent);
                    }
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * 滑动监听事件
     */
    private DragSortListView.SlippingListener mSlippingListener = new DragSortListView.SlippingListener() {
        // The count becomes the product quantity, and a zero count is ignored here. Only the flat
        // lists carry this listener, and the entity is read at which - 1, the same offset as in
        // the item click.
        @Override
        public void done(int which, int count) {
            if (null == getCurrentView() || count == 0) {
                return;
            }

            switch (getCurrentView().getId()) {

            case 0:
            case 1:
            case 2:
            case 3:
                DMProductEntity entity = (DMProductEntity) ((DragSortListView) getCurrentView())
                        .getItemAtPosition(which - 1);
                if (entity != null) {

                    Intent oIntent = new Intent(mSelf, AddShoppingPopActivity.class);
                    oIntent.putExtra("productId", entity.productId);
                    MobclickAgentUtil.onEvent(mSelf, "c1");

                    // Request code 1 is the only code onActivityResult handles. The entity and
                    // quantity are stored just after starting the popup, and onActivityResult
                    // reads them.
                    startActivityForResult(oIntent, 1);
                    setDMProductEntity(entity);
                    setProductQuantity(count);
                }
                break;
            default:
                break;
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dm_product_list_layout);

        // 添加为空页面
        mEmptyView = (TextView) findViewById(R.id.dm_product_list_empty_view);
        mEmptyView.setText(R.string.no_category_list_data);
        // The header is inflated before initListView runs, because that method adds it to every
        // flat list.
        headerView = LayoutInflater.from(this).inflate(
                R.layout.product_list_head, null);
        mSelf = this;
        mHandler = new Handler();
        // Must exist before the first getData, which calls the dialog directly; onDestroy cancels
        // it and clears the field.
        mDialog = new CarrefourProgressDialog(mSelf);
        // 显示模式
        mOnlineMode = NetworkStatus.isNetworkAvailable(mSelf);

        mIntent = getIntent();

        // Only the extras of the chosen branch are read; the other ids keep their empty-string
        // defaults. getStringExtra yields null when an extra is absent.
        mStartType = mIntent.getIntExtra("StartActivityType", -1);
        mTitleName = mIntent.getStringExtra("StartActivityTitle");
        // 26：广告，24：推送推荐，其他：DM
        if (mStartType == 26) {
            mAdvId = getIntent().getStringExtra("advId");
        } else if (mStartType == 24) {
            mPushId = getIntent().getStringExtra("PushMsgId");
            mAdvId = getIntent().getStringExtra("PushAdvId");
        } else {
            mDmId = mIntent.getStringExtra("dmId");
            mDMCategoryId = mIntent.getStringExtra("dmCategoryId");
        }

        // The initial sort is name ascending, which matches mIsFirstNameAscSort starting true.
        // Price keeps DESC and category ASC for their first selection.
        mSortKey = SORT_KEY_NAME;
        mSortMode = SORT_MODE_ASC;
        mNSortMode = SORT_MODE_ASC;
        mPSortMode = SORT_MODE_DESC;
        mCSortMode = SORT_MODE_ASC;

        // 广播
        mPushNotificationView = (PushNotificationView) findViewById(R.id.push_view);
        // create() is paired with destroy() in onDestroy; the view is refreshed on every resume
        // and on every new push.
        mPushNotificationView.create();

        initTitleView();
        initTabView();
        if (!mOnlineMode) {
            mIsFirstNameAscSort = false;
            ToastUtil.showMessage(this, R.string.netwrok_error);
        }

        initListView();
        // Loads page 1 of name ascending. The true argument is only passed on to the dialog with
        // the cancel listener, and the dialog appears only while mIsFirstNameAscSort is still
        // true, that is, online.
        getData(true, mIsFirstNameAscSort, mNameAscCurrPage);

    }

    /**
     * The title shows the StartActivityTitle extra, and its back button finishes the activity.
     */
    private void initTitleView() {
        mTitle = (Title) findViewById(R.id.dm_product_title_view);
        mTitle.create(null, null, mTitleName);
        mTitle.setBackButtonImage(R.drawable.return_bg);
        mTitle.hidePromptButton();
        mTitle.setBackButtonListener(mBackListener);
    }

    /**
     * The three tabs are found inside the tab layout and wired to their sort listeners. The sign
     * and layout fields must be set here before any of those listeners runs.
     */
    private void initTabView() {
        mTabLayout = (LinearLayout) findViewById(R.id.dm_product_tab);
        mSortedPriceLayout = (RelativeLayout) mTabLayout
                .findViewById(R.id.dm_tab_price_layout);
        mSortedPriceSign = (ImageView) mTabLayout
                .findViewById(R.id.dm_tab_price_sign);
        mSortedPriceLayout.setOnClickListener(mSortedPriceListener);

        mSortedClassLayout = (RelativeLayout) mTabLayout
                .findViewById(R.id.dm_tab_class_layout);
        mSortedClassSign = (ImageView) mTabLayout
                .findViewById(R.id.dm_tab_class_sign);
        mSortedClassLayout.setOnClickListener(mSortedClassListener);

        mSortedNameLayout = (RelativeLayout) mTabLayout
                .findViewById(R.id.dm_tab_name_layout);
        mSortedNameSign = (ImageView) mTabLayout
                .findViewById(R.id.dm_tab_name_sign);
        mSortedNameLayout.setOnClickListener(mSortedNameListener);
    }

    /**
     * 初始化列表
     */
    private void initListView() {

        // 添加为空页面
        mEmptyFootView = LayoutInflater.from(this).inflate(
                R.layout.all_prodcut_category_child_item, null);
        // Starts invisible and is used only as the last footer once a list is fully loaded.
        mEmptyFootView.setVisibility(View.INVISIBLE);
        // 价格降序
        mPriceDescListView = (DragSortListView) findViewById(R.id.dm_product_price_desc_list_view);
        // This id drives every switch on getCurrentView().getId(). Ids 0 to 3 here and 4 and 5 on
        // the category views must stay distinct.
        mPriceDescListView.setId(0);
        mPriceDescListView.setSmoothScrollbarEnabled(true);
        mPriceDescListView.isFootViewEnable(false);
        mPriceDescListView.setFootViewVisible(false);
        mPriceDescListView
                .setOnRefreshListener(mOnRefreshListener);
        // The same click, swipe and load-more listeners are shared by all four flat lists, which
        // tell each other apart by id.
        mPriceDescListView.setOnItemClickListener(mOnItemClickListener);
        mPriceDescListView.setSlippingListener(mSlippingListener);
        mPriceDescListView.addHeaderView(headerView);
        // Each flat list gets its own adapter over a new empty list, so each sort keeps its own
        // loaded pages.
        mPriceDescListView.setAdapter(new DMProductListAdapter(this,
                new ArrayList<DMProductEntity>(), mPriceDescListView));

        // 价格升序
        mPriceAscListView = (DragSortListView) findViewById(R.id.dm_product_price_asc_list_view);
        mPriceAscListView.setId(1);
        mPriceAscListView.addHeaderView(headerView);
        mPriceAscListView.setSmoothScrollbarEnabled(true);
        mPriceAscListView.setAdapter(new DMProductListAdapter(this,
                new ArrayList<DMProductEntity>(), mPriceAscListView));
        mPriceAscListView.isFootViewEnable(false);
        mPriceAscListView.setFootViewVisible(false);
        mPriceAscListView.setOnRefreshListener(mOnRefreshListener);
        mPriceAscListView.setOnItemClickListener(mOnItemClickListener);
        mPriceAscListView.setSlippingListener(mSlippingListener);

        // 名称降序
        mNameDescListView = (DragSortListView) findViewById(R.id.dm_product_name_desc_list_view);
        mNameDescListView.setId(2);
        mNameDescListView.addHeaderView(headerView);
        mNameDescListView.setSmoothScrollbarEnabled(true);
        mNameDescListView.setAdapter(new DMProductListAdapter(this,
                new ArrayList<DMProductEntity>(), mNameDescListView));
        mNameDescListView.isFootViewEnable(false);
        mNameDescListView.setFootViewVisible(false);
        mNameDescListView
                .setOnRefreshListener(mOnRefreshListener);
        mNameDescListView.setOnItemClickListener(this.mOnItemClickListener);
        mNameDescListView.setSlippingListener(mSlippingListener);

        // 名称升序
        mNameAscListView = (DragSortListView) findViewById(R.id.dm_product_name_asc_list_view);
        mNameAscListView.setId(3);
        mNameAscListView.addHeaderView(headerView);
        mNameAscListView.setSmoothScrollbarEnabled(true);
        mNameAscListView.setAdapter(new DMProductListAdapter(this,
                new ArrayList<DMProductEntity>(), mNameAscListView));
        mNameAscListView.isFootViewEnable(false);
        mNameAscListView.setFootViewVisible(false);
        mNameAscListView
                .setOnRefreshListener(mOnRefreshListener);
        mNameAscListView.setOnItemClickListener(this.mOnItemClickListener);
        mNameAscListView.setSlippingListener(mSlippingListener);

        // 品类分类列表-降序
        mClassDescListView = (ClassListView) findViewById(R.id.dm_product_class_desc_list_layout);
        // The inner sticky list is what gets the id, the footer settings and the load-more
        // listener; the container is only shown or hidden.
        mClassDescView = mClassDescListView.getMyClassView();
        mClassDescView.setId(4);
        mClassDescView.setSmoothScrollbarEnabled(true);
        mClassDescView.isFootViewEnable(false);
        mClassDescView.setFootViewVisible(false);
        mClassDescView
                .setOnRefreshListener(new MyListView.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                    }

                    @Override
                    public void onLoadMore() {
                        // Unlike the shared listener, this increments the category page counter
                        // directly and requests that page. For example, after page 1 the next
                        // load-more asks for page 2.
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mClassDescView.setFootViewVisible(true);
                                mClassDescView.isFootViewEnable(false);
                                mMoreLoad = true;
                                mClassDescCurrPage += 1;
                                getData(false, false, mClassDescCurrPage);
                            }
                        }, 0);
                    }
                });

        // 品类分类列表-升序
        mClassAscListView = (ClassListView) findViewById(R.id.dm_product_class_asc_list_layout);
        mClassAscView = mClassAscListView.getMyClassView();
        mClassAscView.setId(5);
        mClassAscView.setSmoothScrollbarEnabled(true);
        mClassAscView.isFootViewEnable(false);
        mClassAscView.setFootViewVisible(false);
        mClassAscView
                .setOnRefreshListener(new MyListView.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                    }

                    @Override
                    public void onLoadMore() {
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mClassAscView.setFootViewVisible(true);
                                mClassAscView.isFootViewEnable(false);
                                mMoreLoad = true;
                                mClassAscCurrPage += 1;
                                getData(false, false, mClassAscCurrPage);
                            }
                        }, 0);
                    }
                });

        mPriceDescription = (TextView) findViewById(R.id.dm_product_list_price_description);
        // The price note names the shop the user is logged into while in a shop. Otherwise it
        // names the user's own shop when my_shop_name is not the empty string, and otherwise it
        // shows the generic text.
        if (UserData.isLogin() && DeviceInfo.isInShop(this)) {
            String priceDescription = String
                    .format(getString(R.string.dm_class_list_price_description_dm),
                            UserData.getUserInfo().shop_name);
            mPriceDescription.setText(priceDescription);
        } else if (!"".equals(UserData.getUserInfo().my_shop_name)) {
            String priceDescription = String
                    .format(getString(R.string.dm_class_list_price_description_dm),
                            UserData.getUserInfo().my_shop_name);
            mPriceDescription.setText(priceDescription);
        } else {
            mPriceDescription
                    .setText(R.string.dm_class_list_price_description);
        }

        // Stays GONE until updateListView or updateClassListView has rows to show.
        headerView.setVisibility(View.GONE);
    }

    private View mCurrentView;

    /**
     * Maps the active key and mode to its view, returning the inner sticky list for categories.
     * The result is also kept in mCurrentView, so when no pair matches the view chosen last is
     * returned, or null before any match.
     */
    private View getCurrentView() {
        if ((mSortKey.equals(SORT_KEY_PRICE)) && (mSortMode.equals(SORT_MODE_DESC))) {
            mCurrentView = mPriceDescListView;

        } else if ((mSortKey.equals(SORT_KEY_PRICE)) && (mSortMode.equals(SORT_MODE_ASC))) {
            mCurrentView = mPriceAscListView;

        } else if ((mSortKey.equals(SORT_KEY_CATEGORY))
                && (mSortMode.equals(SORT_MODE_DESC))) {
            mCurrentView = mClassDescView;

        } else if ((mSortKey.equals(SORT_KEY_CATEGORY))
                && (mSortMode.equals(SORT_MODE_ASC))) {
            mCurrentView = mClassAscView;

        } else if ((mSortKey.equals(SORT_KEY_NAME)) && (mSortMode.equals(SORT_MODE_DESC))) {
            mCurrentView = mNameDescListView;

        } else if ((mSortKey.equals(SORT_KEY_NAME)) && (mSortMode.equals(SORT_MODE_ASC))) {
            mCurrentView = mNameAscListView;
        }
        return mCurrentView;
    }

    /**
     * Starts an async request for one page of the active sort. isFirstSort decides whether the
     * progress dialog appears and, online on the DM path, whether the cache is cleared; isFinish
     * is only passed on with the cancel listener. Each callback closes the dialog and sends the
     * result to updateView, initEmptyView or dealFailedData.
     */
    private void getData(boolean isFinish, boolean isFirstSort, int page) {
        if (isFirstSort) {
            mDialog.setOnCancelListener(isFinish, mOnCancelListener);
            mDialog.setOnKeyListener(mOnKeyListener);
            mDialog.showProgressDialog(this.getResources().getString(
                    R.string.progress_lodding));

        }

        // The callbacks below compare against the field mCurrPage as it stands when they run, not
        // against this page argument.
        mCurrPage = page;
        if (mStartType == 26) {
            // Start type 26 sends mAdvId, type "adv", the page, the page size and the order
            // string. The callback stores the result's order string in mOrderBy, which decides
            // which category list is filled.
            final GetAdvInfoListForCommonLogic oGAILFCL = new GetAdvInfoListForCommonLogic();
            oGAILFCL.setAdvId(mAdvId);
            oGAILFCL.setCurrPage(mCurrPage);
            oGAILFCL.setPageCount(mPageCount);
            oGAILFCL.setType("adv");
            oGAILFCL.setOrderBy(getOrderBy());
            CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
                @Override
                protected void onPostExecute(CarrefourAsyncTaskData result) {
                    // mSelf is null after onDestroy, so a response arriving later is dropped
                    // before the cleared dialog is used.
                    if (mSelf != null) {
                        mDialog.closeProgressDialog();
                        try {
                            GetAdvInfoListForCommonLogic oGAILFCL = (GetAdvInfoListForCommonLogic) result;
                            mOrderBy = oGAILFCL.getOrderBy();
                            if (!oGAILFCL.isResponseParseOk()) {
                                // A response that fails to parse shows the empty view on page 1.
                                // On later pages it removes the load-more footer of the list that
                                // is current when the response arrives.
                                if (1 == mCurrPage) {
                                    initEmptyView();
                                } else {
                                    ((MyListView) getCurrentView())
                                            .removeFootView();
                                }

                            } else {
                                GetAdvInfoListForCommonProtocol.ResultData resultData = oGAILFCL
                                        .getResultData();
                                // Total, page and entities go into shared fields that updateView
                                // reads. This branch picks the target list with getCurrentView at
                                // the time the response arrives.
                                mTotalCount = resultData.getTotalCount();
                                mCurrPage = resultData.getCurrPage();
                                mProductEntityList = resultData.getEntityList();
                                updateView(getCurrentView(), mOrderBy);
                                if (null != mEmptyView) {
                                    mEmptyView.setVisibility(View.GONE);
                                }

                            }
                        } catch (Exception e) {
                            // Exceptions thrown directly in this handler, such as a failed cast,
                            // roll back the page counter through dealFailedData. Work that
                            // updateView posts runs later, outside this try.
                            dealFailedData();
                        }
                    }
                }
            };
            CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();
            oExecutor.execute(oCarrefourAsyncTask, oGAILFCL);
        } else if (mStartType == 24) {

            // Start type 24 follows the 26 path using the recommendation-message logic keyed by
            // mAdvId, and it also prints the exception before rolling back.
            final GetRecommendMessageContentLogic oLogic = new GetRecommendMessageContentLogic();
            oLogic.setAdvId(mAdvId);
            oLogic.setCurrPage(mCurrPage);
            oLogic.setPageCount(mPageCount);
            oLogic.setOrderBy(getOrderBy());
            CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
                @Override
                protected void onPostExecute(CarrefourAsyncTaskData result) {
                    if (mSelf != null) {
                        mDialog.closeProgressDialog();
                        try {
                            GetRecommendMessageContentLogic oGAILFCL = (GetRecommendMessageContentLogic) result;
                            mOrderBy = oGAILFCL.getOrderBy();
                            if (!oGAILFCL.isResponseParseOk()) {
                                if (1 == mCurrPage) {
                                    initEmptyView();
                                } else {
                                    ((MyListView) getCurrentView())
                                            .removeFootView();
                                }

                            } else {
                                GetRecommendMessageContentProtocol.ResultData resultData = oGAILFCL
                                        .getResultData();
                                mTotalCount = resultData.getTotalCount();
                                mCurrPage = resultData.getCurrPage();
                                mProductEntityList = resultData.getEntityList();
                                if (null != mEmptyView) {
                                    mEmptyView.setVisibility(View.GONE);
                                }
                                updateView(getCurrentView(), mOrderBy);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            dealFailedData();
                        }
                    }
                }
            };
            CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();
            oExecutor.execute(oCarrefourAsyncTask, oLogic);
        } else {
            // DM path: the target list is stored in the logic with setCurrList at request time and
            // read back in the callback. The page therefore lands in the list it was requested for
            // even if the tab changed in the meantime.
            GetDmProductListLogic oGDPLL = new GetDmProductListLogic();
            oGDPLL.setOrderBy(getOrderBy());
            oGDPLL.setDmId(mDmId);
            oGDPLL.setDmCategoryId(mDMCategoryId);
            oGDPLL.setCurrPage(mCurrPage);
            oGDPLL.setPageCount(mPageCount);
            oGDPLL.setCurrList(getCurrentView());
            // Only online first-sort requests clear the cache; load-more requests and offline
            // requests leave it untouched.
            if (mOnlineMode) {
                if (isFirstSort) {
                    oGDPLL.clearCache();
                }

            }
            CarrefourAsyncTask oTask = new CarrefourAsyncTask() {
                @Override
                protected void onPostExecute(CarrefourAsyncTaskData result) {
                    if (mSelf != null) {
                        mDialog.closeProgressDialog();
                        // This cast sits outside the try, so a result of another type does not
                        // reach dealFailedData.
                        GetDmProductListLogic oGDPLL = (GetDmProductListLogic) result;
                        View oCurrList = oGDPLL.getCurrList();
                        mOrderBy = oGDPLL.getOrderBy();
                        try {
                            if (!oGDPLL.isResponseParseOk()) {
                                if (1 == mCurrPage) {
                                    initEmptyView();
                                } else {
                                    // When a later page fails to parse, a list that already holds
                                    // the total gets the last footer in place of the load-more
                                    // footer. Otherwise the load-more footer is shown and enabled
                                    // again.
                                    if (isShowEnd(oCurrList)) {
                                        ((MyListView) oCurrList)
                                                .removeFootView();
                                        ((MyListView) oCurrList)
                                                .addFooterView(mEmptyFootView);
                                    } else {
                                        ((MyListView) oCurrList)
                                                .setFootViewVisible(true);
                                        ((MyListView) oCurrList)
                                                .isFootViewEnable(true);
                                    }
                                }
                                mDialog.closeProgressDialog();
                            } else {
                                GetDmProductListProtocol.ResultData resultData = oGDPLL
                                        .getResultData();
                                // mCurrPage takes the server's page here; updateListView then
                                // recomputes it from the rows held.
                                mTotalCount = resultData.getTotalCount();
                                mCurrPage = resultData.getCurrPage();
                                mProductEntityList = (ArrayList<DMProductEntity>) resultData
                                        .getEntityList();
                                updateView(oCurrList, mOrderBy);
                                if (null != mEmptyView) {
                                    mEmptyView.setVisibility(View.GONE);
                                }

                            }
                        } catch (Exception e) {
                            dealFailedData();

                        }
                    }
                }
            };

            CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();
            oExecutor.execute(oTask, oGDPLL);
        }

    }

    /**
     * True when the list already holds at least mTotalCount items, for example total "12" with 12
     * rows. Flat lists are counted through their input adapter. Any other view is treated as a
     * sticky list and counted with the wrapper's getItemsCount, which also reassigns
     * mClassListViewAdapter.
     */
    private boolean isShowEnd(View list) {
        boolean z = false;
        if (list instanceof DragSortListView) {
            z = (Integer.valueOf(mTotalCount).intValue() <= ((DragSortListView) list)
                    .getInputAdapter().getCount()) ? true : false;
        } else {
            mClassListViewAdapter = (StickyListHeadersAdapterWrapper) ((StickyListHeadersListView) list)
                    .getAdapter();
            int count = mClassListViewAdapter.getItemsCount();
            z = (Integer.valueOf(mTotalCount).intValue() <= count) ? true : false;
        }
        return z;
    }

    /**
     * Undoes a load whose handling threw. It removes the footer of the current list, completes the
     * load-more state on the main thread, and steps the active list's page counter back by one.
     */
    private void dealFailedData() {
        final MyListView currentView = (MyListView) getCurrentView();
        if (currentView != null) {
            currentView.removeFootView();
        }
        if (mMoreLoad) {
            mMoreLoad = false;
            // onLoadMoreComplete is posted so that it runs on the main thread after this callback
            // has returned.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    currentView.onLoadMoreComplete();
                }
            });
        }
        // For example, a failed load of name-ascending page 3 sets that counter back to 2. Only
        // mCurrPage is clamped to 1, so after a failed first page the counter itself holds 0.
        if ((mSortKey.equals(SORT_KEY_PRICE)) && (mSortMode.equals(SORT_MODE_DESC))) {
            mPriceDescCurrPage -= 1;
            mCurrPage = mPriceDescCurrPage;
        } else if ((mSortKey.equals(SORT_KEY_PRICE))
                && (mSortMode.equals(SORT_MODE_ASC))) {
            mPriceAscCurrPage -= 1;
            mCurrPage = mPriceAscCurrPage;
        } else if ((mSortKey.equals(SORT_KEY_CATEGORY))
                && (mSortMode.equals(SORT_MODE_DESC))) {
            mClassDescCurrPage -= 1;
            mCurrPage = mClassDescCurrPage;
        } else if ((mSortKey.equals(SORT_KEY_CATEGORY))
                && (mSortMode.equals(SORT_MODE_ASC))) {
            mClassAscCurrPage -= 1;
            mCurrPage = mClassAscCurrPage;
        } else if ((mSortKey.equals(SORT_KEY_NAME)) && (mSortMode.equals(SORT_MODE_DESC))) {
            mNameDescCurrPage -= 1;
            mCurrPage = mNameDescCurrPage;
        } else if ((mSortKey.equals(SORT_KEY_NAME)) && (mSortMode.equals(SORT_MODE_ASC))) {
            mNameAscCurrPage -= 1;
            mCurrPage = mNameAscCurrPage;
        }
        if (mCurrPage < 1) {
            mCurrPage = 1;
        }
    }

    /**
     * 更新列表界面
     */
    private void updateView(View currentListView, String orderBy) {

        // Flat lists are DragSortListView instances. Any other view is treated as a category list
        // and needs the order string to choose between the ascending and descending container.
        if (currentListView instanceof DragSortListView) {
            updateListView(currentListView);
        } else {
            updateClassListView(currentListView, orderBy);
        }
    }

    /**
     * Hides all six lists and shows only the requested one.
     */
    private void setDisplayView(View currentListView) {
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
        if (mClassDescListView != null) {
            mClassDescListView.setVisibility(View.GONE);
        }
        if (mClassAscListView != null) {
            mClassAscListView.setVisibility(View.GONE);
        }
        // The inner category views map to their containers, since the containers are what was
        // hidden above. Flat lists and containers passed in directly, as the tab listeners do,
        // fall through to the last branch.
        if (currentListView == mClassDescView) {
            mClassDescListView.setVisibility(View.VISIBLE);
        } else if (currentListView == mClassAscView) {
            mClassAscListView.setVisibility(View.VISIBLE);
        } else {
            currentListView.setVisibility(View.VISIBLE);
        }

    }

    private void updateListView(View listView) {
        final DragSortListView currentListView = (DragSortListView) listView;
        // Runs on the main thread. While the user touches the list, the same runnable is posted
        // again on the list after 2000 ms, so the new rows are added only once touching stops.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (currentListView.isTouching()) {
                    currentListView.postDelayed(this, 2000);
                } else {
                    mListViewAdapter = (DMProductListAdapter) currentListView
                            .getInputAdapter();
                    // mProductEntityList is read when this runnable runs, so it holds the latest
                    // response's entities at that moment.
                    mListViewAdapter.addProductList(mProductEntityList);

                    if (mListViewAdapter.getCount() != 0) {
                        // The page is recomputed from the rows held, rounding up. For example, 14
                        // rows with page size 6 give 14 % 6 = 2, so the page is 14 / 6 + 1 = 3,
                        // while 12 rows give exactly 2.
                        int mod = mListViewAdapter.getCount() % mPageCount;

                        mCurrPage = mod == 0 ? (mListViewAdapter.getCount() / mPageCount)
                                : (mListViewAdapter.getCount() / mPageCount + 1);

                        // The load-more footer is hidden before the code decides whether to enable
                        // it again or replace it with the last footer.
                        currentListView.setFootViewVisible(false);

                        // Online, reaching the total ends loading and swaps in the last footer,
                        // for example total 14 with 14 rows. Below the total, or offline, the
                        // load-more footer stays enabled.
                        if (mOnlineMode) {
                            if (Integer.valueOf(mTotalCount).intValue() <= mListViewAdapter
                                    .getCount()) {
                                currentListView.onLoadMoreComplete();
                                currentListView.removeFootView();
                                currentListView.addFooterView(mEmptyFootView);
                            } else {
                                currentListView.isFootViewEnable(true);
                            }
                        } else {
                            currentListView.isFootViewEnable(true);
                        }

                        // After a load-more the list returns to its saved row and offset; a fresh
                        // load jumps to the first row.
                        if (mMoreLoad) {
                            currentListView.onLoadMoreComplete();
                            final int scrollTop = currentListView.getScrollTop();
                            final int scrollPos = currentListView.getScrollPos();
                            currentListView.setSelectionFromTop(scrollPos,
                                    scrollTop);
                        } else {
                            currentListView.setSelectionFromTop(0, 0);
                            currentListView.setSelection(0);
                        }

                        currentListView.setStateIsNone();

                        // Shows the first-run guide after a successful flat list fill. Since
                        // checkFirstRun returns true only once, later calls add nothing.
                        addNewGuideView();

                        // The shared header becomes visible only after the list holds rows.
                        headerView.setVisibility(View.VISIBLE);

                    } else {
                        initEmptyView();
                    }

                    // Flags are reset, and the visible list is chosen again from the current sort,
                    // which may differ from the list just filled.
                    mMoreLoad = false;
                    mSortLoad = false;
                    isGetData = false;
                    setDisplayView(getCurrentView());

                }
            }
        });
    }

    /**
     * Groups the page's products by category and adds them to the ascending or descending
     * container chosen by orderBy. Paging, footer and scrolling then follow updateListView, but
     * act on the sticky view passed in and count items through its wrapper.
     */
    private void updateClassListView(View listView, final String orderBy) {
        final MyListView view = (MyListView) listView;
        final StickyListHeadersListView currentListView = (StickyListHeadersListView) view;

        // The dialog is closed before the early returns below, so an empty category page still
        // dismisses it.
        if (mDialog != null) {
            mDialog.closeProgressDialog();
        }

        // An empty page, or a grouping with no categories, returns before any view change, leaving
        // mMoreLoad and the footer state as they were.
        if (mProductEntityList == null || mProductEntityList.size() <= 0) {
            return;
        }
        // classifyByCategorys returns a LinkedHashMap, so the categories keep the order in which
        // they were inserted.
        final LinkedHashMap<String, ArrayList<DMProductEntity>> linkedHashMap = ShoppingListUtil
                .classifyByCategorys(mProductEntityList);
        if (linkedHashMap == null || linkedHashMap.size() == 0) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same touch wait as updateListView: the runnable posts itself again after 2000 ms
                // and logs each wait.
                if (currentListView.isTouching()) {
                    currentListView.postDelayed(this, 2000);
                    Log.e(TAG, "initView|isTouching,return");
                } else {
                    mClassListViewAdapter = (StickyListHeadersAdapterWrapper) currentListView
                            .getAdapter();

                    ClassListView classListView = mClassDescListView;
                    // Only the exact string p.CATEGORY_DESC selects the descending container; any
                    // other order string goes to the ascending one.
                    if (orderBy.equals("p.CATEGORY_DESC")) {
                        classListView = mClassDescListView;
                    } else {
                        classListView = mClassAscListView;
                    }
                    // Rows go into the container chosen by orderBy, while the paging and scrolling
                    // below act on the sticky view passed in.
                    classListView.addProductList(linkedHashMap);
                    currentListView.setFootViewVisible(false);

                    // Paging is computed from the sticky adapter's item count. For example, 7
                    // items give 7 % 6 = 1, so the page is 7 / 6 + 1 = 2.
                    int count = mClassListViewAdapter.getItemsCount();
                    if (count != 0) {
                        int mod = count % mPageCount;

                        mCurrPage = mod == 0 ? (count / mPageCount)
                                : (count / mPageCount + 1);
                        // Online, for example total 7 with 7 items, the footer is disabled and
                        // replaced by the last footer; below the total, or offline, it stays
                        // enabled.
                        if (mOnlineMode) {
                            if (Integer.valueOf(mTotalCount).intValue() <= count) {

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

                        // Same scroll handling as in updateListView: keep the position after a
                        // load-more, jump to the top otherwise.
                        if (mMoreLoad) {
                            currentListView.onLoadMoreComplete();
                            final int scrollTop = currentListView.getScrollTop();
                            final int scrollPos = currentListView.getScrollPos();
                            currentListView.setSelectionFromTop(scrollPos,
                                    scrollTop);
                        } else {
                            currentListView.setSelectionFromTop(0, 0);
                            currentListView.setSelection(0);
                        }

                        currentListView.setStateIsNone();

                        headerView.setVisibility(View.VISIBLE);

                    } else {
                        initEmptyView();
                    }

                    // Flags reset as in updateListView, but the first-run guide is never added
                    // from category lists.
                    mMoreLoad = false;
                    mSortLoad = false;
                    isGetData = false;
                    setDisplayView(getCurrentView());
                }
            }
        });

    }

    /**
     * Hides all six lists and the header and shows the empty text. It is used for a first page
     * that fails to parse or yields no rows.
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
        if (mClassDescListView != null) {
            mClassDescListView.setVisibility(View.GONE);
        }
        if (mClassAscListView != null) {
            mClassAscListView.setVisibility(View.GONE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
        }

        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
    }

    /**
     * Used after a tab switch to an already loaded list. Sticky lists are judged by the wrapped
     * adapter's count and flat lists by the input adapter's count; zero rows show the empty text
     * instead of the header.
     */
    private void setHeaderAndEmptyView(ListView list) {
        if (list instanceof StickyListHeadersListView) {
            if (((StickyListHeadersListView) list).getWrappedAdapter()
                    .getCount() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
                headerView.setVisibility(View.GONE);
            } else {
                headerView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
        } else {
            if (((DragSortListView) list).getInputAdapter().getCount() == 0) {
                headerView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                headerView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Built from the active sort at request time. For example, selecting the price tab from the
     * initial state gives p.PRICE_DESC.
     */
    private String getOrderBy() {
        return mSortKey + "_" + mSortMode;
    }

    /** 添加下方菜单 */
    private View mBottomMenu;
    private MenuView mMenuview;
    private FrameLayout mFrameLayout;

    /**
     * MenuView is created on the first resume and reused afterwards. Its view is added to the
     * frame on every resume and removed on every pause; the two calls must stay paired because
     * Android does not let a view that already has a parent be added again.
     */
    private void addBottomMenu() {
        mFrameLayout = (FrameLayout) findViewById(R.id.dm_product_list_framelayout);
        if (mMenuview == null) {
            mMenuview = new MenuView(this);
        }
        mBottomMenu = mMenuview.getMenuView();
        mFrameLayout.addView(mBottomMenu);
    }

    /** 移除下方菜单 */
    private void removeView() {
        mFrameLayout.removeView(mBottomMenu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removes the menu view that onResume added.
        removeView();

        MobclickAgentUtil.onPause(this);

    }

    @Override
    protected void onResume() {
        // Every return to the foreground adds the bottom menu and refreshes the push banner;
        // onPause reverses the menu step.
        super.onResume();

        addBottomMenu();

        if (mPushNotificationView != null) {
            mPushNotificationView.refrashPushView();
        }

        MobclickAgentUtil.onResume(this);

    }

    /**
     * A new push refreshes the banner and, if the guide overlay exists, lets freshNewGuideView
     * replace a still visible guide with its push variant.
     */
    @Override
    protected void onNewPushCome(Intent intent) {
        if (mPushNotificationView != null) {
            mPushNotificationView.refrashPushView();
        }
        if (mNewGuideView != null) {
            freshNewGuideView();
        }
    }

    /**
     * Clearing mSelf makes pending async callbacks skip their work; this matters because mDialog
     * is cleared here as well.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPushNotificationView != null) {
            mPushNotificationView.destroy();
        }
        mPushNotificationView = null;
        mDialog.cancelProgressDialog();
        mDialog = null;
        mSelf = null;

    }

    /**
     * Called by the swipe listener; getShoppingListProductentity reads the stored entity later.
     */
    public void setDMProductEntity(DMProductEntity entity) {
        mSlippingDMProductEntity = entity;
    }

    /**
     * Stores the quantity, turning zero into 1, and returns the stored value; for example, 3 stays
     * 3 and 0 becomes 1.
     */
    public int setProductQuantity(int count) {
        mProductQuantity = count;
        if (mProductQuantity == 0) {
            mProductQuantity = 1;
        }
        return mProductQuantity;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Only RESULT_OK for request 1, the add popup, is handled; its intent supplies the chosen
        // list id and a name for the toast. The entry is marked changed, confirmed and uploaded
        // only when ShoppingData returns the updated list.
        switch (resultCode) {
        case RESULT_OK:
            switch (requestCode) {

            case 1:
                String textFrm = getString(R.string.product_detail_tips_add_shoppinglist);
                String text = String.format(textFrm,
                        data.getStringExtra("name"));

                String listId = data.getStringExtra("id");
                // The list id from the popup and the entry built from the last swiped product are
                // handed to ShoppingData together.
                ShoppingListEntity entity = ShoppingData.Instance()
                        .addShoppingListProdcutData(listId,
                                getShoppingListProductentity(listId));
                if (entity != null) {
                    ShoppingData.Instance().setDataChanged();
                    ToastUtil.showMessage(mSelf, text, Toast.LENGTH_SHORT);
                    ShoppingData.Instance().startUploadTask(entity, null);
                }
                break;

            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Copies the last swiped product and quantity into a new list entry. The selection and custom
     * flags are set to "0", the remark is left empty, and the entry also gets the current time,
     * the client version and both of the user's shop ids.
     */
    private ShoppingListProductEntity getShoppingListProductentity(String listId) {
        ShoppingListProductEntity entity = new ShoppingListProductEntity();
        // 清单ID
        entity.listId = listId;
        // 默认值=false
        entity.productIsSelected = "0";
        // 默认false
        entity.productIsCustom = "0";
        // 商品ID
        entity.productId = mSlippingDMProductEntity.productId;
        // 商品名称
        entity.productName = mSlippingDMProductEntity.productName;
        // 商品价格
        entity.productPrice = mSlippingDMProductEntity.productPrice;
        // 商品数量
        entity.productQuantity = mProductQuantity;
        // 商品单位
        entity.productUnit = mSlippingDMProductEntity.productUnit;
        // 默认值=空
        entity.productRemark = "";
        // 商品大类ID
        entity.category_id = mSlippingDMProductEntity.productCategoryId;
        // 商品大类名称
        entity.category_name = mSlippingDMProductEntity.productCategoryName;
        // 操作日期，获取终端系统的当前时间
        entity.actionDate = StringFuncsUtil.getCurrentTime();
        // 客户端版本
        entity.clientVersion = AppData.getClientVersion();
        // 用户归属shopID
        entity.myShopId = UserData.getUserInfo().my_shop_id;
        // 用户扫描shopID
        entity.actionShopId = UserData.getUserInfo().shop_id;
        // 根据Wifi判断终端是否在店内
        if (WifiConnectivityInfo.instance().getTerminalLocation() == 1) {
            // A terminal location of 1 marks the entry in shop with isExist "1"; any other value
            // gives "false" and "0".
            entity.isInShop = "true";
            entity.isExist = "1";
        } else {
            entity.isInShop = "false";
            entity.isExist = "0";
        }
        // 信息来源的类型及ID
        if (mStartType == 24) {
            // sourceType follows the same mapping as dmType in the item click: 24 gives "3" with
            // the push id, 26 gives "1" with the adv id, and anything else gives "2" with the DM
            // id.
            entity.sourceType = "3";
            entity.sourceId = mPushId;
        } else if (mStartType == 26) {
            entity.sourceType = "1";
            entity.sourceId = mAdvId;
        } else {
            entity.sourceType = "2";
            entity.sourceId = mDmId;
        }

        return entity;
    }

    /**
     * 检测是不是第一次执行
     * 
     * @return
     */
    private boolean checkFirstRun() {
        // Reads isFirstRun from the private ProductActivityFirstRun preferences, defaulting to
        // true. On the first run it writes false synchronously with commit, so only the first call
        // returns true until the app data is cleared.
        boolean isFirstRun = false;
        SharedPreferences preferences = getSharedPreferences(
                "ProductActivityFirstRun", MODE_PRIVATE);
        mEditor = preferences.edit();
        isFirstRun = preferences.getBoolean("isFirstRun", true);

        if (isFirstRun) {
            // 第一次运行
            mEditor.putBoolean("isFirstRun", false);
            mEditor.commit();
        }

        return isFirstRun;
    }

    /**
     * 添加新手指南的view
     */
    private void addNewGuideView() {
        // The guide is added as an extra full-screen content view. A tap hides it but does not
        // remove it.
        if (checkFirstRun()) {
            mNewGuideView = new View(this);
            mNewGuideView = View.inflate(this,
                    R.layout.newbie_guide_4_layout, null);
            this.addContentView(mNewGuideView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
     * 刷新新手指南view
     */
    private void freshNewGuideView() {
        // Only a guide that is still visible is replaced. The old overlay is hidden but stays
        // attached, and a push variant with the same tap-to-hide behaviour is added on top.
        if (mNewGuideView.getVisibility() == View.VISIBLE) {
            mNewGuideView.setVisibility(View.INVISIBLE);
            mNewGuideView = View.inflate(this,
                    R.layout.newbie_guide_4_push_layout, null);
            this.addContentView(mNewGuideView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
     * 网络切换
     */
    @Override
    protected void onNetworkChanged() {
        // mMenuview is created in onResume, so the menu icon update depends on the screen having
        // been resumed at least once.
        super.onNetworkChanged();
        // 更新菜单图标
        mMenuview.updateMenuIcon();
    }
}
