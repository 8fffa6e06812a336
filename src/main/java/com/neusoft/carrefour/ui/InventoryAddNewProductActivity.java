/*
 * A screen that searches products and keywords by text and adds results to the current inventory
 * list. Typing schedules a search two seconds after the last edit, and Enter searches at once.
 * Each search goes through searchProductAndKey, which runs a SearchProAndKeyLogic on an async task
 * and hands the outcome to handleSearchResult; that method refills the rows and the paging state.
 * Scrolling to the end asks for the next page, tapping a row opens a detail screen, and sliding a
 * row with a count adds it to the list chosen by InventoryListActivity.mDetailPosition and starts
 * an upload.
 */
package com.neusoft.carrefour.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.AppData;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.DMProductEntity;
import com.neusoft.carrefour.entity.KeywordEntity;
import com.neusoft.carrefour.entity.SearchResult;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.logic.SearchProAndKeyLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.net.protocol.SearchProAndKeyProtocol;
import com.neusoft.carrefour.networkstatus.WifiConnectivityInfo;
import com.neusoft.carrefour.ui.adapter.InventorySearchResultAdapter;
import com.neusoft.carrefour.ui.fragment.InventoryListAndAFragment;
import com.neusoft.carrefour.ui.inventory.base.BaseInventoryFragmentActivity;
import com.neusoft.carrefour.ui.view.DragSortListView;
import com.neusoft.carrefour.ui.view.MyListView;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.carrefour.util.StringFuncsUtil;
import com.neusoft.carrefour.util.ToastUtil;

import java.util.ArrayList;

public class InventoryAddNewProductActivity extends BaseInventoryFragmentActivity {
    private static final String TAG = "InventoryAddNewProductActivity";
    private static final boolean LOG = false;

    private View mRoot = null;
    private Button mLeftTitleButton = null;
    private Button mRightTitleButton = null;
    private TextView mMiddleText = null;

    private EditText m_oSearchEditText = null;
    private LinearLayout m_oSearchClearBtn = null;

    /**
     * Text of the current search; load-more asks for later pages of this same text.
     */
    private String m_sSearchText = null;

    /**
     * Set when a load-more is posted and cleared after every response, so scrolling cannot post a
     * second page request while one is pending.
     */
    private boolean m_bMoreLoading = false;
    /**
     * Runs the delayed search and load-more runnables; both can be cancelled or reposted through
     * this one handler.
     */
    private Handler m_oHandler = new Handler();


    private DragSortListView m_oSearchListView = null;
    private InventorySearchResultAdapter m_oSearchListAdapter = null;
    /**
     * The adapter holds this same list, and handleSearchResult clears and refills it in place, so
     * the list object is never replaced.
     */
    private ArrayList<SearchResult> m_oSearchResults = new ArrayList<SearchResult>();
    private boolean m_bSearching = false;
    /**
     * search compares new text with this; when the text is unchanged, the old rows stay shown
     * until the response arrives.
     */
    private String m_sSearchPageText = "";  //Last Search Page Text

    /**
     * Paging state: reset to page 1, size 10 and zero totals on each new text, then overwritten
     * with what the server reports.
     */
    private int m_iCurrPage = 1;
    private int m_iPageSize = 10;
    private int m_iPageSum = 0;
    private int m_iTotalCount = 0;
    private String m_sOrderBy = null;
    private String m_sOrderDirection = null;

    private Intent mIntent;
    private DMProductEntity m_oSlippingSearchResultEntity;
    private int m_iProductQuantity = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRoot = getLayoutInflater().inflate(
                R.layout.inventory_search_result_layout, null);

        setContent(mRoot);

        mIntent = getIntent();
        mInventorySeekBarLayout.setSeekBarVisibility(false);
        // When the caller sets gpsProductType, the bottom bar is hidden; otherwise it is shown,
        // with its edit and navigation buttons disabled.
        if (mIntent.getBooleanExtra("gpsProductType", false)) {
            mInventoryButtomLayout.setInventoryButtomVisiblity(false);
        } else {
            mInventoryButtomLayout.setInventoryButtomVisiblity(true);
        }
        mInventoryButtomLayout.setEditButtonEnable(false);
        mInventoryButtomLayout.setNavigationButtonEnable(false);
        mInventoryButtomLayout
                .setLeftMiddleButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
        mInventoryButtomLayout
                .setRightMiddleButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // A terminal location of 0 opens the map screen and any other value opens
                        // GPSInsideActivity; both paths then close this screen with RESULT_OK.
                        if (WifiConnectivityInfo.instance()
                                .getTerminalLocation() == 0) {
                            MobclickAgentUtil.onEvent(InventoryAddNewProductActivity.this, "a5");
                            Intent intent = new Intent(
                                    InventoryAddNewProductActivity.this,
                                    MapActivity.class);
                            startActivity(intent);
                        } else {
                            MobclickAgentUtil.onEvent(InventoryAddNewProductActivity.this, "a6");
                            Intent intent = new Intent(
                                    InventoryAddNewProductActivity.this,
                                    GPSInsideActivity.class);
                            startActivity(intent);
                        }
                        setResult(RESULT_OK);
                        finish();
                    }
                });

        mMiddleText = (TextView) findViewById(R.id.title_middle_textview);
        mMiddleText.setText(R.string.add_new_product);

        mLeftTitleButton = (Button) findViewById(R.id.title_left_button);
        mLeftTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(v);
                finish();
            }
        });

        m_oSearchEditText = (EditText) mRoot.findViewById(R.id.main_product_search);
        // The intent is parsed before the text watcher is attached, so the setText in parseIntent
        // starts one immediate search and does not also schedule the delayed one.
        parseIntent(getIntent());
        m_oSearchEditText.addTextChangedListener(mTextWatcher);

        m_oSearchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Enter acts, and it returns true to consume it; any other key
                // is left to the field.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    hideSoftKeyboard(getCurrentFocus());

                    String sText = m_oSearchEditText.getText().toString();
                    if (sText == null) {
                        sText = "";
                    } else {
                        sText = sText.trim();
                    }

                    // Cancels the delayed search the text watcher posted, so the same text is not
                    // searched again two seconds later.
                    m_oHandler.removeCallbacks(m_oSearchProductAndKeyRunnable);

                    m_iCurrPage = 1;
                    m_iPageSize = 10;
                    m_iPageSum = 0;
                    m_iTotalCount = 0;
                    m_sOrderBy = null;
                    m_sOrderDirection = null;
                    // Text made only of spaces trims to empty, so it shows a toast and sends no
                    // request.
                    if (sText == null || sText.trim().length() == 0) {
                        Toast.makeText(InventoryAddNewProductActivity.this, R.string.dmbrowser_search_text_empty, Toast.LENGTH_LONG).show();
                    } else {
                        search(sText);
                    }
                    return true;
                }
                return false;
            }
        });
        m_oSearchClearBtn = (LinearLayout) mRoot.findViewById(R.id.search_title_delete_icon);
        m_oSearchClearBtn.setVisibility(View.INVISIBLE);
        m_oSearchClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the text watcher, which hides this button and schedules
                // search(""); for empty text, search only removes the footer.
                m_oSearchEditText.setText("");
            }
        });

        mRightTitleButton = (Button) findViewById(R.id.title_right_button);
        mRightTitleButton.setVisibility(View.INVISIBLE);


        //SearchListView.
        m_oSearchListView = (DragSortListView) mRoot.findViewById(R.id.searchresult_list_view);
        m_oSearchListView.setSmoothScrollbarEnabled(true);
        m_oSearchListAdapter = new InventorySearchResultAdapter(this, m_oSearchResults);
        m_oSearchListView.setAdapter(m_oSearchListAdapter);

        // The footer stays hidden and disabled until a response shows that more pages exist.
        m_oSearchListView.removeFootView();
        m_oSearchListView.isFootViewEnable(false);


        m_oSearchListView.setOnRefreshListener(new MyListView.OnRefreshListener() {
            public void onRefresh() {
            }

            public void onLoadMore() {
                if (m_bMoreLoading == false) {
                    // Example: on page 2 of 3, 3 <= 3, so page 3 is requested after 50 ms; on page
                    // 3, 4 > 3, so nothing is posted.
                    if (m_iCurrPage + 1 <= m_iPageSum) {
                        m_bMoreLoading = true;
                        m_oHandler.postDelayed(m_oLoadMoreRunnable, 50);
                    }
                }
            }
        });


        m_oSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has one header row, so a tap on the header gives -1; that value is
                // logged and ignored.
                position = position - 1;  //HeadView.
                SearchResult oSearchResult = null;
                if (-1 < position && position < m_oSearchResults.size()) {
                    oSearchResult = m_oSearchResults.get(position);
                } else {
                    Log.e(TAG, "onCreate.m_oSearchListView.onItemClick Error|position=" + position
                            + ",m_oSearchResults.size()" + m_oSearchResults.size());
                }
                // Only results from the server open a detail screen: a keyword opens
                // ProductDefinitionActivity and a DM product opens
                // ShoppingListProductDetailActivity. Both use request code 1, which
                // onActivityResult looks for.
                if (oSearchResult != null && oSearchResult.isServerData()) {
                    if (oSearchResult.isKeyword()) {
                        KeywordEntity oKeywordEntity = oSearchResult.getKeywordEntity();
                        Intent intent = new Intent(InventoryAddNewProductActivity.this,
                                ProductDefinitionActivity.class);
                        intent.putExtra("KeyWordName", oKeywordEntity.name);
                        intent.putExtra("KeyWordId", oKeywordEntity.id);
                        // The keyword must have at least one category; only the first one is
                        // passed on.
                        intent.putExtra("productCategoryName", oKeywordEntity.categorys.get(0).name);
                        intent.putExtra("productCategoryId", oKeywordEntity.categorys.get(0).id);
                        intent.putExtra("byShoppingType", true);
                        // The target list id comes from the static
                        // InventoryListActivity.mDetailPosition, not from this screen's intent.
                        intent.putExtra("listId",
                                InventoryListAndAFragment.getCurrentInventID(InventoryListActivity.mDetailPosition));
                        startActivityForResult(intent, 1);
                    } else if (oSearchResult.isDmProduct()) {
                        DMProductEntity oDmProductEntity = oSearchResult.getDmProductEntity();
                        Intent intent = new Intent(InventoryAddNewProductActivity.this,
                                ShoppingListProductDetailActivity.class);
                        intent.putExtra("name", oDmProductEntity.productName);
                        intent.putExtra("productId", oDmProductEntity.productId);
                        intent.putExtra("productPrice", oDmProductEntity.productPrice);
                        intent.putExtra("byShoppingType", true);
                        intent.putExtra("listId",
                                InventoryListAndAFragment.getCurrentInventID(InventoryListActivity.mDetailPosition));
                        startActivityForResult(intent, 1);
                    }
                }
            }
        });

        m_oSearchListView.setSlippingListener(new DragSortListView.SlippingListener() {


            @Override
            public void done(int mFrom, int count) {
                // The same one-row header offset as the tap handler applies here.
                int which = mFrom - 1;

                SearchResult oSearchResult = null;
                if (-1 < which && which < m_oSearchResults.size()) {
                    oSearchResult = m_oSearchResults.get(which);
                } else {
                    Log.e(TAG, "onCreate.m_oSearchListView.done Error|which=" + which
                            + ",m_oSearchResults.size()" + m_oSearchResults.size());
                }
                // A slide with a count of zero or less adds nothing.
                if (oSearchResult != null && count > 0) {
                    String listId = InventoryListAndAFragment
                            .getCurrentInventID(InventoryListActivity.mDetailPosition);
                    ShoppingListProductEntity productEntity = getShoppingListProductentity(listId,
                            count, oSearchResult);

                    // A null return means the product was not added, so there is no toast, no
                    // upload and no refresh.
                    ShoppingListEntity mListEntity = ShoppingData.Instance()
                            .addShoppingListProdcutData(listId, productEntity);
                    if (mListEntity != null) {
                        ShoppingData.Instance().setDataChanged();
                        String textFrm = InventoryAddNewProductActivity.this
                                .getString(R.string.product_detail_tips_add_shoppinglist);
                        // The toast names the list by its rename field.
                        String text = String.format(textFrm, mListEntity.rename);
                        ToastUtil.showMessage(InventoryAddNewProductActivity.this, text,
                                0);
                        MobclickAgentUtil.onEvent(InventoryAddNewProductActivity.this, "c3");
                        ShoppingData.Instance().startUploadTask(mListEntity,
                                null);


                        m_oSearchListAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseIntent(intent);
    }

    /**
     * Only a non-empty keyWordName extra starts a search. The cursor goes to the end of the
     * inserted text, and onNewIntent runs the same path when the activity is reused.
     */
    private void parseIntent(Intent intent) {
        m_sSearchText = intent.getStringExtra("keyWordName");
        if (m_sSearchText != null && m_sSearchText.length() > 0) {
            m_oSearchEditText.setText(m_sSearchText);
            m_oSearchEditText.setSelection(m_sSearchText.length());

            search(m_sSearchText);
        }
    }


    /**
     * Builds the list row for a slid result with the given quantity. A keyword becomes a custom
     * product priced "0.00" in its first category; a DM product keeps its own id, price and
     * category.
     */
    private ShoppingListProductEntity getShoppingListProductentity(String listId, int num, SearchResult oResult) {
        ShoppingListProductEntity entity = new ShoppingListProductEntity();
        entity.listId = listId;
        entity.productQuantity = num;
        entity.productRemark = "";
        entity.actionDate = StringFuncsUtil.getCurrentTime();
        entity.clientVersion = AppData.getClientVersion();
        entity.myShopId = UserData.getUserInfo().my_shop_id;
        entity.actionShopId = UserData.getUserInfo().shop_id;
        // A terminal location of 1 marks the row as added in the shop, with isInShop "true" and
        // isExist "1"; any other value gives "false" and "0".
        if (WifiConnectivityInfo.instance()
                .getTerminalLocation() == 1) {
            entity.isInShop = "true";
            entity.isExist = "1";
        } else {
            entity.isInShop = "false";
            entity.isExist = "0";
        }
        entity.sourceType = "0";
        entity.sourceId = "";

        if (oResult.isKeyword()) {
            entity.productId = oResult.getKeywordEntity().id;
            entity.productName = oResult.getKeywordEntity().name;
            entity.productPrice = "0.00";
            entity.productIsCustom = "1";
            entity.category_id = oResult.getKeywordEntity().categorys.get(0).id;
            entity.category_name = oResult.getKeywordEntity().categorys.get(0).name;
        } else {
            entity.productId = oResult.getDmProductEntity().productId;
            entity.productName = oResult.getDmProductEntity().productName;
            entity.productPrice = oResult.getDmProductEntity().productPrice;
            entity.productIsCustom = "0";
            entity.category_id = oResult.getDmProductEntity().productCategoryId;
            entity.category_name = oResult.getDmProductEntity().productCategoryName;
        }

        return entity;
    }



    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgentUtil.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rows are redrawn on every return to this screen, including after a detail screen closes
        // without a result.
        m_oSearchListAdapter.notifyDataSetChanged();

        MobclickAgentUtil.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SearchProAndKeyLogic.clear();
    }
    /**
     * For non-empty text, a changed text empties the rows at once and page 1 is requested. Empty
     * text sends no request and only removes the footer.
     */
    public void search(String sText) {
        m_sSearchText = sText;
        if (m_sSearchText.length() > 0) {
            if (!m_sSearchText.equals(m_sSearchPageText)) {
                m_oSearchResults.clear();
            }
            m_bSearching = true;
            m_sSearchPageText = m_sSearchText;
            // This always asks for page 1. Later pages come only through LoadMoreRunnable, which
            // asks for the page after m_iCurrPage.
            searchProductAndKey(m_sSearchText, 1, m_iPageSize);
        } else {
            if (m_oSearchResults != null) {
                m_oSearchListView.removeFootView();
            }
        }
    }
    /**
     * On a usable response, stores the paging values, replaces the rows with the logic's done
     * results, and shows the footer only when a later page exists.
     */
    public void handleSearchResult(SearchProAndKeyLogic oSPAKL, SearchProAndKeyLogic.LogicResultData oLogicResultData,
                                   SearchProAndKeyProtocol.ResultData oResultData, ArrayList<SearchResult> oDoneSearchResults, ArrayList<SearchResult> oCurrSearchResults) {

        // The response is applied only when the page number and total are not negative and the
        // page size is at least 1. A failed or unparsed response arrives here with nulls, so the
        // list and paging state are left as they were, but for the list's load-more state.
        if (oLogicResultData != null && oDoneSearchResults != null
                && -1 < oLogicResultData.getCurrPage()
                && oLogicResultData.getPageSize() > 0
                && -1 < oLogicResultData.getTotalCount()) {
            m_iCurrPage = oLogicResultData.getCurrPage();
            m_iPageSize = oLogicResultData.getPageSize();
            m_iPageSum = oLogicResultData.getPageSum();
            m_iTotalCount = oLogicResultData.getTotalCount();
            m_sOrderBy = oLogicResultData.getOrderBy();
            m_sOrderDirection = oLogicResultData.getOrderDirection();
            m_oSearchResults.clear();
            m_oSearchResults.addAll(oDoneSearchResults);
            m_oSearchListAdapter.setProductListData(m_oSearchResults);
            m_oSearchListView.setStateIsNone();
            m_oSearchListView.isFootViewEnable(true);
            // Example: page 1 of 3 gives 2 <= 3, so the footer is added for load-more; page 3 of 3
            // gives 4 > 3, so the footer is removed and loading is marked complete.
            if (m_iCurrPage + 1 > m_iPageSum) {
                m_oSearchListView.removeFootView();
                m_oSearchListView.onLoadMoreComplete();
            } else {
                m_oSearchListView.addFootView();
            }

        } else if (m_bMoreLoading) {
            // A failed load-more leaves the list ready to ask for the same page again.
            m_oSearchListView.setStateIsNone();
            m_oSearchListView.isFootViewEnable(true);
        }

    }
    /**
     * Page-1 requests are logged with the search text as event c2. The logic object is built with
     * force update set and run by the async executor; the callback hands the results to
     * handleSearchResult.
     */
    public void searchProductAndKey(String sText, int iCurrPage, int PageSize) {
        if (iCurrPage == 1) {
            MobclickAgentUtil.onEvent(this, "c2", sText);
        }
        SearchProAndKeyLogic oSPAKL = new SearchProAndKeyLogic();
        oSPAKL.setCurrPage(iCurrPage);
        oSPAKL.setPageSize(PageSize);
        oSPAKL.setProductName(sText);
        oSPAKL.setForceUpdate(true);

        CarrefourAsyncTask oTask = new CarrefourAsyncTask() {
            @Override
            protected void onPostExecute(CarrefourAsyncTaskData result) {
                SearchProAndKeyLogic oSPAKL = null;
                SearchProAndKeyProtocol.ResultData oResultData = null;
                SearchProAndKeyLogic.LogicResultData oLogicResultData = null;
                ArrayList<SearchResult> oDoneSearchResults = null;
                ArrayList<SearchResult> oCurrSearchResults = null;

                if (result != null) {
                    // The task result is cast to SearchProAndKeyLogic, so the executor must hand
                    // back an object of that type.
                    oSPAKL = (SearchProAndKeyLogic) result;
                    // Results are read only when the status is "200" and parsing succeeded;
                    // otherwise handleSearchResult gets nulls and keeps the current rows.
                    if (("200".equals(oSPAKL.getResponseStatus()))
                            && oSPAKL.isResponseParseOk()) { //Network Ok
                        oResultData = oSPAKL.getResultData(); //Get Curr Info
                        if (oResultData != null) {
                            oCurrSearchResults = oResultData.getSearchResults();
                        }

                        oLogicResultData = oSPAKL.getLogicResultData(); //Get Done Info
                        if (oLogicResultData != null) {
                            oDoneSearchResults = oLogicResultData.getSearchResults();
                        }
                    }
                }

                handleSearchResult(oSPAKL, oLogicResultData, oResultData,
                        oDoneSearchResults, oCurrSearchResults);

                // Both flags are cleared after every response, failed or not, so the next scroll
                // can request a page again.
                m_bMoreLoading = false;
                m_bSearching = false;
            }
        };
        CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();
        oExecutor.execute(oTask, oSPAKL);
    }
    private void setDMProductEntity(DMProductEntity entity) {
        m_oSlippingSearchResultEntity = entity;
    }

    /**
     * A count of 0 is stored and returned as 1; any other value is kept as given.
     */
    private int setProductQuantity(int count) {
        m_iProductQuantity = count;
        if (m_iProductQuantity == 0) {
            m_iProductQuantity = 1;
        }
        return m_iProductQuantity;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for request code 1 closes this screen, and it passes RESULT_OK back to
        // its own caller.
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == 1) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void hideSoftKeyboard(View v) {
        // Hides the keyboard using the window token of the given view.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    protected void onNetworkChanged() {
        super.onNetworkChanged();
        // The bottom bar icons are refreshed whenever the network state changes.
        mInventoryButtomLayout.updateMenuIcon();
    }

    /**
     * One instance is reused for every load-more post.
     */
    private LoadMoreRunnable m_oLoadMoreRunnable = new LoadMoreRunnable();

    //加载更多数据
    private class LoadMoreRunnable implements Runnable {

        public void run() {
            // The footer is shown but disabled while the page loads; handleSearchResult enables it
            // again.
            m_oSearchListView.setFootViewVisible(true);
            m_oSearchListView.isFootViewEnable(false);
            // The page number moves on only when the response comes: handleSearchResult sets it to
            // the page the server reports, so a failed page is asked for again on the next scroll.
            searchProductAndKey(m_sSearchText, m_iCurrPage + 1, m_iPageSize);
        }
    }
    private class SearchProductAndKeyRunnable implements Runnable {
        /**
         * Written by the text watcher just before each post, so the run always searches the latest
         * trimmed text.
         */
        private String m_sText = "";

        public void run() {
            search(m_sText);
        }
    }


    /**
     * Kept as one instance so removeCallbacks can cancel a search that is already pending.
     */
    private SearchProductAndKeyRunnable m_oSearchProductAndKeyRunnable = new SearchProductAndKeyRunnable();

    /**
     * Each edit cancels the pending search, resets paging and posts a new search 2000 ms later.
     * Example: typing "tea" quickly makes three edits but only one search, for "tea", two seconds
     * after the last letter.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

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
            String sText = s.toString();
            if (sText == null) {
                sText = "";
            } else {
                sText = sText.trim();
            }

            // The clear button shows only while the trimmed text is non-empty.
            m_oSearchClearBtn.setVisibility((sText.length() > 0) ? View.VISIBLE : View.INVISIBLE);
            m_oHandler.removeCallbacks(m_oSearchProductAndKeyRunnable);
            m_iCurrPage = 1;
            m_iPageSize = 10;
            m_iPageSum = 0;
            m_iTotalCount = 0;
            m_sOrderBy = null;
            m_sOrderDirection = null;

            m_oSearchProductAndKeyRunnable.m_sText = sText;

            m_oHandler.postDelayed(m_oSearchProductAndKeyRunnable, 2000);
        }
    };
}
