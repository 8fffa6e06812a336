/*
 * Shows a compass toward a store area and a list of products to pick up there, in one of three
 * modes set by the launching intent's "navigationType": 0 for one product, 1 for a whole shopping
 * list, 2 for an area alone. In list mode, initView starts an async in-shop check. Its success
 * leads to getNearestAreaByIDs, which groups the list's products by area id and asks the server
 * for the nearest of those areas; doShowCompass then fills the list for that area and points
 * CompassView at it. The area map and the current area are shared by the dialogs, which mark an
 * area's products done, drop it from the map and request the next nearest area. An intent extra or
 * a push message can lock the list; in that state the refresh button reloads the list from the
 * server and unlocks it on success.
 */
package com.neusoft.carrefour.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.logic.NearestAreaLogic;
import com.neusoft.carrefour.logic.ShoppingListInstanceLogic;
import com.neusoft.carrefour.logic.ShoppingListIsInShopLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.net.protocol.NearestAreaProtocol;
import com.neusoft.carrefour.ui.adapter.ProductListNavigationAdapter;
import com.neusoft.carrefour.ui.view.CompassView;
import com.neusoft.carrefour.ui.view.PushNotificationView;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.carrefour.util.ShoppingListUtil;
import com.neusoft.push.PushMessageEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 指南针Activity
 */
public class GPSCompassActivity extends BaseActivity {

    private static final String TAG = "GPSCompassActivity";
    private static final boolean LOG = false;
    /**
     * Static handle set in onCreate and cleared in onDestroy; the two request-starting methods do
     * nothing while it is null, so no new in-shop or nearest-area request starts after
     * destruction.
     */
    private static GPSCompassActivity mSelf;

    /**
     * Dialog ids passed to showDialog and dispatched in onCreateDialog; the Activity caches each
     * built dialog by id until removeDialog is called for it.
     */
    private static final int SHOPPINGLIST_DIALOG_CURRENT_FINISHED = 1;
    private static final int SHOPPINGLIST_DIALOG_ALL_FINISHED = 2;
    private static final int SHOPPINGLIST_DIALOG_RENAVITAGE = 3;
    private static final int AREALIST_DIALOG = 4;

    /**
     * Area id from the "areaid" extra. In list mode a non-empty value replaces the server's choice
     * of areas with this single id (see getNearestAreaByIDs).
     */
    private String mAreaId;
    private String mCategoryId;
    private String mProductName;
    /**
     * Filled from the "productName" extra, while mProductName comes from "name"; in mode 0 the
     * "name" value becomes the row's area name and the compass label, and this one becomes the
     * row's product name.
     */
    private String mProductNameForGPS;
    private String mProductId;
    private String mProductPrice;
    private String mProductRemark;

    private CompassView mCompassView;
    private ListView productListView;
    private TextView productAreaTextView;

    private PushNotificationView mPushNotificationView;

    private ImageButton checkBtn;
    private ImageButton freshBtn;
    private ImageButton backBtn;
    /**
     * Area most recently returned by the nearest-area request; its id is the key of the map entry
     * whose products are listed. The area picker overwrites its id and name in place, without a
     * server call.
     */
    private NearestAreaProtocol.ResultData m_oAreaInfoEntity;
    /**
     * Maps each area id to the list's products in that area. It is built in getNearestAreaByIDs
     * and shrinks as areas are finished. It stays null until the first in-shop check succeeds,
     * which is why every dialog handler tests it for null.
     */
    private Map<String, ArrayList<ShoppingListProductEntity>> m_oShoppingListAreaIDsMap = null;
    private AlertDialog mAlertDialog;
    /**
     * 0 = single product, 1 = shopping list, 2 = area only; defaults to 0 when the extra is
     * absent, and it drives initTipsTitle, the initView switch, item clicks and the reach events.
     */
    private int navigationType;
    /**
     * Shopping list being navigated. Its id keys every server request, and getShoppingListInstance
     * replaces it with a freshly loaded copy.
     */
    private ShoppingListEntity mShoppingListEntity;
    /**
     * Entries are appended each time the area dialog is built; the dialog's click listener scans
     * this list to map a chosen name back to an area id.
     */
    private List<AreaEntity> mAreaEntityList = new ArrayList<AreaEntity>();

    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;

    /**
     * While true, row clicks are ignored, row checkboxes are hidden, the check button does nothing
     * and the refresh button reloads the list instead of offering re-navigation.
     */
    private boolean mProductListLocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mSelf = this;

        setContentView(R.layout.gps_compass_activity);

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A full wake lock keeps the screen on and bright; it is acquired in onResume and released
        // in onPause, so it is held only while the compass is in the foreground.
        wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");

        // Any broadcast with action "GpsMap_close" finishes this screen; the receiver is
        // unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter("GpsMap_close");
        registerReceiver(mGPSBIntent, intentFilter);

        mPushNotificationView = (PushNotificationView) findViewById(R.id.push_view);
        // The push banner lives as long as the activity: it is created here, refreshed in onResume
        // and onNewPushCome, and destroyed in onDestroy.
        mPushNotificationView.create();

        initView();

    }

    /*
     * 设置新的场景 (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // setIntent must come before initView, because initView reads the extras through getIntent
        // and would otherwise see the intent that first started the activity; the old compass is
        // torn down first since initView reinitialises the same view.
        setIntent(intent);
        if (null != mCompassView) {
            mCompassView.onDestroy();
        }
        initView();

    }

    @Override
    protected void onPause() {

        super.onPause();

        MobclickAgentUtil.onPause(this); // 指南针的结束统计

        // Balances the acquire in onResume; each pause releases the lock taken by the preceding
        // resume.
        wakeLock.release();

        if (null != mCompassView) {
            mCompassView.onPause();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (mPushNotificationView != null) {
            mPushNotificationView.refrashPushView();
        }

        MobclickAgentUtil.onResume(this); // 指南针的开始统计
        // Re-acquired on every resume, matching the release in onPause.
        wakeLock.acquire();
        if (null != mCompassView) {
            mCompassView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mPushNotificationView) {
            mPushNotificationView.destroy();
        }
        mPushNotificationView = null;
        if (null != mCompassView) {
            mCompassView.onDestroy();
        }

        // Nulling the field after unregistering means a second pass here skips unregisterReceiver.
        if (mGPSBIntent != null) {
            unregisterReceiver(mGPSBIntent);
            mGPSBIntent = null;
        }

        mSelf = null;
    }

    /**
     * 初始化View
     */
    private void initView() {

        // All fields are reloaded from the current intent on each call; a missing string extra
        // leaves its field null.
        Intent intent = this.getIntent();
        mAreaId = intent.getStringExtra("areaid");
        mCategoryId = intent.getStringExtra("categoryid");
        mProductName = intent.getStringExtra("name");
        mProductNameForGPS = intent.getStringExtra("productName");
        mProductId = intent.getStringExtra("productId");
        mProductPrice = intent.getStringExtra("productPrice");
        mProductRemark = intent.getStringExtra("remark");
        navigationType = intent.getIntExtra("navigationType", 0);
        // Needed in mode 1 for the list id used by every request and for the product list that is
        // grouped by area.
        mShoppingListEntity = (ShoppingListEntity) intent.getSerializableExtra("productListNavigationEntity");

        mCompassView = (CompassView) findViewById(R.id.compass_view);
        productAreaTextView = (TextView) findViewById(R.id.product_area_text);
        productListView = (ListView) findViewById(R.id.product_list);
        // Rows open a product editor only in list mode and only while the list is unlocked; clicks
        // in the other modes do nothing.
        productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!mProductListLocked) {
                    ShoppingListProductEntity mEntity = (ShoppingListProductEntity) productListView
                            .getItemAtPosition(position);
                    if (navigationType == 1) {
                        // A productIsCustom value of "1" opens the custom product definition
                        // screen with request 48; any other value opens the detail screen with
                        // request 49, and only results for 49 are applied in onActivityResult.
                        if (mEntity.productIsCustom.equals("1")) {
                            Intent intent = new Intent(GPSCompassActivity.this, ProductDefinitionActivity.class);
                            intent.putExtra("productName", mEntity.productName);
                            intent.putExtra("productId", mEntity.productId);
                            intent.putExtra("productCategoryName", mEntity.category_name);
                            intent.putExtra("productCategoryId", mEntity.category_id);
                            intent.putExtra("byShoppingType", false);
                            intent.putExtra("gpsProductType", true);
                            intent.putExtra("listId", mEntity.listId);
                            intent.putExtra("quantity", mEntity.productQuantity);
                            intent.putExtra("remark", mEntity.productRemark);
                            intent.putExtra("price", mEntity.productPrice);
                            GPSCompassActivity.this.startActivityForResult(intent, 48);
                        } else {
                            Intent intent = new Intent(GPSCompassActivity.this, ShoppingListProductDetailActivity.class);
                            intent.putExtra("name", mEntity.productName);
                            intent.putExtra("productId", mEntity.productId);
                            intent.putExtra("byShoppingType", false);
                            intent.putExtra("gpsProductType", true);
                            intent.putExtra("listId", mEntity.listId);
                            intent.putExtra("quantity", mEntity.productQuantity);
                            intent.putExtra("remark", mEntity.productRemark);
                            intent.putExtra("productIsSelected", mEntity.productIsSelected);
                            GPSCompassActivity.this.startActivityForResult(intent, 49);
                        }
                    }
                }
            }

        });

        checkBtn = (ImageButton) findViewById(R.id.check_btn);
        freshBtn = (ImageButton) findViewById(R.id.fresh_btn);
        backBtn = (ImageButton) findViewById(R.id.compass_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Runs before the lock check so that lockProductList, if it runs, overrides the
        // check-button listener set here.
        initTipsTitle(navigationType);

        // At this point no adapter exists yet, so locking only sets the flag and the button;
        // doShowCompass later hides the checkboxes because the flag is already set.
        if (intent.getBooleanExtra("productListLocked", false)) {
            lockProductList();
        }

        Parameter para = new Parameter();
        switch (navigationType) {
        // Mode 0 builds a one-row list from the extras with quantity 1 and aims the compass at the
        // given area and category.
        case 0:
            ArrayList<ShoppingListProductEntity> shoppingList = new ArrayList<ShoppingListProductEntity>();
            ShoppingListProductEntity mEntity = new ShoppingListProductEntity();
            mEntity.areaId = mAreaId;
            mEntity.areaName = mProductName;
            mEntity.category_id = mCategoryId;
            mEntity.productName = mProductNameForGPS;
            mEntity.productId = mProductId;
            mEntity.productQuantity = 1;
            mEntity.productPrice = mProductPrice;
            mEntity.productRemark = mProductRemark;
            shoppingList.add(mEntity);
            // The null third argument takes the place of the list id that doShowCompass passes in
            // list mode.
            productListView.setAdapter(new ProductListNavigationAdapter(GPSCompassActivity.this, shoppingList, null));
            setListViewHeight(productListView);
            para.areaId = mAreaId;
            para.categoryId = mCategoryId;
            para.productNameForGPS = mProductNameForGPS;
            para.productName = mProductName;

            doShowCompass(para);
            break;
        case 1:
            // 请求定位
            setShoppingListIsInShopLogic(true);
            break;
        // Mode 2 hides the product list in initTipsTitle, so only the area id and its name are
        // passed on.
        case 2:
            para.areaId = mAreaId;
            para.productName = mProductName;
            doShowCompass(para);
            break;
        default:
            break;
        }

    }

    /**
     * Order matters: the view is initialised with the target, the reach listener is attached, then
     * the compass is started.
     */
    private void doShowCompass(Parameter para) {
        // CompassView 初始化
        mCompassView.initView(para);
        // 注册CompassReachListener
        mCompassView.setReachListener(mCompassReachListener);
        mCompassView.doShowCompass();
    }

    /**
     * List-mode display: requires the area map, the current area and the shopping list to be set.
     * The server's area id selects which product group the list shows, then the compass is aimed
     * at that area.
     */
    private void doShowCompass() {
        Map<String, ArrayList<ShoppingListProductEntity>> oShoppingListAreaIDsMap = m_oShoppingListAreaIDsMap;
        NearestAreaProtocol.ResultData oAreaInfoEntity = m_oAreaInfoEntity;
        ArrayList<ShoppingListProductEntity> oShoppingListProductEntitys = oShoppingListAreaIDsMap.get(oAreaInfoEntity
                .getAreaID());
        // adapter
        ProductListNavigationAdapter adapter = new ProductListNavigationAdapter(this, oShoppingListProductEntitys,
                mShoppingListEntity.id);
        productListView.setAdapter(adapter);
        setListViewHeight(productListView);

        // The arrow is shown only when more than one area remains, marking the label as the entry
        // point to the area picker; with a single area the label has no drawable.
        String[] areaIds = ShoppingListUtil.getAreaIDs(oShoppingListAreaIDsMap);
        if (areaIds.length > 1) {
            productAreaTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(
                    R.drawable.compass_bubble_arrow_top), null);
        } else {
            productAreaTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // A new adapter was created above, so the lock state has to be applied to it again.
        if (mProductListLocked) {
            ProductListNavigationAdapter adapter2 = (ProductListNavigationAdapter) productListView.getAdapter();
            if (adapter2 != null) {
                adapter2.setCheckBoxVisable(false);
            }
        }

        // CompassView 初始化
        Parameter para = new Parameter();
        para.areaId = oAreaInfoEntity.getAreaID();
        para.productName = oAreaInfoEntity.getAreaName();
        // This flag tells CompassView the target comes from shopping-list navigation rather than a
        // single product.
        para.shoppingListGPSMode = true;
        mCompassView.initView(para);
        // 注册CompassReachListener
        mCompassView.setReachListener(mCompassReachListener);
        mCompassView.doShowCompass();

        MobclickAgentUtil.onEvent(this, "d7");
    }

    /**
     * Sizes the list to at most four rows, using the first row's measured height for every row.
     * With a 60 px row, 2 px dividers and 6 items, the height is (60 + 2) * 4 = 248 px; with 2
     * items it is 124 px. Precondition: the adapter has at least one row, since row 0 is built
     * unconditionally.
     */
    public void setListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            View listItem = listAdapter.getView(0, null, listView);
            // Measuring with (0, 0) passes unspecified specs, so the row reports its natural
            // height.
            listItem.measure(0, 0);
            int count = 0;

            if (listAdapter.getCount() >= 4) {
                count = 4;
            } else if (listAdapter.getCount() >= 0 && listAdapter.getCount() < 4) {
                count = listAdapter.getCount();
            }

            int totalHeight = (listItem.getMeasuredHeight() + listView.getDividerHeight()) * count;
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight;
            listView.setLayoutParams(params);
        }

    }

    /**
     * Sends the in-shop check for the current list. Success continues with getNearestAreaByIDs.
     * Failure shows the no-signal text, closes the spinner and calls this method again without a
     * spinner, so the check repeats until it succeeds or the activity is destroyed.
     */
    private void setShoppingListIsInShopLogic(boolean showDailog) {
        if (null != mSelf) {
            if (showDailog) {
                // The empty cancel listener only hides the spinner; the request keeps running and
                // its result is still handled.
                showProgressDialog(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
            }

            ShoppingListIsInShopLogic oSLL = new ShoppingListIsInShopLogic();
            oSLL.setShoppingListId(mShoppingListEntity.id);
            CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
                @Override
                protected void onPostExecute(CarrefourAsyncTaskData result) {
                    ShoppingListIsInShopLogic oSLL = (ShoppingListIsInShopLogic) result;
                    Log.e(TAG, "onPostExecute|i=" + oSLL.getIndex());
                    // Only a "200" status whose response also parsed counts as success.
                    if (oSLL.getResponseStatus().equals("200") && oSLL.isResponseParseOk()) {
                        getNearestAreaByIDs();
                    } else {
                        productAreaTextView.setText(R.string.compass_no_singal);
                        closeProgressDialog();
                        setShoppingListIsInShopLogic(false);
                    }
                }
            };
            oCarrefourAsyncTask.execute(oSLL);
        }
    }

    /**
     * Rebuilds the area map from the shopping list and picks which area ids to send for the
     * nearest-area lookup.
     */
    private void getNearestAreaByIDs() {

        Log.d(TAG, "onGetInShopProductInfoLists Debug|classifyByAreaIDs");
        Map<String, ArrayList<ShoppingListProductEntity>> oShoppingListAreaIDsMap = ShoppingListUtil
                .classifyByAreaIDs(mShoppingListEntity);
        m_oShoppingListAreaIDsMap = oShoppingListAreaIDsMap;
        String sAreaIDs = "";

        // With a launch area id, only that id is sent. Its product group is captured before
        // filterMapByUnSelected runs and put back if that call removed the key, so the requested
        // area always has rows to show. Example: map {A, B}, mAreaId A, filtering leaves {B}; A is
        // restored, giving {A, B}, and "A" is requested.
        if (mAreaId != null && !mAreaId.equals("")) {
            sAreaIDs = mAreaId;
            // 去除无效AreaID
            ArrayList<ShoppingListProductEntity> defaultShoppingList = null;
            for (Map.Entry<String, ArrayList<ShoppingListProductEntity>> oEntry : oShoppingListAreaIDsMap.entrySet()) {
                if (null != oEntry) {
                    String sKey = oEntry.getKey();
                    // Null or empty keys are skipped, so they can never match the launch area.
                    if (null != sKey && 1 <= sKey.length()) {
                        if (sKey.equals(mAreaId)) {
                            defaultShoppingList = oEntry.getValue();
                        }
                    }
                }
            }

            ShoppingListUtil.filterMapByUnSelected(oShoppingListAreaIDsMap);

            if (!oShoppingListAreaIDsMap.containsKey(mAreaId) && defaultShoppingList != null) {
                oShoppingListAreaIDsMap.put(mAreaId, defaultShoppingList);
            }

            Log.d(TAG, "onGetInShopProductInfoLists Debug|sAreaIDs=" + mAreaId);
        } else {
            ShoppingListUtil.filterMapByUnSelected(oShoppingListAreaIDsMap);
            // Without a launch area, all remaining area ids are joined into one string and the
            // server chooses the nearest among them.
            sAreaIDs = ShoppingListUtil.toAreaIDsString(oShoppingListAreaIDsMap);

            Log.d(TAG, "onGetInShopProductInfoLists Debug|sAreaIDs=" + sAreaIDs);
        }

        setNearestAreaByIDsLogic(sAreaIDs);
    }

    /**
     * <p>
     * Discription:[设置区域ID]
     * </p>
     * 
     * @param areaIds
     *            void
     */
    private void setNearestAreaByIDsLogic(String areaIds) {
        // Looks up the nearest of the given areas. The spinner is closed first whatever the
        // outcome. Success stores the area and rebuilds the list and compass; failure shows the
        // no-signal text and restarts from the in-shop check without a spinner.
        if (null != mSelf) {
            NearestAreaLogic oNAL = new NearestAreaLogic();
            oNAL.setAreaIds(areaIds);
            CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
                @Override
                protected void onPostExecute(CarrefourAsyncTaskData result) {
                    closeProgressDialog();
                    NearestAreaLogic oNAL = (NearestAreaLogic) result;
                    Log.e(TAG, "onPostExecute|i=" + oNAL.getIndex());
                    if (oNAL.getResponseStatus().equals("200") && oNAL.isResponseParseOk()) {
                        m_oAreaInfoEntity = oNAL.getResultData();
                        doShowCompass();

                    } else {
                        productAreaTextView.setText(R.string.compass_no_singal);
                        setShoppingListIsInShopLogic(false);

                    }
                }
            };
            oCarrefourAsyncTask.execute(oNAL);
        }
    }

    /**
     * Reference is kept only while a spinner may be showing; closeProgressDialog nulls it after
     * dismissing.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Sets the area label. "ProArea" shows the go-to tip with the current area name, or clears the
     * label if no area is known yet; any other non-empty text is shown as is; null or empty shows
     * the reached tip with the area name, and leaves the label unchanged when no area is known.
     */
    public void changeListViewText(String tips) {
        if (tips != null && !tips.equals("")) {
            if (tips.equals("ProArea")) {
                if (m_oAreaInfoEntity != null) {
                    String sText = String.format(getString(R.string.compass_go_tips), m_oAreaInfoEntity.getAreaName());
                    productAreaTextView.setText(sText);
                } else {
                    productAreaTextView.setText("");
                }
            } else {
                productAreaTextView.setText(tips);
            }
        } else if (m_oAreaInfoEntity != null) {
            String sText = String.format(getString(R.string.compass_reach_tips), m_oAreaInfoEntity.getAreaName());
            productAreaTextView.setText(sText);
        }
    }

    /**
     * The second argument is not used; a null or empty first argument leaves the label unchanged.
     */
    public void changeListViewText(String tips1, String tips2) {
        if (tips1 != null && !"".equals(tips1)) {
            productAreaTextView.setText(tips1);
        }
    }

    @Override
    public void showProgressDialog(DialogInterface.OnCancelListener l) {
        // If a spinner is already visible, only its cancel listener is swapped, so repeated calls
        // never stack spinners.
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.setOnCancelListener(l);
            return;
        }
        mProgressDialog = new ProgressDialog(this);
        // Outside touches are disabled only when DeviceInfo reports an SDK number above 13; the
        // back key still cancels because the dialog stays cancelable.
        if (DeviceInfo.getSDKVersionNumber() > 13) {
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.setMessage(getResources().getString(R.string.loadding));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(l);
        // If show throws, the reference is dropped so the next call builds a new dialog.
        try {
            mProgressDialog.show();
        } catch (Exception e) {
            mProgressDialog = null;
            e.printStackTrace();
        }
    }
    
    public void closeProgressDialog() {
        // Dismisses and forgets the spinner only when it is visible; a dialog that is not showing
        // keeps its reference.
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * 根据不同的状态初始化View
     * 
     * @param type
     *            ListView的状态
     */
    private void initTipsTitle(int type) {
        // Only list mode shows the check and refresh buttons and makes the area label open the
        // picker. Modes 0 and 2 clear the label's drawable and click handler, and mode 2 also
        // hides the list; any other value leaves the views as they are.
        switch (type) {
        case 0:
            productListView.setVisibility(View.VISIBLE);
            checkBtn.setVisibility(View.GONE);
            freshBtn.setVisibility(View.GONE);
            productAreaTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            productAreaTextView.setOnClickListener(null);
            break;
        case 1:
            productListView.setVisibility(View.VISIBLE);
            checkBtn.setVisibility(View.VISIBLE);
            freshBtn.setVisibility(View.VISIBLE);
            checkBtn.setOnClickListener(checkBtnClickListener);
            freshBtn.setOnClickListener(freshBtnClickListener);
            productAreaTextView.setOnClickListener(areaTextClickListener);
            break;
        case 2:
            productListView.setVisibility(View.GONE);
            checkBtn.setVisibility(View.GONE);
            freshBtn.setVisibility(View.GONE);
            productAreaTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            productAreaTextView.setOnClickListener(null);
            break;
        default:
            break;
        }
    }

    private View.OnClickListener areaTextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The picker's listener calls removeDialog after each choice, so the next tap rebuilds
            // the area names from the current map.
            showDialog(AREALIST_DIALOG);
        }
    };

    private View.OnClickListener checkBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens one of the two finish dialogs, chosen by how many areas remain.
            judgeShowDialogType();
        }
    };

    private View.OnClickListener freshBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When locked, refresh reloads the list from the server and unlocks it on success;
            // when unlocked, it asks before re-navigating.
            if (mProductListLocked) {
                getShoppingListInstance();
            } else {
                showDialog(SHOPPINGLIST_DIALOG_RENAVITAGE);
            }
        }
    };

    // 判断显示哪一种Dialog
    public void judgeShowDialogType() {
        // More than one area left opens the current-area-finished dialog; one or none opens the
        // all-finished dialog. Before the first successful check the map is null and nothing is
        // shown.
        Map<String, ArrayList<ShoppingListProductEntity>> oShoppingListAreaIDsMap = m_oShoppingListAreaIDsMap;

        if (oShoppingListAreaIDsMap != null && oShoppingListAreaIDsMap.size() > 1) {
            showDialog(SHOPPINGLIST_DIALOG_CURRENT_FINISHED);
        } else if (oShoppingListAreaIDsMap != null && oShoppingListAreaIDsMap.size() <= 1) {
            showDialog(SHOPPINGLIST_DIALOG_ALL_FINISHED);
        }
    }

    // 购物列表商品是否全部报完
    public boolean productListAllFinished() {
        // True when the map is null or holds at most one area, the same threshold
        // judgeShowDialogType uses to pick the all-finished dialog.
        Map<String, ArrayList<ShoppingListProductEntity>> oShoppingListAreaIDsMap = m_oShoppingListAreaIDsMap;
        if (oShoppingListAreaIDsMap == null || oShoppingListAreaIDsMap.size() <= 1) {
            return true;
        }

        return false;
    }

    // 指南针视图达到Listener
    private CompassView.CompassReachListener mCompassReachListener = new CompassView.CompassReachListener() {
        @Override
        public void reach(String areaId, String categoryId, String productName) {
            // Reports an event code that depends on the navigation mode; the area, category and
            // product arguments are not used here.
            switch (navigationType) {
            case 0:
                MobclickAgentUtil.onEvent(GPSCompassActivity.this, "d6");
                break;
            case 1:
                MobclickAgentUtil.onEvent(GPSCompassActivity.this, "d8");
                break;
            case 2:
                MobclickAgentUtil.onEvent(GPSCompassActivity.this, "d4");
                break;
            default:
                break;
            }
        }
    };

    // / 购物列表当前区域分报完 ///
    private Dialog showCurrentFinishDialog() {
        // Built once through onCreateDialog and reused, since SHOPPINGLIST_DIALOG_CURRENT_FINISHED
        // is never removed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.shoppinglist_gps_toast);
        builder.setMessage(R.string.shoppinglist_gps_current_finish);
        builder.setPositiveButton(R.string.button_ok, curPositiveListener);
        builder.setNegativeButton(R.string.btn_cancel, curNegativeListener);
        return builder.create();
    }

    /**
     * Confirms the current area is done: all rows are marked finished, the area's group is removed
     * from the map and its products are flagged selected, the map is re-filtered, and the nearest
     * remaining area is requested. Example: map {A, B, C} with current area A becomes {B, C}, and
     * "B,C" is sent. A null id string opens the all-finished dialog; an empty map after filtering
     * leaves the screen as is.
     */
    private DialogInterface.OnClickListener curPositiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Log.d(TAG, "curPositiveListener Enter|");
            MobclickAgentUtil.onEvent(GPSCompassActivity.this, "d11");

            ProductListNavigationAdapter oAdapter = (ProductListNavigationAdapter) productListView.getAdapter();
            if (null != oAdapter) {
                oAdapter.allProductFinished();
            }

            dialog.dismiss();

            Map<String, ArrayList<ShoppingListProductEntity>> oShoppingListAreaIDsMap = m_oShoppingListAreaIDsMap;
            if (null != oShoppingListAreaIDsMap) {
                NearestAreaProtocol.ResultData oAreaInfoEntity = m_oAreaInfoEntity;
                if (null != oAreaInfoEntity) {
                    // A null or empty current area id leaves the map unchanged, and only the
                    // filter runs.
                    if (null != oAreaInfoEntity.getAreaID() && 0 < oAreaInfoEntity.getAreaID().length()) {
                        ArrayList<ShoppingListProductEntity> oShoppingListProductEntitys = oShoppingListAreaIDsMap
                                .remove(oAreaInfoEntity.getAreaID());
                        ShoppingListUtil.setAllSelected(oShoppingListProductEntitys, true);
                    }
                }

                // 更新取消的不是当前区域的信息
                ShoppingListUtil.filterMapByUnSelected(oShoppingListAreaIDsMap);
                int nSize = oShoppingListAreaIDsMap.size();
                if (0 < nSize) {
                    String sAreaIDs = ShoppingListUtil.toAreaIDsString(m_oShoppingListAreaIDsMap);
                    Log.d(TAG, "curPositiveListener Debug|sAreaIDs=" + sAreaIDs);

                    if (null != sAreaIDs) {
                        setNearestAreaByIDsLogic(sAreaIDs);
                    } else {
                        showDialog(SHOPPINGLIST_DIALOG_ALL_FINISHED);
                    }
                }
            }

            Log.d(TAG, "curPositiveListener Leave|");
        }

    };

    private DialogInterface.OnClickListener curNegativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

    };

    // / 购物列表全部分报完 ///
    private Dialog showAllFinishedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.shoppinglist_gps_toast);
        builder.setMessage(R.string.shoppinglist_gps_all_finish);
        builder.setPositiveButton(R.string.button_ok, allPositiveListener);
        builder.setNegativeButton(R.string.btn_cancel, allNegativeListener);
        return builder.create();
    }

    /**
     * Same bookkeeping as the current-area confirm, but afterwards the screen closes instead of
     * requesting another area.
     */
    private DialogInterface.OnClickListener allPositiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Log.d(TAG, "allPositiveListener Enter|");

            MobclickAgentUtil.onEvent(GPSCompassActivity.this, "d9");

            ProductListNavigationAdapter oAdapter = (ProductListNavigationAdapter) productListView.getAdapter();
            if (null != oAdapter) {
                oAdapter.allProductFinished();
            }

            Map<String, ArrayList<ShoppingListProductEntity>> oShoppingListAreaIDsMap = m_oShoppingListAreaIDsMap;
            if (null != oShoppingListAreaIDsMap) {
                NearestAreaProtocol.ResultData oAreaInfoEntity = m_oAreaInfoEntity;
                if (null != oAreaInfoEntity) {
                    if (null != oAreaInfoEntity.getAreaID() && 0 < oAreaInfoEntity.getAreaID().length()) {
                        ArrayList<ShoppingListProductEntity> oShoppingListProductEntitys = oShoppingListAreaIDsMap
                                .remove(oAreaInfoEntity.getAreaID());
                        ShoppingListUtil.setAllSelected(oShoppingListProductEntitys, true);
                    }
                }

                // 更新全部取消的信息
                ShoppingListUtil.filterMapByUnSelected(m_oShoppingListAreaIDsMap);
            }

            dialog.dismiss();

            GPSCompassActivity.this.finish();

            Log.d(TAG, "allPositiveListener Leave|");
        }

    };

    /**
     * Reports the same event and does the same bookkeeping as the all-finished confirm, but the
     * screen stays open and the adapter is refreshed so the rows show their finished state.
     */
    private DialogInterface.OnClickListener allNegativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            MobclickAgentUtil.onEvent(GPSCompassActivity.this, "d9");

            ProductListNavigationAdapter oAdapter = (ProductListNavigationAdapter) productListView.getAdapter();
            if (null != oAdapter) {
                oAdapter.allProductFinished();
                oAdapter.notifyDataSetChanged();
            }

            Map<String, ArrayList<ShoppingListProductEntity>> oShoppingListAreaIDsMap = m_oShoppingListAreaIDsMap;
            if (null != oShoppingListAreaIDsMap) {
                NearestAreaProtocol.ResultData oAreaInfoEntity = m_oAreaInfoEntity;
                if (null != oAreaInfoEntity) {
                    if (null != oAreaInfoEntity.getAreaID() && 0 < oAreaInfoEntity.getAreaID().length()) {
                        ArrayList<ShoppingListProductEntity> oShoppingListProductEntitys = oShoppingListAreaIDsMap
                                .remove(oAreaInfoEntity.getAreaID());
                        ShoppingListUtil.setAllSelected(oShoppingListProductEntitys, true);
                    }
                }

                // 更新取消的不是当前区域的信息
                ShoppingListUtil.filterMapByUnSelected(oShoppingListAreaIDsMap);
            }

            dialog.dismiss();
        }
    };

    // / 购物列表重新导航 ///
    private Dialog showRenavitageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.shoppinglist_gps_toast);
        builder.setMessage(R.string.shoppinglist_gps_renavitage);
        builder.setPositiveButton(R.string.button_ok, renPositiveListener);
        builder.setNegativeButton(R.string.btn_cancel, renNegativeListener);
        return builder.create();
    }

    /**
     * Re-filters the map and asks for the nearest of the remaining areas without removing the
     * current one, so the server may pick a different area from where the user now stands.
     */
    private DialogInterface.OnClickListener renPositiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Log.d(TAG, "renPositiveListener Enter|");

            MobclickAgentUtil.onEvent(GPSCompassActivity.this, "d10");

            dialog.dismiss();

            Map<String, ArrayList<ShoppingListProductEntity>> oShoppingListAreaIDsMap = m_oShoppingListAreaIDsMap;
            if (null != oShoppingListAreaIDsMap) {
                // 更新取消的不是当前区域的信息
                ShoppingListUtil.filterMapByUnSelected(oShoppingListAreaIDsMap);
                String sAreaIDs = ShoppingListUtil.toAreaIDsString(m_oShoppingListAreaIDsMap);
                Log.d(TAG, "curPositiveListener Debug|sAreaIDs=" + sAreaIDs);

                if (null != sAreaIDs) {
                    setNearestAreaByIDsLogic(sAreaIDs);
                } else {
                    showDialog(SHOPPINGLIST_DIALOG_ALL_FINISHED);
                }
            }

            Log.d(TAG, "renPositiveListener Leave|");
        }

    };

    private DialogInterface.OnClickListener renNegativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

    };

    // / 请选择区域Dialog ///

    private String[] areaNames;
    /**
     * Row chosen in the area picker; it starts at the current area's position and is read when OK
     * is pressed.
     */
    private int index;

    /**
     * One listener serves the rows and both buttons: which >= 0 is a row, -1 is
     * DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. On OK with a different name, the
     * area id is looked up by name, the current area is overwritten and the compass and list are
     * redrawn locally, with no server call.
     */
    private DialogInterface.OnClickListener aresClickListerer = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which >= 0) {
                index = which;
            } else if (which == -1) {
                if (!areaNames[index].equals(m_oAreaInfoEntity.getAreaName())) {
                    String areaName = areaNames[index];
                    String areaID = "";
                    // If several entries share the chosen name, the last match wins.
                    for (int i = 0; i < mAreaEntityList.size(); i++) {
                        if (areaName.equals(mAreaEntityList.get(i).areaName)) {
                            areaID = mAreaEntityList.get(i).areaId;
                        }
                    }
                    m_oAreaInfoEntity.setAreaID(areaID);
                    m_oAreaInfoEntity.setAreaName(areaName);
                    GPSCompassActivity.this.doShowCompass();
                }
                // Removing the dialog forces onCreateDialog to rebuild it, with fresh names, the
                // next time it is shown.
                GPSCompassActivity.this.removeDialog(AREALIST_DIALOG);
            } else if (which == -2) {
                GPSCompassActivity.this.removeDialog(AREALIST_DIALOG);
            }
        }

    };

    /**
     * Returns null, so showDialog shows nothing, when no current area is known or fewer than two
     * areas remain. Each area's name comes from the first product in its group, and the current
     * area is preselected. Example: ids [A, B, C] with current B give currentIndex 1.
     */
    private Dialog showAreaListDialog() {
        AlertDialog.Builder builder = null;
        int currentIndex = 0;
        if (m_oAreaInfoEntity != null && m_oAreaInfoEntity.getAreaID() != null) {
            Map<String, ArrayList<ShoppingListProductEntity>> oShoppingListAreaIDsMap = m_oShoppingListAreaIDsMap;
            String[] areaIds = ShoppingListUtil.getAreaIDs(oShoppingListAreaIDsMap);
            if (areaIds.length > 1) {
                areaNames = new String[areaIds.length];
                for (int i = 0; i < areaIds.length; i++) {
                    AreaEntity mEntity = new AreaEntity();
                    mEntity.areaId = areaIds[i];
                    mEntity.areaName = oShoppingListAreaIDsMap.get(areaIds[i]).get(0).areaName;
                    mAreaEntityList.add(mEntity);

                    areaNames[i] = oShoppingListAreaIDsMap.get(areaIds[i]).get(0).areaName;
                    if (areaIds[i].equals(m_oAreaInfoEntity.getAreaID())) {
                        currentIndex = i;
                    }
                }
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.shoppinglist_gps_toast);
                builder.setSingleChoiceItems(areaNames, currentIndex, aresClickListerer);
                index = currentIndex;
                builder.setPositiveButton(R.string.button_ok, aresClickListerer);
                builder.setNegativeButton(R.string.btn_cancel, aresClickListerer);
                return builder.create();
            }
        }
        return null;
    }

    /**
     * Pairs an area id with its display name so the picker can turn a chosen name back into an id.
     */
    private class AreaEntity {

        private String areaId;
        private String areaName;

    }

    // / Dialog 处理函数 ///

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Called once per id until removeDialog; only the area picker is removed after use, so the
        // three shopping-list dialogs are built once and reused.
        if (id == SHOPPINGLIST_DIALOG_CURRENT_FINISHED) {
            return showCurrentFinishDialog();
        } else if (id == SHOPPINGLIST_DIALOG_ALL_FINISHED) {
            return showAllFinishedDialog();
        } else if (id == SHOPPINGLIST_DIALOG_RENAVITAGE) {
            return showRenavitageDialog();
        } else if (id == AREALIST_DIALOG) {
            return showAreaListDialog();
        }
        return null;
    }

    @Override
    protected void onNewPushCome(Intent intent) {
        super.onNewPushCome(intent);
        parserNewPushCome(intent);
        if (null != mPushNotificationView) {
            mPushNotificationView.refrashPushView();
        }
    }

    private void parserNewPushCome(Intent intent) {
        PushMessageEntity entity = (PushMessageEntity) intent.getSerializableExtra("PushEntity");
        // Message types other than "10" are ignored here; the banner is still refreshed by the
        // caller.
        if (entity.messageType.equals("10")) {// 代表服务器下发锁定
            lockProductList();
            return;
        }

    }

    /**
     * Sets the flag, swaps the check icon, disables the check button and hides checkboxes on the
     * current adapter if there is one; adapters created later get the same treatment in
     * doShowCompass.
     */
    private void lockProductList() {
        mProductListLocked = true;
        checkBtn.setBackgroundResource(R.drawable.product_list_locked);
        checkBtn.setOnClickListener(null);
        ProductListNavigationAdapter adapter2 = (ProductListNavigationAdapter) productListView
                .getAdapter();
        if (adapter2 != null) {
            adapter2.setCheckBoxVisable(false);
        }
    }

    /**
     * Reverses the lock, then picks the next step from the freshly loaded list: if some products
     * are still unconfirmed, navigation restarts with the in-shop check; if all are confirmed, the
     * all-finished dialog is shown.
     */
    private void unlockProductList() {
        mProductListLocked = false;
        checkBtn.setBackgroundResource(R.drawable.navigation_check);
        checkBtn.setOnClickListener(checkBtnClickListener);
        ProductListNavigationAdapter adapter2 = (ProductListNavigationAdapter) productListView
                .getAdapter();
        if (adapter2 != null) {
            adapter2.setCheckBoxVisable(true);
        }

        boolean isAll = ShoppingListUtil.isAllSelected(mShoppingListEntity.productList);

        if (!isAll) {// 判断购物列表所有商品已确认购买，如果同时存在（已确认，未确认）商品，由进入地图获取距离最近的区域，如果全部已确认，跳出消息框提示全部确认完成
            setShoppingListIsInShopLogic(true);
        } else {
            showDialog(SHOPPINGLIST_DIALOG_ALL_FINISHED);
        }
    }

    /**
     * Without a login, only the network-error toast is shown. Otherwise the list is fetched by id
     * through CarrefourAsyncTaskExecutor; success replaces mShoppingListEntity and unlocks, which
     * restarts navigation from the new list, and failure toasts the server message or a fallback
     * text.
     */
    public void getShoppingListInstance() {
        Log.d(TAG, "getShoppingListInstance Enter|");

        if (!UserData.isLogin()) {
            Toast.makeText(this, GPSCompassActivity.this.getResources().getString(R.string.netwrok_error),
                    Toast.LENGTH_SHORT).show();
        } else {

            ShoppingListInstanceLogic oShoppingListInstanceLogic = new ShoppingListInstanceLogic();
            oShoppingListInstanceLogic.setShoppingListId(mShoppingListEntity.id);
            CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
                @Override
                protected void onPostExecute(CarrefourAsyncTaskData result) {
                    ShoppingListInstanceLogic getLogic = (ShoppingListInstanceLogic) result;
                    if ("200".equals(getLogic.getResponseStatus()) && getLogic.isResponseParseOk()) {
                        mShoppingListEntity = getLogic.getResultData();
                        unlockProductList();
                    } else {
                        Log.e(TAG, "getShoppingListInstance Debug| dealGetShoppingListInstanceFailed");
                        String msg = getLogic.getResponseMessage();
                        if (msg.equals("")) {
                            msg = GPSCompassActivity.this.getResources().getString(R.string.get_sync_shopping_failed);
                        }
                        Toast.makeText(GPSCompassActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                }

            };

            CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
            oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask, oShoppingListInstanceLogic);
            Log.d(TAG, "getShoppingListInstance Leave|");

        }
    }

    private BroadcastReceiver mGPSBIntent = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("GpsMap_close")) {
                GPSCompassActivity.this.finish();
            }
        }

    };

    /**
     * At most one such dialog is shown at a time; its OK button dismisses it and closes the
     * screen.
     */
    private void showNoNetworkDialog() {
        if (mAlertDialog == null || !mAlertDialog.isShowing()) {
            mAlertDialog = new AlertDialog.Builder(GPSCompassActivity.this)
                    .setTitle(GPSCompassActivity.this.getResources().getString(R.string.shoppinglist_gps_toast))
                    .setMessage(GPSCompassActivity.this.getResources().getString(R.string.no_network)).create();
            mAlertDialog.setButton(GPSCompassActivity.this.getResources().getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mAlertDialog.dismiss();
                            finish();
                        }
                    });
            mAlertDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the detail screen (request 49) updates the adapter's row for that
        // product id with the returned count (default 1) and remark; results from the
        // custom-product screen (request 48) are not applied here.
        switch (resultCode) {
        case RESULT_OK:
            if (requestCode == 49) {
                ProductListNavigationAdapter oAdapter = (ProductListNavigationAdapter) productListView.getAdapter();
                String productId = data.getStringExtra("productId");
                int productCount = data.getIntExtra("productCount", 1);
                String productRemark = data.getStringExtra("remark");
                oAdapter.updateData(productId, productCount, productRemark);
            }
            break;
        default:
            break;
        }
    }

}
