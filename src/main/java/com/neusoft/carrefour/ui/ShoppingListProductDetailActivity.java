/*
 * Shows the details of one product from a shopping list and lets the user change its quantity and
 * remark, add it to a list, share it or navigate to it in the shop. onCreate reads the product id,
 * list id, quantity, remark and mode flags from the intent, builds the title, bottom bar, share
 * popup and quantity controls, then starts an asynchronous fetch whose callback stores
 * mProductEntity and fills the gallery, text, price and buttons. The quantity field is kept within
 * 1..99 by the minus/plus buttons and a text watcher that allows at most two digits. The left
 * title button, the back key and the navigation button compare the current quantity and remark
 * with mShopNum and mProductRemark; when they differ, the matching entry in the locally stored
 * list is updated and an upload is started. When byShoppingType is set, an add button appends the
 * product to the list instead.
 */
package com.neusoft.carrefour.ui;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.AppData;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.ProductEntity;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.logic.GetProductInfoForDetailLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.networkstatus.WifiConnectivityInfo;
import com.neusoft.carrefour.ui.adapter.ShoppingListProductDetailGalleryAdapter;
import com.neusoft.carrefour.ui.dialog.CarrefourProgressDialog;
import com.neusoft.carrefour.ui.dialog.PopupDialog;
import com.neusoft.carrefour.ui.inventory.base.BaseInventoryFragmentActivity;
import com.neusoft.carrefour.ui.view.MainScreenAdvGallery;
import com.neusoft.carrefour.ui.view.MainScreenAdvGalleryPrompt;
import com.neusoft.carrefour.ui.view.ProductDetailShareDialogView;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.carrefour.util.ScreenUtils;
import com.neusoft.carrefour.util.StringFuncsUtil;
import com.neusoft.carrefour.util.ToastUtil;

import java.text.DecimalFormat;

/**
 * 购物清单商品详情页面界面.
 */
public class ShoppingListProductDetailActivity extends BaseInventoryFragmentActivity {
    private static final String TAG = ShoppingListProductDetailActivity.class.getSimpleName();

    private static final boolean LOG = false;

    /**
     * Share content view; created once in initShareView and refilled with the current product by
     * handleShare each time before the popup is shown.
     */
    private ProductDetailShareDialogView mProductDetailShareDialogView;
    
    private ProductDetailActivity mProductDetailActivity;
    // 添加商品列表
    private static final int ADD_SHOPPING_RESULT_CODE = 1;
    // ^商品数量控件^
    // 减少商品数量按钮
    private ImageView mDecreaseIv = null;
    // 商品个数输入编辑框
    private EditText mAmountEb = null;
    // 增加商品数量按钮
    private ImageView mIncreaseIv = null;
    // ^商品信息内容^
    // 商品名
    private TextView mName = null;
    // 商品价格
    private TextView mPrice = null;
    // 商品日期
    private TextView mDate = null;
    // 商品规格
    private TextView mSize = null;
    // 商品促销
    private TextView mPromotion = null;
    // 商品备注
    private EditText mRemark = null;
    // 当前ui对象
    private ShoppingListProductDetailActivity mSelf;
    // 商品价格提示
    private TextView mPriceDescription = null;
    // 导航按钮对象
    private Button m_oBtnInShopNavigation = null;
    // 添加购物清单按钮对象
    private Button m_oBtnAddToShoppinglist = null;
    // 左按钮
    private Button mLeftTitleButton;
    // 右按钮
    private Button mRightTitleButton;
    // ^画廊控件^
    // 图片画廊
    private MainScreenAdvGallery mProductGallery = null;

    /**
     * Row of page indicators under the gallery; createGalleryPrompt sizes it to the image count,
     * and it stays hidden when there is only one image.
     */
    private MainScreenAdvGalleryPrompt mGalleryPromptLayout = null;

    // 进度框
    private CarrefourProgressDialog mDialog = null;

    /**
     * Popup window that hosts mProductDetailShareDialogView; created and positioned in
     * initShareView.
     */
    private PopupDialog mPopProductDetailShareDialog = null;// 弹出对话框

    private WindowManager mWindowManager = null;

    /**
     * Currency prefix read from resources in initProductView and placed before the formatted
     * price.
     */
    private String mMoneyIcon;

    // ^控件结束^

    // ^接收传递过来的参数^
    private Intent mIntent = null;
    // 商品Entity
    private ProductEntity mProductEntity = null;
    // 商品的ID
    private String mProductId = null;
    // 商品数量
    private int mProductQuantity = 1;
    // 商品备注
    private String mProductRemark = "";
    // 是否为精选商品
    private String mIsCustomerProduct = null;
    // ^结束^

    // 购物清单id
    private String m_sListId = null;
    private String mListName = null;
    /**
     * True when the screen was opened to pick a product to add; initButtonView then shows the
     * add-button layout and hides the remark field.
     */
    private boolean m_bIsByShopping;
    /**
     * True hides the inherited bottom bar entirely; otherwise initBootomLayout disables some of
     * its buttons and wires its middle buttons.
     */
    private boolean m_gpsProductDetail;
    // 购物清单entity
    private ShoppingListEntity mListEntity = null;
    /**
     * Set by onPause and cleared by onResume; other code reads it through isViewPause().
     */
    private boolean isViewPause = false;
    
    /**
     * Root of the inflated detail layout, handed to the base activity through setContent.
     */
    private View mRoot;
    
    /**
     * Quantity shown when the quantity controls were set up. The exit paths compare getQuantity()
     * against it to decide whether to write back: opened with 3 and changed to 5, the values
     * differ and the list entry is updated; left at 3 with the remark unchanged, nothing is
     * written.
     */
    private int mShopNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Inflated with no parent because setContent attaches the view to the base activity's own
        // container.
        mRoot = getLayoutInflater().inflate(R.layout.shoppinglist_product_detail_layout, null);
        setContent(mRoot);
        // The inherited seek bar has no use on this screen.
        mInventorySeekBarLayout.setSeekBarVisibility(false);
        mSelf = this;
        mIntent = getIntent();
        mProductId = mIntent.getStringExtra("productId");
        m_bIsByShopping = mIntent.getBooleanExtra("byShoppingType", false);
        m_gpsProductDetail = mIntent.getBooleanExtra("gpsProductType", false);
        m_sListId = mIntent.getStringExtra("listId");
        mListName = mIntent.getStringExtra("listName");
        // Defaults to 1 when the caller passes no quantity.
        mProductQuantity = mIntent.getIntExtra("quantity", 1);
        mProductRemark = mIntent.getStringExtra("remark");

        // Normalising a missing remark to "" lets initProductView treat absent and empty remarks
        // alike, and gives the exit paths a non-null value to compare against.
        if (mProductRemark == null) {
            mProductRemark = "";
        }
        // Fixed at "0" here; handleShare passes it to the share view.
        mIsCustomerProduct = "0";
        initTitle(); // 初始化title
        initBootomLayout();
        initShareView();
        // Must run before getData: it captures mShopNum and looks up mPriceDescription, which
        // initProductView writes when the fetch callback runs.
        initProductNumberLayout(); // 设置产品数量部分商品数量
        // Created before getData, because getData shows it immediately.
        mDialog = new CarrefourProgressDialog(mSelf);
        getData(); // 获取商品详细数据

    }

    /** 导航按钮监听 */
    private OnClickListener gpsClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Records an analytics event for the navigation tap.
            MobclickAgentUtil.onEvent(mSelf, "d5");

            // 如果界面中商品的数量和备注发生变化，发送更新请求
            if (mProductEntity != null) {
                // Unsaved quantity or remark changes are written back first, because both sensor
                // branches below finish this screen.
                if (mShopNum != getQuantity() || (mProductRemark != null && !mProductRemark.equals(getRemark()))) {
                    // 更新商品信息数据
                    updateProductInShoppingList();
                }
            }

            // Navigation is only offered inside a shop; outside, the user gets a toast and stays
            // on this screen.
            if (DeviceInfo.isInShop(mSelf)) {
                // 商品是否存在 0：不存在，1：存在；如果商品存在进入导航界面
                if (mProductEntity.isExist == null || !mProductEntity.isExist.equals("0")) {
                    // 判断sensor是否可用
                    boolean bSensorEnable = true;
                    // The compass screen needs an orientation sensor; when the device has none,
                    // the map screen is opened instead.
                    SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                    if (sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null) {
                        bSensorEnable = true;
                    }
                    else {
                        bSensorEnable = false;
                    }

                    if (bSensorEnable) {
                        Intent oIntent = new Intent(ShoppingListProductDetailActivity.this, GPSCompassActivity.class);
                        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing compass activity
                        // forward instead of stacking a new one.
                        oIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        // 设置导航地址Area
                        oIntent.putExtra("areaid", mProductEntity.productAreaId);
                        // 设置区域名字
                        oIntent.putExtra("name", mProductEntity.productAreaName);
                        // 设置商品Id
                        oIntent.putExtra("productId", mProductEntity.productId);
                        // 设置商品名字
                        oIntent.putExtra("productName", mProductEntity.productName);
                        // 商品价格
                        oIntent.putExtra("productPrice", mProductEntity.productPrice);
                        // 商品数量
                        String strNum = mAmountEb.getText().toString();
                        // An empty field counts as quantity 1, matching getQuantity.
                        if (strNum == null || strNum.equals("")) {
                            strNum = "1";
                        }
                        // Safe to parse here because the text watcher limits the field to at most
                        // two digits.
                        oIntent.putExtra("productCount", Integer.parseInt(strNum));
                        // 备注
                        oIntent.putExtra("remark", getRemark());
                        oIntent.putExtra("navigationType", 0);

                        startActivity(oIntent);
                        // Returns the same intent as the result, so the caller receives the
                        // product id, count and remark.
                        setResult(RESULT_OK, oIntent);
                        finish();
                    }
                    else {

                        // 关闭地图界面保证只有一个地图界面
                        Intent oIntent = new Intent();
                        // Broadcast so that any map screen already open closes itself, leaving
                        // only the one started below.
                        oIntent.setAction("GpsMap_close");
                        sendBroadcast(oIntent);

                        // 跳转到GPS map界面
                        Intent oGPSIntent = new Intent(ShoppingListProductDetailActivity.this, GPSInsideActivity.class);
                        // The map screen gets the current shop id from user data, and reachmode is
                        // set to true.
                        oGPSIntent.putExtra("shopId", UserData.getShopId());
                        oGPSIntent.putExtra("reachmode", true);

                        oGPSIntent.putExtra("mapid", mProductEntity.productMapId);
                        oGPSIntent.putExtra("areaid", mProductEntity.productAreaId);
                        oGPSIntent.putExtra("name", mProductEntity.productAreaName);
                        oGPSIntent.putExtra("productName", mProductEntity.productName);
                        oGPSIntent.putExtra("price", mProductEntity.productPrice);
                        oGPSIntent.putExtra("unit", mProductEntity.productUnit);
                        // 商品数量
                        String strNum = mAmountEb.getText().toString();
                        if (strNum == null || strNum.equals("")) {
                            strNum = "1";
                        }
                        // Here the count is passed as a string, whereas the compass branch passes
                        // an int under a different key.
                        oGPSIntent.putExtra("num", strNum);
                        oGPSIntent.putExtra("remark", getRemark());

                        startActivity(oGPSIntent);
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }
            else {
                // 不在门店中时提示不能使用导航
                ToastUtil.showMessage(mSelf, getString(R.string.product_detail_gps_click_tips), Toast.LENGTH_SHORT);
            }
        }
    };

    /** 添加按钮监听 */
    private OnClickListener addClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Records an analytics event for the add tap.
            MobclickAgentUtil.onEvent(ShoppingListProductDetailActivity.this, "c4");
            // 添加商品到购物清单
            mListEntity = ShoppingData.Instance().addShoppingListProdcutData(
                    m_sListId, getShoppingListProductentity(m_sListId, getQuantity(), getRemark()));
            // A null result means the add did not produce a list, so the screen stays open with no
            // toast.
            if (mListEntity != null) {
                // Marks the shared shopping data as modified after the add.
                ShoppingData.Instance().setDataChanged();

                // 设置提示信息
                String strTips = getString(R.string.product_detail_tips_add_shoppinglist);
                // Inserts the returned list's name into the localized confirmation text.
                strTips = String.format(strTips, mListEntity.name);

                ToastUtil.showMessage(mSelf, strTips, Toast.LENGTH_SHORT);

                // Starts uploading the updated list, then closes the screen.
                ShoppingData.Instance().startUploadTask(mListEntity, null);
               
                finish();
            }
        }
    };

    /**
     * 初始化titile.
     */
    private void initTitle() {
        // Title left button acts as back: it saves changes, hides the keyboard and closes the
        // screen.
        mLeftTitleButton = (Button)findViewById(R.id.title_left_button);
        mLeftTitleButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 如果界面中商品的数量和备注发生变化，发送更新请求
	            if (mProductEntity != null) {
	                // The guard on mProductEntity means nothing is saved while the product is
	                // still loading.
	                if (mShopNum != getQuantity() || (mProductRemark != null && !mProductRemark.equals(getRemark()))) {
	                    // 更新商品信息数据
	                    updateProductInShoppingList();
	                    // A result intent is set only when something changed; otherwise the caller
	                    // gets no result from this button.
	                    Intent oIntent = new Intent();
	                    oIntent.putExtra("productId", mProductId);
	                    oIntent.putExtra("productCount", getQuantity());
	                    oIntent.putExtra("remark", getRemark());
	                    setResult(RESULT_OK, oIntent);
	                }
	            }

	            // 隐藏键盘
	            hideSoftKeyboard(v);

	            // 结束当前画面
	            finish();
			}
		});
        
        // Share is ignored until the product has loaded, because handleShare reads mProductEntity.
        mRightTitleButton = (Button)findViewById(R.id.title_right_button);
        mRightTitleButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mProductEntity != null) {
		            handleShare();
		        }
			}
		});
        
        
    }
    
    
    /**
     * Configures the inherited bottom bar. In GPS detail mode it is hidden; otherwise its edit and
     * navigation buttons are disabled and its two middle buttons close this screen.
     */
    private void initBootomLayout() {
    	
    	if (m_gpsProductDetail) {
    		mInventoryButtomLayout.setInventoryButtomVisiblity(false);
    	} else {
    		mInventoryButtomLayout.setEditButtonEnable(false);
    		mInventoryButtomLayout.setNavigationButtonEnable(false);
    		mInventoryButtomLayout.setLeftMiddleButtonListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				// Left middle button closes the screen with RESULT_OK and no data.
    				setResult(RESULT_OK);
    				finish();
    			}
    		});

    		// Right middle button chooses a map by terminal location: 0 (outside the mall) opens
    		// MapActivity, and any other value opens the in-shop map. Either way, an analytics
    		// event is recorded first and this screen then finishes.
    		mInventoryButtomLayout.setRightMiddleButtonListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				// 位置判断0 商场由外到内 1商场内
    				if (WifiConnectivityInfo.instance().getTerminalLocation() == 0) {
    					//收集数据
    					MobclickAgentUtil.onEvent(ShoppingListProductDetailActivity.this, "a5");
    					Intent intent = new Intent(ShoppingListProductDetailActivity.this, MapActivity.class);
    					startActivity(intent);
    				} else {
    					//收集数据
    					MobclickAgentUtil.onEvent(ShoppingListProductDetailActivity.this, "a6");
    					Intent intent = new Intent(ShoppingListProductDetailActivity.this, GPSInsideActivity.class);
    					startActivity(intent);
    				}
    				setResult(RESULT_OK);
    				finish();
    			}
    		});
    	}
    
    }
    		
    /**
     * Copies the customer-product flag, the product link and the entity into the share view before
     * showing it, so the share view always reflects the loaded product. Callers must check that
     * mProductEntity is non-null.
     */
    private void handleShare() {
        mProductDetailShareDialogView.setmIsCustomerProduct(mIsCustomerProduct);
        mProductDetailShareDialogView.setShareUrl(mProductEntity.productLink);
        mProductDetailShareDialogView.setProductEntity(mProductEntity);
        mPopProductDetailShareDialog.show();
    }

    /**
     * 初始化分享视图
     */
    private void initShareView() {
        // The popup is created once in onCreate with the share view's own size and is placed at x
        // offset 0, half the screen height down.
        mPopProductDetailShareDialog = new PopupDialog();
        mWindowManager = getWindowManager();

        // 初始化分享页面
        mProductDetailShareDialogView = new ProductDetailShareDialogView(this, mPopProductDetailShareDialog);
        // 创建弹出对话框
        mPopProductDetailShareDialog.createPopupDialog(mWindowManager, mProductDetailShareDialogView,
                mProductDetailShareDialogView.getViewWidth(), mProductDetailShareDialogView.getViewHeight(), 0,
                ScreenUtils.getHeight() / 2);
    }
    
    
    /** 设置商品数量部分 */
    private void initProductNumberLayout() {

        // Binds the minus and plus buttons, the quantity field and the price note;
        // mPriceDescription is filled in later by initProductView.
        mDecreaseIv = (ImageView) findViewById(R.id.product_detail_subtract_number_bt);
        mIncreaseIv = (ImageView) findViewById(R.id.product_detail_add_number_bt);
        mAmountEb = (EditText) findViewById(R.id.product_detail_number_edit);
        mPriceDescription = (TextView) findViewById(R.id.product_detail_price_remark);

        // 点击减少商品数量事件
        mDecreaseIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus treats an empty field as 1 and only decreases while the value is above 1,
                // so it never goes below 1: 2 becomes 1, and at 1 nothing happens.
                String sAmount = mAmountEb.getText().toString();
                if (TextUtils.isEmpty(sAmount)) {
                    sAmount = "1";
                }
                int iAmount = Integer.parseInt(sAmount);
                if (iAmount > 1) {
                    iAmount -= 1;
                    mAmountEb.setText(String.valueOf(iAmount));
                    // Moves the cursor to the end after the programmatic setText.
                    mAmountEb.setSelection(mAmountEb.getText().toString().length());
                }
            }
        });

        // 点击增加商品数量事件
        mIncreaseIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String sAmount = mAmountEb.getText().toString();
                // Plus turns an empty field into 1 and otherwise increases only below 99: 98
                // becomes 99, and at 99 nothing happens.
                if (sAmount.length() == 0) {
                    mAmountEb.setText("1");
                }
                else {
                    int iAmount = Integer.parseInt(sAmount);
                    if (iAmount < 99) {
                        iAmount += 1;
                        mAmountEb.setText(String.valueOf(iAmount));
                        mAmountEb.setSelection(mAmountEb.getText().toString().length());
                    }
                }
            }
        });
        // The starting quantity is set next, before the watcher is attached, so that first setText
        // does not run the watcher.
        mAmountEb.setSelection(mAmountEb.getText().toString().length());
        mAmountEb.setText(String.valueOf(mProductQuantity));
        mAmountEb.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                // More than two characters are cut to the first two, for example "123" to "12".
                // The setText call runs afterTextChanged again with the shorter text.
                if (content.length() > 2) {
                    content = content.substring(0, 2);
                    mAmountEb.setText(content);
                    mAmountEb.setSelection(content.length());
                }
                else if (content.length() == 2 && content.subSequence(0, 1).toString().matches("0")) {
                    // A leading zero in a two-digit entry is dropped, so "05" becomes "5". A lone
                    // "0" is kept, and getQuantity reports it as 1.
                    content = content.substring(1);
                    mAmountEb.setText(content);
                    mAmountEb.setSelection(content.length());
                }
                // Refreshes the minus and plus enable state after every edit.
                setQuantityStatus();
            }
        });

        // 初始化输入框内容和进行当前状态设置
        mShopNum  = Integer.parseInt(mAmountEb.getText().toString());
        // mShopNum was captured just above from the field's starting text; this sets the initial
        // state of the buttons.
        setQuantityStatus();
    }


    /**
     * Used when the fetch returns no product: it shows an error toast and swaps the detail layout
     * for the no-network layout.
     */
    private void initEmptyView(){
    	ToastUtil.showMessage(this,R.string.request_error);
    	((LinearLayout) findViewById(R.id.product_detail_layout)).setVisibility(View.GONE);
    	((LinearLayout) findViewById(R.id.no_network_layout)).setVisibility(View.VISIBLE);
    }
    
    /**
     * 设置商品数量，状态.
     */
    private void setQuantityStatus() {
        // 设置输入框
        String strAmount = mAmountEb.getText().toString();
        // An empty field counts as 1, so both buttons get a defined state.
        if (strAmount == null || strAmount.equals("")) {
            strAmount = "1";
        }

        // 根据输入框设置图标状态
        int quantity = Integer.parseInt(strAmount);
        // At 1 only plus is enabled, at 99 or more only minus is enabled, and in between both are
        // enabled; for example, 50 enables both.
        if (quantity == 1) {
            mDecreaseIv.setEnabled(false);
            mIncreaseIv.setEnabled(true);
        }
        else if (quantity >= 99) {
            mDecreaseIv.setEnabled(true);
            mIncreaseIv.setEnabled(false);
        }
        else {
            mDecreaseIv.setEnabled(true);
            mIncreaseIv.setEnabled(true);
        }
    }

    /**
     * 获取画面数据.
     */
    private void getData() {
        // 显示加载框
        mDialog.showProgressDialog(getResources().getString(R.string.loadding));

        // 调用商品基本信息logic
        GetProductInfoForDetailLogic oGPIFDL = new GetProductInfoForDetailLogic();
        // The logic object carries the product id into the background task and, afterwards, the
        // fetched result.
        oGPIFDL.setProductId(mProductId);

        CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
            @Override
            protected void onPostExecute(CarrefourAsyncTaskData result) {
                // 取消加载框
                if (mDialog == null) {
                    // onDestroy sets mDialog to null, so a result that arrives after the screen is
                    // destroyed stops here without touching any views.
                    return;
                }
                mDialog.closeProgressDialog();

                // The result is the same logic object that was passed to execute, now holding its
                // result data.
                GetProductInfoForDetailLogic oGPIFDL = (GetProductInfoForDetailLogic) result;
                // 获取产品基本数据
                if (oGPIFDL.getResultData() != null) {
                    // Stored before initView because every init step below reads mProductEntity.
                    mProductEntity = oGPIFDL.getResultData();
                    // 初始化画面View
                    initView();
                }
                else {
                    //初始化状态view;
                	initEmptyView();
                }
            }
        };
        CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();
        // Runs the fetch in the background; onPostExecute above handles both success and an empty
        // result.
        oExecutor.execute(oCarrefourAsyncTask, oGPIFDL);
    }

    /** 更新购物清单商品 */
    private void updateProductInShoppingList() {
        // Loads the list by m_sListId from local storage and updates the first entry whose
        // productId matches, then stops searching.
        if (mProductEntity != null) {
            // 获取购物清单
            ShoppingListEntity entity = ShoppingData.Instance().getShoppingListDataFromLocalById(m_sListId);
            // 如果购物清单不为空，并且商品清单也不为空
            if (entity != null && entity.productList != null) {

                // 查找商品，如果存在，更新商品信息
                for (int i = 0; i < entity.productList.size(); i++) {
                    if (mProductEntity.productId.equals(entity.productList.get(i).productId)) {
                        // The stored entry is changed in place and then passed to the update call.
                        entity.productList.get(i).productRemark = getRemark();
                        entity.productList.get(i).productQuantity = getQuantity();

                        mListEntity = ShoppingData.Instance().updateShoppingListProductData(m_sListId,
                                entity.productList.get(i));
                        // 如果购物清单不为空，启动上传
                        if (mListEntity != null) {
                            // Uploads the list loaded above once the update has returned a
                            // non-null list.
                            ShoppingData.Instance().startUploadTask(entity, null);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * 获取商品备注内容.
     */
    private String getRemark() {
        // Returns the trimmed remark, or "" until initProductView has bound the field.
        return mRemark != null ? mRemark.getText().toString().trim() : "";
    }

    /**
     * 获取商品数量.
     */
    private int getQuantity() {
        // Resolves the field's text to a quantity: empty gives 1, unparsable text gives the
        // quantity from the intent, and 0 gives 1. For example, "0" yields 1, and a missing field
        // yields 0, which also becomes 1.
        int num = 0;
        if (mAmountEb != null) {
            String strAmount = mAmountEb.getText().toString();
            if (strAmount == null || strAmount.equals("")) {
                strAmount = "1";
            }
            try {
                num = Integer.parseInt(strAmount);
            }
            catch (Exception e) {
                e.printStackTrace();
                num = mProductQuantity;
            }
        }
        num = num == 0 ? 1 : num;
        return num;
    }

    /**
     * Gallery, product text and buttons must be set up first, because the navigation button
     * checked below is looked up in initButtonView.
     */
    private void initView() {
        // 初始化Gallery
        initGalleryView();
        // 初始化商品信息
        initProductView();
        // 初始化按钮
        initButtonView();

        // 各自控件的具体初始化
        if ((mProductEntity.isExist != null && mProductEntity.isExist.equals("0"))
                || TextUtils.isEmpty(mProductEntity.productAreaId) || !DeviceInfo.isNetworkAaviable()
                || !DeviceInfo.isInShop(mSelf)) {
            // Navigation is disabled when the product is marked absent ("0"), has no area id, the
            // network is down, or the user is not in a shop.
            m_oBtnInShopNavigation.setEnabled(false);
            m_oBtnInShopNavigation.setTextColor(getResources().getColor(R.color.orientate_enabled_false_color));
        }
        else {
            m_oBtnInShopNavigation.setTextColor(getResources().getColor(R.color.white));
        }

        // 通过网络状态，是否售完，是否在场内标志等进行提示
        if (UserData.isLogin() && DeviceInfo.isNetworkAaviable()) {
            // Status toasts appear only for a logged-in user with network; inside a shop, both
            // absence and sell-out are reported.
            if (DeviceInfo.isInShop(this)) {
                // 在线非场内
                if (mProductEntity.isExist != null && mProductEntity.isExist.equals("1") == false && mProductEntity.isExceed.equals("1")) {
                    // Not present and sold out together show the not-in-shop message, not the
                    // sold-out message.
                    ToastUtil.showMessage(mSelf, R.string.shopping_detail_not_inshop_toast);
                }
                else {
                    if (mProductEntity.isExceed.equals("1")) {
                        ToastUtil.showMessage(this, R.string.product_sold_out);
                    }
                    else if (mProductEntity.isExist != null && mProductEntity.isExist.equals("1") == false) {
                        // Present in neither sense but not sold out also shows the not-in-shop
                        // message.
                        ToastUtil.showMessage(mSelf, R.string.shopping_detail_not_inshop_toast);
                    }
                }
            }
            else {
                // 在线未入店
                if (mProductEntity.isExceed.equals("1")) {
                    // Outside a shop, only a sold-out product gets a toast.
                    ToastUtil.showMessage(this, R.string.product_sold_out);
                }
            }
        }
    }

    /**
     * 初始化Gallery.
     */
    private void initGalleryView() {

        mProductGallery = (MainScreenAdvGallery) findViewById(R.id.product_detail_gallery); // 产品图片画廊
        mGalleryPromptLayout = (MainScreenAdvGalleryPrompt) findViewById(R.id.product_detail_gallery_prompt);

        // With no images, no adapter is set and the gallery stays empty.
        if (mProductEntity.productImageList.size() > 0) {
            mProductGallery.setAdapter(new ShoppingListProductDetailGalleryAdapter(this,
                    mProductEntity.productImageList));
            // Hidden for a single image; made visible again below only when there are several.
            mGalleryPromptLayout.setVisibility(View.GONE);
            if (1 != mProductEntity.productImageList.size()) {
                // Starts at position size × 10000, which the selection listener reduces modulo the
                // adapter's available count: with 3 images that is 30000, and 30000 % 3 = 0, the
                // first image.
                mProductGallery.setSelection(mProductEntity.productImageList.size() * 10000);
                mGalleryPromptLayout.setVisibility(View.VISIBLE);
            }
            // Gallery标示符
            mGalleryPromptLayout.createGalleryPrompt(this, mProductEntity.productImageList.size());
        }

        // Gallery滑动改变事件
        mProductGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // With one image the indicator is hidden, so it is not updated.
                if (mProductEntity.productImageList.size() > 1) {
                    int iAvailCount = ((ShoppingListProductDetailGalleryAdapter) mProductGallery.getAdapter())
                            .getAvailCount();
                    // Maps the gallery position to an image index; a count of 0 skips the modulo,
                    // avoiding division by zero. For example, position 30004 with 3 images gives
                    // indicator 1.
                    int iCurrent = (0 == position || 0 == iAvailCount) ? position : position % iAvailCount;
                    mGalleryPromptLayout.setPromptIcon(iCurrent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * 初始化商品view.
     */
    private void initProductView() {
        mName = (TextView) findViewById(R.id.product_detail_name);
        mName.setText(mProductEntity.productName);

        // Read here because the price line below needs the currency prefix.
        mMoneyIcon = getString(R.string.inventlist_price_icon);

        mPrice = (TextView) findViewById(R.id.product_detail_price);
        String productPrice = mProductEntity.productPrice;
        String ffPrice = null;
        try {
            // Formats the price to two decimals, so "12.5" shows as "12.50". Text that does not
            // parse and a zero price both show "-".
            float fProductPrice = Float.parseFloat(productPrice);
            DecimalFormat decimal = new DecimalFormat("##0.00");
            ffPrice = decimal.format(fProductPrice);
        }
        catch (NumberFormatException e) {
            ffPrice = null;
            e.printStackTrace();
        }
        if (ffPrice == null || ffPrice.equals("0.00")) {
            mPrice.setText("-");
        }
        else {
            mPrice.setText(mMoneyIcon + ffPrice); 
        }

        mDate = (TextView) findViewById(R.id.product_detail_label_date);
        // The literal text "null" from the data is treated as a missing date and replaced with ""
        // so the date range does not print it.
        if (mProductEntity.productStartDate == null || "null".equals(mProductEntity.productStartDate)) {
            mProductEntity.productStartDate = "";
        }

        if (mProductEntity.productEndDate == null || "null".equals(mProductEntity.productEndDate)) {
            mProductEntity.productEndDate = "";
        }

        // 优惠商品才需要显示优惠时间
        if ("1".equals(mProductEntity.proResource)) {
            String sDurationFormat = getResources().getString(R.string.product_detail_duration);
            String sDuration = String.format(sDurationFormat, mProductEntity.productStartDate,
                    mProductEntity.productEndDate);
            mDate.setText(sDuration);
            mDate.setVisibility(View.VISIBLE);
        }
        else {
            mDate.setVisibility(View.GONE);
        }

        mSize = (TextView) findViewById(R.id.product_detail_label_size);
        mSize.setText(mProductEntity.productScale);
        mPromotion = (TextView) findViewById(R.id.product_detail_label_description);

        // The promotion line is hidden when the value is null, empty or the text "null"; otherwise
        // it keeps its layout visibility and shows the text.
        if (mProductEntity.productPromotion == null || "".equals(mProductEntity.productPromotion)
                || "null".equals(mProductEntity.productPromotion)) {
            mPromotion.setVisibility(View.GONE);
        }
        else {
            mPromotion.setText(mProductEntity.productPromotion);
        }

        mRemark = (EditText) findViewById(R.id.product_detail_remark);
        // 选购商品画面不需要备注
        if (m_bIsByShopping == false) {
            if (mProductRemark == null || mProductRemark.equals("")) {
                mRemark.setVisibility(View.GONE);
            }
            else {
            	mRemark.setText(mProductRemark);
            }
        }
        else {
            mRemark.setVisibility(View.GONE);
        }

        // 根据商品来源及用户是否登录、是否在场内设置价格说明
        if ("0".equals(mProductEntity.proResource)) {
            mPriceDescription.setText(R.string.dm_class_list_price_description);
        }
        else if (UserData.isLogin() && DeviceInfo.isInShop(mSelf)) {
            // 场内显示当前门店名
            String priceDescription = String.format(getString(R.string.dm_class_list_price_description_dm),
                    UserData.getUserInfo().shop_name);
            mPriceDescription.setText(priceDescription);
        }
        else if (!"".equals(UserData.getUserInfo().my_shop_name)) {
            String priceDescription = String.format(getString(R.string.dm_class_list_price_description_dm),
                    UserData.getUserInfo().my_shop_name);
            mPriceDescription.setText(priceDescription);
        }
        else {
            mPriceDescription.setText(R.string.dm_class_list_price_description);
        }
    }

    /**
     * 初始化按钮.
     */
    private void initButtonView() {
        RelativeLayout gpsLayout = (RelativeLayout) findViewById(R.id.product_detail_gps_shoppinglist_layout);
        RelativeLayout addShoppingListLayout = (RelativeLayout) findViewById(R.id.product_detail_add_shoppinglist_layout);
        // Each mode shows one of the two button layouts, and m_oBtnInShopNavigation points to the
        // navigation button inside the visible one.
        if (m_bIsByShopping) {
            mRemark.setVisibility(View.GONE);

            gpsLayout.setVisibility(View.GONE);
            addShoppingListLayout.setVisibility(View.VISIBLE);

            m_oBtnInShopNavigation = (Button) addShoppingListLayout.findViewById(R.id.product_detail_icon_gps_1);
            m_oBtnInShopNavigation.setOnClickListener(gpsClickListener);

            m_oBtnAddToShoppinglist = (Button) addShoppingListLayout.findViewById(R.id.product_detail_add_shoppinglist);
            m_oBtnAddToShoppinglist = (Button) findViewById(R.id.product_detail_add_shoppinglist);
            // Only shopping mode gets the add button; its listener adds the product and closes the
            // screen.
            m_oBtnAddToShoppinglist.setOnClickListener(addClickListener);
        }
        else {
            mRemark.setVisibility(View.VISIBLE);

            gpsLayout.setVisibility(View.VISIBLE);
            addShoppingListLayout.setVisibility(View.GONE);

            m_oBtnInShopNavigation = (Button) gpsLayout.findViewById(R.id.product_detail_icon_gps);
            m_oBtnInShopNavigation.setOnClickListener(gpsClickListener);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only the intent and product id are replaced here; the other extras keep the values read
        // in onCreate.
        this.mIntent = intent;
        mProductId = this.mIntent.getStringExtra("productId");
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // The dialog is cancelled and then set to null, which the fetch callback checks before
        // touching views.
        mDialog.cancelProgressDialog();
        mDialog = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        isViewPause = true;
        super.onPause();
        MobclickAgentUtil.onPause(this);
    }

    @Override
    protected void onResume() {
        isViewPause = false;
        
        // The adapter is rebuilt only if one was set earlier, which happens only after the product
        // has loaded with at least one image.
        if (mProductGallery != null && mProductGallery.getAdapter() != null) {
            mProductGallery.setAdapter(new ShoppingListProductDetailGalleryAdapter(this,
                    mProductEntity.productImageList));
            if (1 != mProductEntity.productImageList.size()) {
                // Uses the same starting offset as initGalleryView so that the indicator
                // arithmetic stays consistent.
                mProductGallery.setSelection(mProductEntity.productImageList.size() * 10000);
            }
            ((ShoppingListProductDetailGalleryAdapter) mProductGallery.getAdapter()).notifyDataSetChanged();
        }
        super.onResume();
        MobclickAgentUtil.onResume(this);

    }

    @Override
    protected void onNetworkChanged() {
        super.onNetworkChanged();

        mInventoryButtomLayout.updateMenuIcon();
        // Re-evaluates the navigation button whenever connectivity changes.
        setButtonStatus(DeviceInfo.isNetworkAaviable());
    }

    @Override
    protected void onMyShopChanged() {
        super.onMyShopChanged();
        
    }

    @Override
    protected void onNewPushCome(Intent intent) {
        super.onNewPushCome(intent);
    }

    /**
     * @return 界面是否处于暂停状态
     */
    public boolean isViewPause() {
        return isViewPause;
    }

    /**
     * Navigation is enabled only with network, a bound button, a loaded product whose isExist is
     * exactly "1", a non-empty area id and a user in a shop; every other case disables it.
     */
    private void setButtonStatus(boolean bNetworkAaviable) {
        if (bNetworkAaviable) {
            if (m_oBtnInShopNavigation != null && mProductEntity != null && "1".equals(mProductEntity.isExist)
                    && !TextUtils.isEmpty(mProductEntity.productAreaId) && DeviceInfo.isInShop(this)) {

                m_oBtnInShopNavigation.setEnabled(true);
                m_oBtnInShopNavigation.setTextColor(getResources().getColor(R.color.white));
            }
            else if (m_oBtnInShopNavigation != null) {
                m_oBtnInShopNavigation.setEnabled(false);
                m_oBtnInShopNavigation.setTextColor(getResources().getColor(R.color.all_desabled_text_color));
            }
        }
        else if (m_oBtnInShopNavigation != null) {
            m_oBtnInShopNavigation.setEnabled(false);
            m_oBtnInShopNavigation.setTextColor(getResources().getColor(R.color.all_desabled_text_color));
        }
    }

    /**
     * Builds a new list entry from the loaded product: it starts unselected and non-custom, takes
     * its category from the product's area, and is stamped with the current time, client version
     * and the user's shop ids.
     */
    private ShoppingListProductEntity getShoppingListProductentity(String listId, int num, String remark) {
        ShoppingListProductEntity entity = new ShoppingListProductEntity();
        entity.listId = listId;
        entity.productIsSelected = "0";
        entity.productIsCustom = "0";

        entity.productId = mProductEntity.productId;
        entity.productName = mProductEntity.productName;
        entity.productPrice = mProductEntity.productPrice; // 产品价格
        entity.productQuantity = num; // 产品数量
        entity.productUnit = mProductEntity.productUnit; // 产品单位
        entity.productRemark = remark; // 产品备注

        entity.category_id = mProductEntity.productAreaId;
        entity.category_name = mProductEntity.productAreaName;

        entity.actionDate = StringFuncsUtil.getCurrentTime();
        entity.clientVersion = AppData.getClientVersion();
        entity.myShopId = UserData.getUserInfo().my_shop_id;
        entity.actionShopId = UserData.getUserInfo().shop_id;

        // 0 商场由外到内 1 商场内
        if (WifiConnectivityInfo.instance().getTerminalLocation() == 1) {
            // 商场内
            entity.isInShop = "true";
            // Location 1 (inside the mall) marks the entry as in shop and present; any other value
            // marks it as outside and absent.
            entity.isExist = "1";
        }
        else {
            // 商场由外到内
            entity.isInShop = "false";
            entity.isExist = "0";
        }

        // New entries added from this screen carry empty source fields.
        entity.sourceType = "";
        entity.sourceId = "";
        return entity;
    }

    /**
     * Set on back-key press, so that only a release whose press also reached this screen triggers
     * the save and close.
     */
    private boolean isKeyBackDown = false;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every back-key event is consumed here, so the base back handling never runs; on release
        // the screen saves changes and finishes without setting a result.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                isKeyBackDown = true;
            }
            else if (event.getAction() == KeyEvent.ACTION_UP && isKeyBackDown) {
                if (mProductEntity != null) {
                    if (mShopNum != getQuantity() || (mProductRemark != null && !mProductRemark.equals(getRemark()))) {
                        // 更新商品信息数据
                        updateProductInShoppingList();
                    }
                }
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** 隐藏软键盘 */
    private void hideSoftKeyboard(final View v) {
        // Uses the tapped view's window token to close the soft keyboard before the screen
        // finishes.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
