/*
 * Searches products by name page by page and shows the results in a list whose rows can be dragged
 * to add a product to a shopping list. The "SearchText" extra is searched in onCreate; later
 * searches start on Enter or 2 seconds after the last edit through message 1 on mTimerHandler, and
 * each of them resets to page 1. getSearchResult runs a GetDmProductListLogic on
 * CarrefourAsyncTaskExecutor, and onPostExecute either replaces or appends rows depending on
 * mMoreLoad, then chooses a load-more footer or a blank footer. A drag opens
 * AddShoppingPopActivity for result, and onActivityResult adds the remembered product and quantity
 * to the chosen list. A one-time guide overlay appears on the first non-empty result.
 */
package com.neusoft.carrefour.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.carrefour.R;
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
import com.neusoft.carrefour.ui.adapter.SearchResultAdapter;
import com.neusoft.carrefour.ui.dialog.CarrefourProgressDialog;
import com.neusoft.carrefour.ui.view.DragSortListView;
import com.neusoft.carrefour.ui.view.MenuView;
import com.neusoft.carrefour.ui.view.MyListView;
import com.neusoft.carrefour.ui.view.PushNotificationView;
import com.neusoft.carrefour.ui.view.Title;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.carrefour.util.ToastUtil;

import java.util.ArrayList;

public class SearchResultActivity extends BaseActivity {

    private final static boolean LOG = false;

    private static final String TAG = "SearchResultActivity";

    private View mNewGuideView;
    /**
     * Static editor, set each time checkFirstRun runs.
     */
    public static SharedPreferences.Editor mEditor;
    private TextView mEmptyView;
    private Intent m_oIntent = null;
    private String m_sSearchText = null;
    private Title mTitle;
    /**
     * Cleared in onDestroy; onPostExecute returns early while it is null, so responses arriving
     * after destruction touch no views.
     */
    private SearchResultActivity mSelf;
    private EditText mEdit;
    private LinearLayout mDeleteIcon;
    private ImageView mSearchIcon;
    private DragSortListView mListView;
    private CarrefourProgressDialog mProceeDialog = null;
    private boolean mFirstLoad = true;
    /**
     * Total match count from the last accepted response, used to decide whether more pages exist.
     */
    private int mTotalCount = 0;
    /**
     * Rows requested per page; also used to work out when the last page has been reached.
     */
    private int mPageSize = 8;
    private int mCurrPage = 1;
    private String mCacheFilePath;
    private boolean mSortLoad = false;
    /**
     * True while appending a further page: results are then appended instead of replacing the
     * list, and no progress dialog is shown.
     */
    private boolean mMoreLoad = false;
    private Handler mHandler = null;
    private SearchResultAdapter mAdapter;
    /**
     * Page currently requested; responses for any other page are dropped.
     */
    private int mSearchResultCurrPage = 1;
    private View mEmptyFootView;
    /**
     * Count from the last drag, forced to at least 1, used as the quantity in onActivityResult.
     */
    private int mProductQuantity = 1;
    /**
     * Product of the last drag, kept until the add-to-list popup returns.
     */
    private DMProductEntity mSlippingProductEntity = new DMProductEntity();
    private ArrayList<DMProductEntity> mProductEntityList;
    private MenuView mMenuview;
    private View mBottomMenu;
    private FrameLayout mFrameLayout;
    private PushNotificationView mPushNotificationView;
    /**
     * Last key passed to getSearchResult; load-more reuses it so later pages use the same query
     * even after the edit text changes.
     */
    private String mSearchProductName;
    private boolean mIsKeyDown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.search_result_layout);
        m_oIntent = getIntent();
        m_sSearchText = m_oIntent.getStringExtra("SearchText");
        mProductEntityList = new ArrayList<DMProductEntity>();
        // intiView must run before the first search because getSearchResult uses mListView and the
        // progress dialog it creates.
        intiView();
        mHandler = new Handler();
        mSelf = this;
        // 搜索结果
        getSearchResult(m_sSearchText, mSearchResultCurrPage);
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

    @Override
    protected void onNewPushCome(Intent intent) {
        if (mPushNotificationView != null) {
            mPushNotificationView.refrashPushView();
        }
        if (mNewGuideView != null) {
            freshNewGuideView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeView();
        MobclickAgentUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 消息
        if (mPushNotificationView != null) {
            mPushNotificationView.destroy();
        }
        mPushNotificationView = null;

        // Drops any pending delayed search so handleMessage does not run after teardown.
        mTimerHandler.removeMessages(1);
        mTimerHandler = null;

        mProceeDialog.cancelProgressDialog();
        mProceeDialog = null;

        mSelf = null;
    }

    private void intiView() {
        mEmptyView = (TextView) findViewById(R.id.dm_class_list_empty_view);
        mEdit = (EditText) findViewById(R.id.search_result_edt);
        mSearchIcon = (ImageView) findViewById(R.id.search_result_icon);
        mDeleteIcon = (LinearLayout) findViewById(R.id.search_result_delete_icon);
        mListView = (DragSortListView) findViewById(R.id.search_list);
        // The adapter starts with the empty list; later results reach it through setProductList or
        // addProductList.
        mAdapter = new SearchResultAdapter(this, mProductEntityList, mListView);

        LayoutInflater inflater = LayoutInflater.from(this);

        mEmptyFootView = inflater.inflate(
                R.layout.all_prodcut_category_child_item, null);
        mEmptyFootView.setVisibility(View.INVISIBLE);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        // 注册 拽
        mListView.setSlippingListener(mSlippingListener);
        mListView.setOnRefreshListener(new MyListView.OnRefreshListener() {

            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // The next-page request runs 50 ms later on the main thread.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // make sure the footview can't click
                        mListView.isFootViewEnable(false);
                        // 加载数据
                        mMoreLoad = true;

                        // 判断 是否超过 每页 显示记录
                        if (mListView.getCount() >= mTotalCount
                                && mSearchResultCurrPage * mPageSize >= mTotalCount) {
                            // Stops when both the list and the page range cover the total; e.g.
                            // total 20, page size 8: on page 3, 3 × 8 = 24 ≥ 20, so no page 4 is
                            // asked for and the footer stays disabled.
                            return;
                        }
                        // The page is advanced before the request; on failure onPostExecute steps
                        // it back so a retry asks for the same page.
                        mSearchResultCurrPage++;
                        getSearchResult(mSearchProductName,
                                mSearchResultCurrPage);
                    }
                }, 50);
            }

        });

        // No footer is shown until the first response decides which footer belongs at the end.
        mListView.removeFootView();
        mEdit.setText(m_sSearchText);
        // Puts the cursor after the prefilled text; this needs the "SearchText" extra to be
        // present, since its length is read.
        mEdit.setSelection(m_sSearchText.length());
        mEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-up event on the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_UP)) {

                    IBinder oWindowToken = SearchResultActivity.this
                            .getCurrentFocus().getWindowToken();
                    InputMethodManager oInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (null != oInputMethodManager) {
                        oInputMethodManager.hideSoftInputFromWindow(
                                oWindowToken,
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    if (DeviceInfo.isNetworkAaviable()) {
                     // 搜索结果
                        mMoreLoad = false;
                        // make sure the footview can't click
                        mListView.isFootViewEnable(false);

                        // A new search starts from page 1 with mMoreLoad false, so its results
                        // replace the list and the progress dialog is shown.
                        mSearchResultCurrPage = 1;
                        // Removes the blank footer left by a finished result set so a later result
                        // does not add it twice.
                        mListView.removeFooterView(mEmptyFootView);
                        // The delayed search queued by typing is cancelled after this so the same
                        // text is not sent twice.
                        getSearchResult(mEdit.getText().toString(),
                                mSearchResultCurrPage);
                        // cancel the pending delayed search
                        mTimerHandler.removeMessages(1);
                    } else {
                        Toast.makeText(mSelf,
                                R.string.dmbrowser_search_netwrok_unavailable, Toast.LENGTH_LONG ).show();
                    }

                    // Returning true consumes the Enter key-up so it is not handled further.
                    return true;
                } else {
                    return false;
                }
            }

        });

        mEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Each edit that leaves text removes the pending message 1 and queues a new one,
                // so a search starts 2000 ms after the last keystroke; empty text only changes the
                // colour and starts no search.
                if (null != mEdit.getText()
                        && !mEdit.getText().toString().equals("")) {
                    mEdit.setTextColor(getResources().getColor(
                            R.color.searchtext_color_black));

                    // 取消传递匹配
                    mTimerHandler.removeMessages(1);
                    // 启动搜索时间，时间到立即进行搜索
                    Message oMessage = mTimerHandler.obtainMessage(1);
                    mTimerHandler.sendMessageDelayed(oMessage, 2*1000);
                } else {
                    mEdit.setTextColor(getResources().getColor(
                            R.color.edit_text_color));
                }
            }
        });

        mDeleteIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text runs afterTextChanged with empty text, which resets the colour
                // without queuing a search.
                mEdit.setText("");
            }

        });

        // 消息
        mPushNotificationView = (PushNotificationView) findViewById(R.id.push_view);
        mPushNotificationView.create();
        initTitle();

        // The dialog is created last in intiView; getSearchResult shows and closes it, and
        // onDestroy cancels it.
        mProceeDialog = new CarrefourProgressDialog(this);
    }

    private void initTitle() {
        mTitle = (Title) findViewById(R.id.search_result_title_view);
        mTitle.hideSearchTitle();
        mTitle.hidePromptButton();
        mTitle.showBackButton();
        mTitle.create(null, null,
                getResources().getString(R.string.search_result_title));
        mTitle.setBackButtonImage(R.drawable.return_bg);
        mTitle.setBackButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SearchResultActivity.this.finish();
            }
        });
    }

    /**
     * Runs on the main thread when message 1 fires and repeats the Enter key's reset: fresh
     * search, footer disabled, page 1, blank footer removed.
     */
    private Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 搜索
            mMoreLoad = false;
            // make sure the footview can't click
            mListView.isFootViewEnable(false);

            // 加载到 第一页
            mSearchResultCurrPage = 1;
            // 去掉
            mListView.removeFooterView(mEmptyFootView);
            getSearchResult(mEdit.getText().toString(), mSearchResultCurrPage);
        }
    };

    /**
     * Sends one page request for key; results arrive in onPostExecute on the main thread. Without
     * login it shows an error and removes the footer, and an empty or null key returns without a
     * request.
     */
    private void getSearchResult(String key, int searchResultCurrPage) {

        if (searchResultCurrPage == 1) {
            // Analytics event "a7" with the key is logged only for page 1, so later pages of one
            // search are not counted again.
            MobclickAgentUtil.onEvent(this,"a7",key);
        }
        
        // Stored before the checks below, so load-more reuses the key even when this call returns
        // early.
        mSearchProductName = key;
        if (false == UserData.isLogin()) {
            ToastUtil.showMessage(this, R.string.netwrok_error);
            mListView.removeFootView();
            return;
        }
        if (key == null || key.equals("")) {
            return;
        }

        if (!mMoreLoad) {
            // Only fresh searches show the dialog; load-more relies on the list footer instead.
            mProceeDialog.showProgressDialog(getString(R.string.loadding));
        }

        GetDmProductListLogic oGetDmProductListLogic = new GetDmProductListLogic();
        oGetDmProductListLogic.setProductName(key);
        // Forces a fresh fetch rather than cached data, for the given page and page size.
        oGetDmProductListLogic.setForceUpdate(true);
        oGetDmProductListLogic.setCurrPage(searchResultCurrPage);
        oGetDmProductListLogic.setPageCount(mPageSize);
        CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
            @Override
            protected void onPostExecute(CarrefourAsyncTaskData result) {
                if (mSelf == null) {
                    return;
                }
                GetDmProductListLogic oGDPLL = (GetDmProductListLogic) result;
                // Success needs both status "200" and a parsed response; anything else takes the
                // failure branch.
                if ("200".equals(oGDPLL.getResponseStatus())
                        && oGDPLL.isResponseParseOk()) {
                    GetDmProductListProtocol.ResultData oResultData = oGetDmProductListLogic
                            .getResultData();

                    if (!mMoreLoad) {
                        // The dialog is closed here only for page 1 (or 0) of a fresh search.
                        if (oResultData.getCurrPage() <= 1) {
                            mProceeDialog.closeProgressDialog();
                        }
                    }

                    // ignore a response for a page other than the current one
                    if (oResultData.getCurrPage() > 0
                            && mSearchResultCurrPage != oResultData
                                    .getCurrPage()) {
                        // Drops a stale page; e.g. page 3 still in flight when a new search resets
                        // the current page to 1 comes back as 3 ≠ 1 and is ignored. A page value
                        // of 0 is always accepted.
                        mListView.removeFootView();
                        return;
                    }

                    // The total count must be numeric; other text makes parseInt throw.
                    mTotalCount = Integer.parseInt(oResultData.getTotalCount()
                            .toString());
                    ArrayList<DMProductEntity> data = (ArrayList<DMProductEntity>) oResultData
                            .getEntityList();
                    // Appends the page when mMoreLoad is set, otherwise replaces the list.
                    updateSearchResultAdapter(data, mAdapter);
                    if (!"0".equals(oResultData.getTotalCount().toString())
                            && oResultData.getTotalCount().toString() != null) {
                        mEmptyView.setVisibility(View.GONE);
                        // Called on every non-empty result, but checkFirstRun lets the overlay
                        // show only once.
                        addNewGuideView();
                    } else {
                        mEmptyView.setVisibility(View.VISIBLE);
                        mEmptyView.setText(R.string.no_search_result);
                    }
                    // 判断 列表 消息总数是否超过 一页 显示
                    if (mListView.getCount() < mTotalCount) {
                        // Fewer rows than the total means more pages exist; e.g. total 20 with 8
                        // rows loaded shows the load-more footer, otherwise the blank footer
                        // closes the list.
                        mListView.addFootView();
                    } else {
                        mListView.removeFootView();
                        // 空行 显示
                        mListView.addFooterView(mEmptyFootView);
                    }

                } else {
                    // On failure a fresh search just closes the dialog; a load-more steps the page
                    // back and re-enables the footer so the user can retry.
                    if (!mMoreLoad) {
                        mProceeDialog.closeProgressDialog();
                    } else {
                        if (mSearchResultCurrPage > 1) {
                            mSearchResultCurrPage--;
                        }
                        mListView.setStateIsNone();
                        mListView.isFootViewEnable(true);
                    }
                }
            }
        };
        CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
        oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask,
                oGetDmProductListLogic);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
        case RESULT_OK:
            // Request code 1 comes only from the drag listener's add-to-list popup.
            if (1 == requestCode) {

                String textFrm = getString(R.string.product_detail_tips_add_shoppinglist);
                // The tip text is formatted with the list name returned by the popup.
                String text = String.format(textFrm,
                        data.getStringExtra("name"));
                String listId = data.getStringExtra("id");

                // Builds the entry from the product and quantity saved at drag time; substring(0,
                // length) passes the whole price string.
                ShoppingListProductEntity pEntity = ShoppingData.Instance()
                        .getShoppingListProductentity(
                                listId,
                                mSlippingProductEntity.productId,
                                mSlippingProductEntity.productName,
                                mSlippingProductEntity.productPrice.substring(0,
                                        mSlippingProductEntity.productPrice
                                                .length()), mProductQuantity,
                                mSlippingProductEntity.productUnit);

                ShoppingListEntity listEntity = ShoppingData.Instance()
                        .addShoppingListProdcutData(listId, pEntity);
                // A null entity means nothing was added, so no toast or upload happens.
                if (listEntity != null) {
                    ShoppingData.Instance().setDataChanged();
                    ToastUtil.showMessage(this, text, 0);
                    // After the local change the list is uploaded.
                    ShoppingData.Instance()
                            .startUploadTask(listEntity, null);
                }

            }
            break;
        default:
            break;
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            // Position minus one is looked up, the same offset the drag listener uses.
            DMProductEntity entity = (DMProductEntity) mListView
                    .getItemAtPosition(position - 1);
            if (entity != null) {
                // 跳转
                Intent intent = new Intent(SearchResultActivity.this,
                        ProductDetailActivity.class);
                // Start type 22 is passed with the product name and id to the detail screen.
                intent.putExtra("StartActivityType", 22);
                intent.putExtra("name", entity.productName);
                intent.putExtra("productId", entity.productId);
                startActivity(intent);
            }
        }
    };

    private DragSortListView.SlippingListener mSlippingListener = new DragSortListView.SlippingListener() {

        @Override
        public void done(int which, int count) {
            // A count of 0 means no quantity was dragged, so no popup opens.
            if (count == 0) {
                return;
            }
            DMProductEntity entity;
            entity = (DMProductEntity) mListView.getItemAtPosition(which - 1);
            if (entity != null) {
                Intent oIntent = new Intent(SearchResultActivity.this,
                        AddShoppingPopActivity.class);
                oIntent.putExtra("productId", entity.productId);
                startActivityForResult(oIntent, 1);
            }

            MobclickAgentUtil.onEvent(SearchResultActivity.this,"a8");

            // 同时 将此 数据 保存
            setProductEntity(entity);
            // Saved for onActivityResult, which reads them when the popup returns.
            setProductQuantity(count);
        }

    };

    private void setProductEntity(DMProductEntity entity) {
        mSlippingProductEntity = entity;
    }

    /**
     * A count of 0 is stored as 1, so the quantity is always at least 1.
     */
    private int setProductQuantity(int count) {
        mProductQuantity = count;
        if (mProductQuantity == 0) {
            mProductQuantity = 1;
        }
        return mProductQuantity;
    }

    /**
     * 刷新搜索结果列表
     * 
     * @param data
     * @param adapter
     */
    private void updateSearchResultAdapter(ArrayList<DMProductEntity> data,
            SearchResultAdapter adapter) {
        // The field then holds only the newest page, not every row shown.
        mProductEntityList = data;
        if (mMoreLoad) {
            adapter.addProductList(data);
        } else {
            adapter.setProductList(data);
            // Fresh results scroll back to the top.
            mListView.setSelectionFromTop(0, 0);
            mListView.setSelection(0);
        }
        // Resets the list state and re-enables the footer that was disabled when the request
        // began.
        mListView.setStateIsNone();
        mListView.isFootViewEnable(true);
    }

    /*
     * 底部菜单
     */
    private void addBottomMenu() {
        // Same add/remove pattern as onResume/onPause: the reused MenuView's view is attached here
        // and detached in removeView.
        mFrameLayout = (FrameLayout) this
                .findViewById(R.id.serch_result_framelayout);
        if (this.mMenuview == null) {
            this.mMenuview = new MenuView(this);
        }
        this.mBottomMenu = mMenuview.getMenuView();
        mFrameLayout.addView(this.mBottomMenu);
    }

    // 移除底部菜单
    private void removeView() {
        mFrameLayout.removeView(this.mBottomMenu);
    }

    @Override
    protected void onNetworkChanged() {
        super.onNetworkChanged();
        mMenuview.updateMenuIcon();
    }

    /**
     * Runs only while the first guide overlay is visible: it is hidden and the push guide layout
     * is laid over it, hidden again on tap.
     */
    private void freshNewGuideView() {
        if (mNewGuideView.getVisibility() == View.VISIBLE) {
            mNewGuideView.setVisibility(View.INVISIBLE);
            mNewGuideView = View.inflate(SearchResultActivity.this,
                    R.layout.newbie_guide_5_push_layout, null);
            addContentView(mNewGuideView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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

    private void addNewGuideView() {
        if (checkFirstRun()) {
            // The plain View is replaced at once by the inflated guide layout.
            mNewGuideView = new View(SearchResultActivity.this);

            mNewGuideView = View.inflate(SearchResultActivity.this,
                    R.layout.newbie_guide_5_layout, null);
            addContentView(mNewGuideView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
     * Reads the flag with a default of true and writes false at once, so this returns true only on
     * its first call ever for the app's stored preferences.
     */
    private boolean checkFirstRun() {
        SharedPreferences preferences = getSharedPreferences(
                "SearchResultActivityFirstRun", Context.MODE_PRIVATE);
        mEditor = preferences.edit();
        boolean isFirstRun = preferences
                .getBoolean("isFirstRun", true);
        if (isFirstRun) {
            mEditor.putBoolean("isFirstRun", false);
            mEditor.commit();
            return true;
        }
        return false;

    }

}
