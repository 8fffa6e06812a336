/*
 * Shows the detail screen for one product that is loaded from the server, and lets the user add it
 * to a shopping list, change its quantity in a list, navigate to it inside the shop, or share it.
 * onCreate reads the intent extras into one source flag (advertisement, push, zone or DM), a
 * request type and any shopping-list context. It then builds the views and calls getData. getData
 * sends one of three asynchronous requests, and its callback stores the result in mProductEntity
 * and calls updateView, or calls initEmptyView when there is no result. mProductEntity stays null
 * until a request succeeds. The shopping-list quantity is written back only when leaving through
 * the title back button or the Back key.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.neusoft.carrefour.logic.GetAdvInfoListForDetailLogic;
import com.neusoft.carrefour.logic.GetProductDetailMessageContentLogic;
import com.neusoft.carrefour.logic.GetProductInfoForDetailLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.net.asynctask.CarrefourNetUtils;
import com.neusoft.carrefour.networkstatus.WifiConnectivityInfo;
import com.neusoft.carrefour.ui.adapter.ProductDetailGalleryAdapter;
import com.neusoft.carrefour.ui.dialog.CarrefourProgressDialog;
import com.neusoft.carrefour.ui.dialog.PopupDialog;
import com.neusoft.carrefour.ui.view.EllipsizingTextView;
import com.neusoft.carrefour.ui.view.MainScreenAdvGallery;
import com.neusoft.carrefour.ui.view.MainScreenAdvGalleryPrompt;
import com.neusoft.carrefour.ui.view.ProductDetailShareDialogView;
import com.neusoft.carrefour.ui.view.PushNotificationView;
import com.neusoft.carrefour.ui.view.Title;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.carrefour.util.ScreenUtils;
import com.neusoft.carrefour.util.StringFuncsUtil;
import com.neusoft.carrefour.util.ToastUtil;

import java.text.DecimalFormat;
import java.util.HashMap;

public class ProductDetailActivity extends BaseActivity {
    /**
     * Request code for AddShoppingPopActivity. onActivityResult acts only when this code comes
     * back together with RESULT_OK.
     */
    private static final int ADD_SHOPPING_RESULT_CODE = 1;
    private static final String TAG = "ProductDetailActivity";
    private static final boolean LOG = false;

    /**
     * Starts as the launching intent. onNewIntent replaces it.
     */
    private Intent mIntent = null;

    private Title mTitle = null;

    private EllipsizingTextView mName = null;
    private TextView mPrice = null;
    private TextView mDate = null;

    
    private TextView mSize = null;
    private TextView mPromotion = null;

    private Button m_oBtnInShopNavigation = null;
    private LinearLayout m_oBtnAddToShoppinglist = null;
    private ImageView mDecreaseIv = null;
    private EditText mAmountEb = null;
    private ImageView mIncreaseIv = null;
    
    private TextView mPriceDescription = null;

    private PopupDialog mPopProductDetailShareDialog = null;
    private WindowManager mWindowManager = null;
    private ProductDetailShareDialogView mProductDetailShareDialogView = null;

    private CarrefourProgressDialog mDialog = null;

    private MainScreenAdvGallery mProductGallery = null;
    private MainScreenAdvGalleryPrompt mGalleryPromptLayout = null;
    
    /**
     * onCreate sets exactly one of these four source flags (ADV, Zone, Push, DM) on every path.
     * getShoppingListProductentity turns that flag into the sourceType and sourceId of a list
     * item.
     */
    private boolean m_bIsADV = false;
    private boolean m_bIsZone = false;
    private boolean m_bIsPush = false;
    private boolean m_bIsDM = false;
    /**
     * True when the screen was opened from a shopping list. In that case the add button is
     * disabled and leaving the screen may update the list item's quantity instead.
     */
    private boolean m_bIsByShopping = false;
    private String mAdvId = "";
    private String mPushId = "";
    private String mDmId = "";
    private int mPushTpye = -1;
    private String m_sListId = "";
    private String mProductId = "";
    private String mProductRemark = "";
    private String mShoppingListType = "";
    private String m_sDmCategoryId = "";
    private String m_sAreaId = "";
    /**
     * Starting quantity from the "quantity" extra, 1 by default. updateProductInShoppingList also
     * falls back to it when the edit box cannot be parsed.
     */
    private int mProductQuantity = 1;
    /**
     * After onCreate this is 24, 26, 27 or 22. getData sends a dedicated request for 24 and 26,
     * and the product-info request, carrying this type, for the rest.
     */
    private int mProductType = -1;
    private ShoppingListEntity mListEntity = null;
    private ProductEntity mProductEntity = null;
    private PushNotificationView mPushNotificationView;
    
    /**
     * Quantity shown right after setup. Both exit paths compare the edit box against it and write
     * to the shopping list only when the value differs.
     */
    private int shop_num = 1;
    
    private String mMoneyIcon;
    private boolean isViewPause = false;
    
    /**
     * Shared by the add button when the screen was not opened from a shopping list. It passes the
     * first image as a local file name under the advertisement image folder, or an empty string
     * when there are no images. The answer comes back through onActivityResult with
     * ADD_SHOPPING_RESULT_CODE. It reads mProductEntity, so it relies on a product having been
     * loaded.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
			MobclickAgentUtil.onEvent(ProductDetailActivity.this, "g1");
			String image = "";
			if (mProductEntity.productImageList.size() > 0) {
				image = mProductEntity.productImageList.get(0);
				image = CarrefourNetUtils.getImageName(image);
				image = AddressUtil.getADVImagePath() + "/" + image;
			}
			Intent oIntent = new Intent(ProductDetailActivity.this, AddShoppingPopActivity.class);
			oIntent.putExtra("image", image);
			oIntent.putExtra("productId", mProductEntity.productId);
			oIntent.putExtra("productUnit", mProductEntity.productUnit);
			oIntent.putExtra("productPrice", mProductEntity.productPrice.substring(0, mProductEntity.productPrice.length()));
			startActivityForResult(oIntent, ADD_SHOPPING_RESULT_CODE);
        }
	};

	/**
	 * Order matters here. mDialog must exist before initView closes it. initProductRemarkLayout
	 * puts mProductQuantity into the edit box before shop_num is read from it. initShareView must
	 * build the share view before getData's callbacks update it.
	 */
	@Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.product_detail_layout);

        mIntent = getIntent();

        // 取得当前的请求类型（商品详细图片）
        mProductType = mIntent.getIntExtra("StartActivityType", -1);
		// Types 26, 24 and 27 set the ADV, Push and Zone flags directly. Every other value is
		// rewritten to 22, and its source is chosen from the "dmType" extra.
		if (mProductType == 26) {
			m_bIsADV = true;
            mAdvId = mIntent.getStringExtra("advId");
        } else if (mProductType == 24) {
        	m_bIsPush = true;
            mPushId = mIntent.getStringExtra("PushMsgId");
            mAdvId = mIntent.getStringExtra("PushAdvId");
            mPushTpye = mIntent.getIntExtra("PushType", -1);
        } else if (mProductType == 27) {
        	m_bIsZone = true;
        	m_sAreaId = getIntent().getStringExtra("areaId");
        } else {
        	mProductType = 22;
			final String dmType = getIntent().getStringExtra("dmType");
			// A dmType of "1" reuses the advertisement extras and "3" reuses the push extras. Any
			// other value, including a missing one, is treated as DM.
			if ("1".equals(dmType)) {
				m_bIsADV = true;
            	mAdvId = mIntent.getStringExtra("advId");
			} else if ("3".equals(dmType)) {
				m_bIsPush = true;
            	mPushId = mIntent.getStringExtra("PushMsgId");
            	mAdvId = mIntent.getStringExtra("PushAdvId");
			} else {
				m_bIsDM = true;
				m_sDmCategoryId = getIntent().getStringExtra("dmCategoryId");
				mDmId = getIntent().getStringExtra("dmId");
			}
        }
        mProductId = mIntent.getStringExtra("productId");
        mProductQuantity = mIntent.getIntExtra("quantity", 1);
        m_bIsByShopping = mIntent.getBooleanExtra("byShoppingType", false);
        // The list id and remark are read only in shopping-list mode. A missing remark becomes ""
        // so later intents and list entities never carry null.
        if (m_bIsByShopping) {
        	m_sListId = mIntent.getStringExtra("listId");
        	mProductRemark = mIntent.getStringExtra("remark");
        	if (null == mProductRemark) {
        		mProductRemark = "";
        	}
        }
        mShoppingListType = mIntent.getStringExtra("shoppingListType");
        
        mDialog = new CarrefourProgressDialog(this);
        
        mPushNotificationView = (PushNotificationView)findViewById(R.id.push_view);
        mPushNotificationView.create();
        
        initTitle();
        initView();
        initShareView();
        initProductRemarkLayout();
		// Reads back the value initProductRemarkLayout just set. If parsing fails, the baseline
		// falls back to 1.
		try {
			shop_num = Integer.parseInt(mAmountEb.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
			shop_num = 1;
		}
		getData();
    }

    /***
     * 根据连接状况，判断按钮是否可以使用。
     */
    private void setButtonStatus(boolean NetState) {
    	// The in-shop navigation button is enabled only when all five hold: the network flag is
    	// set, a product is loaded, its isExist is "1", it has an area id, and the device reports
    	// being in the shop.
    	if (NetState && (null != mProductEntity) && ("1".equals(mProductEntity.isExist)) && (!TextUtils.isEmpty(mProductEntity.productAreaId)) && (DeviceInfo.isInShop(ProductDetailActivity.this))) {
    		m_oBtnInShopNavigation.setEnabled(true);
    	} else {
    		m_oBtnInShopNavigation.setEnabled(false);
    	}
    }
    
    /**
     * 初期化商品数量输入
     */
    private void initProductRemarkLayout() {
    	// Wires the minus and plus buttons and the quantity edit box so that the value stays
    	// between 1 and 99 and the buttons reflect the limits.
    	mDecreaseIv = (ImageView) findViewById(R.id.product_detail_subtract_number_bt);
        mIncreaseIv = (ImageView) findViewById(R.id.product_detail_add_number_bt);
        mAmountEb = (EditText) findViewById(R.id.product_detail_number_edit);
    	mDecreaseIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 减少
				String sAmount = mAmountEb.getText().toString();
				// An empty box counts as 1. Because it only decrements above 1, the minus button
				// never produces a value below 1.
				if (TextUtils.isEmpty(sAmount)) {
					sAmount = "1";
				}
				int iAmount = Integer.parseInt(sAmount);
				if (iAmount > 1) {
					iAmount--;
					mAmountEb.setText(String.valueOf(iAmount));
					mAmountEb.setSelection(mAmountEb.getText().toString()
							.length());
				}
			}

		});
        mIncreaseIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 增加
				int iAmount = 0;
				String sAmount = mAmountEb.getText().toString();

				// An empty box becomes "1". Otherwise the value is incremented only while below
				// 99, so the plus button stops at 99.
				if (sAmount.length() == 0) {

					mAmountEb.setText("1");
				} else {

					iAmount = Integer.parseInt(sAmount);
					if (iAmount < 99) {
						iAmount++;
						mAmountEb.setText(String.valueOf(iAmount));
						mAmountEb.setSelection(mAmountEb.getText().toString()
								.length());
					}
				}
			}
		});
        // Maximum number of digits the quantity box keeps. It matches the upper limit of 99 used
        // by the plus button.
        final int iWidth = 2;
        // 购买数量
		
		mAmountEb.setSelection(mAmountEb.getText().toString().length());
		// The text watcher is added only after this call, so setting the initial quantity does not
		// run it. The explicit setQuantityStatus call at the end sets the starting button states
		// instead.
		mAmountEb.setText(String.valueOf(mProductQuantity));

        mAmountEb.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// The setText calls here run this watcher again on the shortened text. For example,
			// typing "123" becomes "12" and then passes unchanged, while "05" becomes "5". A lone
			// "0" is not caught here; the code that uses the quantity turns 0 (or anything below
			// 1) into 1.
			public void afterTextChanged(Editable s) {
				String content = s.toString();
				// 最多只能输入2位数字，两位数时去掉开头的0
				if (content.length() > iWidth) {
					content = content.substring(0, iWidth);
					mAmountEb.setText(content);
					mAmountEb.setSelection(content.length());
				} else if ((content.length() == iWidth)
						&& (content.subSequence(0, 1).toString().matches("0"))) {
					content = content.substring(1);
					mAmountEb.setText(content);
					mAmountEb.setSelection(content.length());
				}

				setQuantityStatus();
			}
		});
        setQuantityStatus();
    }
 
    @Override
    public void onNewIntent(Intent intent) {
		// Only mIntent and mProductId are refreshed. getData is called only from onCreate, so the
		// screen keeps showing the product it has already loaded.
		mIntent = intent;
		mProductId = intent.getStringExtra("productId");
		intent.getBooleanExtra("push", false);
		super.onNewIntent(intent);
	}

    /**
     * 初期化Title
     */
    private void initTitle() {
        // When this runs from onCreate, mProductEntity is still null, so the title falls back to
        // the generic product-detail string. updateView later sets the same string.
        mTitle = (Title) findViewById(R.id.product_detail_title_view);
        String sTitle = (mProductEntity == null) ? "" : mProductEntity.productName;
        if (sTitle == null || sTitle.equals("")) {
            sTitle = getResources().getString(R.string.product_detail);
        }
        mTitle.create(null, null, sTitle);
        mTitle.setBackButtonImage(R.drawable.return_bg);
        mTitle.setBackButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
            	// 购物清单商品数量修改
            	if (m_bIsByShopping) {
            		String strAmount = mAmountEb.getText().toString();
					if ((null == strAmount) || strAmount.equals("")) {
						strAmount = "1";
					}
					if (shop_num != Integer.parseInt(strAmount)) {
						updateProductInShoppingList();
					}
            	}
            	
            	finish();
            }
        });
        mTitle.showPromptButton();
        mTitle.setPromptButtonImage(R.drawable.share_bg);
        mTitle.setPromptButtonListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Sharing needs a loaded product, so taps before the load finishes are ignored.
            	if (mProductEntity != null) {
            		handleShare();
            	}
            }
        });
    }

    /**
     * 更新购物清单商品信息
     */
    private void updateProductInShoppingList() {
    	// Builds a list entity from the edit-box quantity and hands it to ShoppingData for the
    	// current list. An empty box counts as 1, an unparsable one falls back to
    	// mProductQuantity, and 0 becomes 1. A non-null returned list marks the shopping data as
    	// changed.
    	if (null != mProductEntity) {
    		String strAmount = mAmountEb.getText().toString();
			if ((null == strAmount) || strAmount.equals("")) {
				strAmount = "1";
			}
			int num = 0;
			try {
				num = Integer.parseInt(strAmount);
			} catch (Exception e) {
				e.printStackTrace();
				num = mProductQuantity;
			}
			if (num == 0) {
				num = 1;
			}
			ShoppingListProductEntity entity = getShoppingListProductentity(m_sListId, num, mProductRemark);
			mListEntity = ShoppingData.Instance().updateShoppingListProductData(m_sListId, entity);
			if (mListEntity != null) {
	    		DeviceInfo.isNetworkAaviable();
				ShoppingData.Instance().setDataChanged();
			}
    	}
    }

    /**
     * 初期化画面的显示
     */
    private void initView() {   	
    	// Closes any progress dialog left open, then looks up the views and attaches the
    	// listeners. No product data is shown until updateView runs.
    	mDialog.closeProgressDialog();
    	mMoneyIcon = getString(R.string.inventlist_price_icon);
        mProductGallery = (MainScreenAdvGallery) findViewById(R.id.product_detail_gallery);
        mProductGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Only products with more than one image have a prompt row. The selected gallery
                // position is reduced modulo the adapter's available count. For example, with a
                // count of 3, position 30001 lights prompt icon 1. Position 0, or a count of 0, is
                // passed through as is.
                if (mProductEntity.productImageList.size() > 1) {
                    final int iMaxCount = 
                            ((ProductDetailGalleryAdapter)mProductGallery.getAdapter()).getAvailCount();
                    final int iRealImageId = 
                            ((arg2 != 0) && (iMaxCount != 0)) ? (arg2 % iMaxCount) : arg2;
                    mGalleryPromptLayout.setPromptIcon(iRealImageId);
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
        
        mGalleryPromptLayout = (MainScreenAdvGalleryPrompt) findViewById(R.id.product_detail_gallery_prompt);
        mGalleryPromptLayout.setVisibility(View.INVISIBLE);
        mName = (EllipsizingTextView) findViewById(R.id.product_detail_name);
        mName.setMaxLines(2);
        mPrice = (TextView) findViewById(R.id.product_detail_price);
        mDate = (TextView) findViewById(R.id.product_detail_label_date);

        mSize = (TextView) findViewById(R.id.product_detail_label_size);

        mPromotion = (TextView) findViewById(R.id.product_detail_label_description);
        
        mPriceDescription = (TextView) findViewById(R.id.product_detail_price_remark);

        // 店内地图
        m_oBtnInShopNavigation = (Button) findViewById(R.id.product_detail_icon_gps);
        // Records two analytics events, then checks whether the device is in the shop. Outside the
        // shop it only shows a tip. Inside the shop, a product whose isExist is "0" gets no
        // navigation. Otherwise the presence of an orientation sensor chooses the compass screen
        // or the in-shop map. Both navigation paths first broadcast "GpsMap_close".
        m_oBtnInShopNavigation.setOnClickListener(new View.OnClickListener() {

        			@Override
        			public void onClick(View v) {
        				HashMap<String, String> map = new HashMap<String, String>();
        				map.put("name", mProductEntity.productName);
        				map.put("category", mProductEntity.productAreaName);
        				MobclickAgentUtil.onEvent(ProductDetailActivity.this, "g2", map);
        				MobclickAgentUtil.onEvent(ProductDetailActivity.this, "d5");
        				if (DeviceInfo.isInShop(ProductDetailActivity.this)) {
        					if (mProductEntity.isExist != null && mProductEntity.isExist.equals("0")) {
        						// 商品不在本店时不导航
        					} else {

        						SensorManager smanager = (SensorManager) getSystemService(SENSOR_SERVICE);
        						Sensor tempSensor = smanager
        								.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        						boolean hasensor = true;
        						if (tempSensor == null) {
        							hasensor = false;
        						}

        						if (hasensor) {
        							// 进入指南针页面

        							// 关闭上一个Activity
        							Intent i = new Intent();
        							i.setAction("GpsMap_close");
        							sendBroadcast(i);
        							Intent oIntent = new Intent(ProductDetailActivity.this, GPSCompassActivity.class);
        							oIntent.putExtra("areaid",
        									mProductEntity.productAreaId);
        							oIntent.putExtra("name",
        									mProductEntity.productAreaName);
        							
        							// 添加商品相关信息，画面间传递
        							oIntent.putExtra("productId", mProductEntity.productId);
        							oIntent.putExtra("productName", mProductEntity.productName);
        							oIntent.putExtra("productPrice", mProductEntity.productPrice);
        							// An empty quantity box is sent as 1. The compass screen
        							// receives the count as an int.
        							String strNum = mAmountEb.getText().toString();
        							if ((null == strNum) || strNum.equals("")) {
        								strNum = "1";
        							}
        							oIntent.putExtra("productCount", Integer.parseInt(strNum));
        							oIntent.putExtra("remark", mProductRemark);
        							oIntent.putExtra("navigationType", 0);
        							ProductDetailActivity.this.startActivity(oIntent);
        						} else {

        							// 关闭上一个Activity
        							Intent oIntent = new Intent();
        							oIntent.setAction("GpsMap_close");
        							sendBroadcast(oIntent);

        							// 进入地图
        							Intent oIntent1 = new Intent(ProductDetailActivity.this, GPSInsideActivity.class);
        							oIntent1.putExtra("shopId", UserData.getShopId());
        							oIntent1.putExtra("reachmode", true);
        							oIntent1.putExtra("mapid",
        									mProductEntity.productMapId);
        							oIntent1.putExtra("areaid",
        									mProductEntity.productAreaId);
        							oIntent1.putExtra("name",
        									mProductEntity.productAreaName);
        							
        							// 添加商品相关信息，画面间传递
        							oIntent1.putExtra("productName", mProductEntity.productName);
        							oIntent1.putExtra("price", mProductEntity.productPrice);
        							// 购物清单
        							if (m_bIsByShopping) {
        								oIntent1.putExtra("unit", mProductEntity.productUnit);
        								String strNum = mAmountEb.getText().toString();
        								if ((null == strNum) || strNum.equals("")) {
        									strNum = "1";
        								}
                						oIntent1.putExtra("num", strNum);
        							} else {
        								oIntent1.putExtra("unit", "");
        							}
        							oIntent1.putExtra("remark", mProductRemark);
        							oIntent1.putExtra("shoppingListType", mShoppingListType);
        							ProductDetailActivity.this.startActivity(oIntent1);
        						}
        					}
        				} else {
        					ToastUtil.showMessage(ProductDetailActivity.this, getString(R.string.product_detail_gps_click_tips), Toast.LENGTH_SHORT);
        				}
        			}
        		});
        // Starts disabled. setButtonStatus enables it only after a product has loaded and its
        // conditions hold.
        m_oBtnInShopNavigation.setEnabled(false);
        m_oBtnInShopNavigation.setTextColor(getResources().getColor(R.color.all_desabled_text_color));

        m_oBtnAddToShoppinglist = (LinearLayout) findViewById(R.id.product_detail_add_shoppinglist);
        // From a shopping list the add button gets no listener and stays disabled, because the
        // product is already in a list.
        if (m_bIsByShopping) {
        	m_oBtnAddToShoppinglist.setEnabled(false);
        } else {
        	m_oBtnAddToShoppinglist.setOnClickListener(addClickListener);
        }
    }

    private void updateView() {
        // Runs from getData's callbacks once mProductEntity holds a result, and fills every view
        // from it. mDialog is null after onDestroy, hence the check.
        if (mDialog != null) {
            mDialog.closeProgressDialog();
        }
        mTitle.setTitle(getResources().getString(R.string.product_detail));

        if (mProductEntity.productImageList.size() > 0) {
            mProductGallery.setAdapter(new ProductDetailGalleryAdapter(this, mProductEntity.productImageList));
            // With several images the gallery starts at image count × 10000, which is a multiple
            // of the count. For example, 3 images start at 30000, and 30000 % 3 = 0 selects the
            // first prompt icon when the adapter's available count equals the list size.
            if (1 != mProductEntity.productImageList.size()) {
                mProductGallery.setSelection(mProductEntity.productImageList.size() * 10000);
            }
        }
        if (1 < mProductEntity.productImageList.size()) {
            mGalleryPromptLayout.setVisibility(View.VISIBLE);
            mGalleryPromptLayout.createGalleryPrompt(this, mProductEntity.productImageList.size());
        } else {
            mGalleryPromptLayout.setVisibility(View.INVISIBLE);
        }
        mName.setText(mProductEntity.productName);
        String productPrice = mProductEntity.productPrice;
        
        String sPrice = null;
		try {
			// Prices are shown with two decimals, so "12.5" becomes "12.50". An unparsable price,
			// or one that formats to "0.00" (such as "0" or "0.004"), is shown as "-".
			float fProductPrice = Float.parseFloat(productPrice);
			DecimalFormat decimal = new DecimalFormat("##0.00"); 
			sPrice = decimal.format(fProductPrice);
		} catch (NumberFormatException e) {
			sPrice = null;
			e.printStackTrace();
		}
		if (null == sPrice || sPrice.equals("0.00")) {
			mPrice.setText("-");
		} else {
			mPrice.setText(mMoneyIcon + sPrice);
		}

        // The literal string "null" is treated like a missing date. Both dates become "" before
        // being put into the duration text.
        if ((mProductEntity.productStartDate == null) || ("null").equals(mProductEntity.productStartDate))
        {
            mProductEntity.productStartDate = "";
        }
        if ((null == mProductEntity.productEndDate) || ("null").equals(mProductEntity.productEndDate))
        {
            mProductEntity.productEndDate = "";
        }
        // The validity period is shown only when proResource is "1". Otherwise the date row is
        // removed from the layout.
        if ("1".equals(mProductEntity.proResource)) {
            String sDurationFormat = getResources().getString(R.string.product_detail_duration);
            String sDuration = String.format(sDurationFormat, 
                    mProductEntity.productStartDate, mProductEntity.productEndDate);
            mDate.setText(sDuration);
            mDate.setVisibility(View.VISIBLE);

        } else {
            mDate.setVisibility(View.GONE);
        }
        

        mSize.setText(mProductEntity.productScale);

        // The promotion row is hidden when the text is null, empty or the literal "null".
        if ((mProductEntity.productPromotion == null) || ("").equals(mProductEntity.productPromotion) || ("null").equals(mProductEntity.productPromotion)) {
            mPromotion.setVisibility(View.GONE);
        } else {
            mPromotion.setText(mProductEntity.productPromotion);
        }
        
        // When proResource is "0", the generic price note is shown. Otherwise the note names the
        // current shop when logged in and in the shop, then the user's own shop name if it is not
        // empty, and the generic note only when neither applies.
        if ("0".equals(mProductEntity.proResource)) {
        	mPriceDescription.setText(R.string.dm_class_list_price_description);
        } else {
            if (UserData.isLogin() && DeviceInfo.isInShop(this)) {
            	String format= getString(R.string.dm_class_list_price_description_dm);
            	String departure = String.format(format, UserData.getUserInfo().shop_name);
            	mPriceDescription.setText(departure);
    		} else if (!"".equals(UserData.getUserInfo().my_shop_name)) {
    			String format= getString(R.string.dm_class_list_price_description_dm);
            	String departure = String.format(format, UserData.getUserInfo().my_shop_name);
            	mPriceDescription.setText(departure);
    		} else {
    			mPriceDescription.setText(R.string.dm_class_list_price_description);
    		}
        }
        
        // Evaluated after mProductEntity is set, so the navigation button can become enabled now.
        setButtonStatus(DeviceInfo.isNetworkAaviable());

        // 购物功能
        if (UserData.isLogin() && DeviceInfo.isNetworkAaviable()) {
        	if (DeviceInfo.isInShop(this)) {
        		if (("1".equals(mProductEntity.isExist) || !"1".equals(mProductEntity.isExceed))
        				&& !"1".equals(mProductEntity.isExceed)) {
        			"1".equals(mProductEntity.isExist);
        		}
			} else {
				"1".equals(mProductEntity.isExceed);
			}
        }
    }
    /**
     * Cancels the progress dialog and clears mDialog, so late request callbacks that reach
     * updateView or initEmptyView skip the dialog. The push view is released after the base class
     * has finished its teardown.
     */
    @Override
    protected void onDestroy() {
        mDialog.cancelProgressDialog();
        mDialog = null;
        super.onDestroy();
        
        if(mPushNotificationView != null){
        	mPushNotificationView.destroy();
        }
        mPushNotificationView = null;
    }
    
    /**
     * isViewPause records whether the screen is paused so that other code can query it through
     * isViewPause().
     */
    @Override
    protected void onPause() {
    	isViewPause = true;
    	super.onPause();
    	MobclickAgentUtil.onPause(this);
    }
    
    /**
     * Rebuilds the gallery only when an adapter already exists. An adapter is set in updateView
     * only for a loaded product with images, so mProductEntity is non-null here. The starting
     * position is reset in the same way as in updateView.
     */
    @Override
    protected void onResume() {
    	isViewPause = false;
    	if ((null != mProductGallery) && (null != mProductGallery.getAdapter())) {
    		mProductGallery.setAdapter(new ProductDetailGalleryAdapter(this, mProductEntity.productImageList));
            if (1 != mProductEntity.productImageList.size()) {
                mProductGallery.setSelection(mProductEntity.productImageList.size() * 10000);
            }
    		
    		((ProductDetailGalleryAdapter)mProductGallery.getAdapter()).notifyDataSetChanged();
    	}
    	super.onResume();
    	
    	if(mPushNotificationView != null){
    		mPushNotificationView.refrashPushView();
    	}
    	MobclickAgentUtil.onResume(this);
    }

	/**
	 * A new push only refreshes the push banner. The product shown is not reloaded.
	 */
	@Override
	protected void onNewPushCome(Intent intent) {
		if (mPushNotificationView != null) {
			mPushNotificationView.refrashPushView();
		}
	}

    /**
     * 网络状态变化时更新按钮状态
     */
    @Override
    protected void onNetworkChanged() {
    	// Connectivity changes re-evaluate the navigation button against the current network
    	// state.
    	super.onNetworkChanged();
    	setButtonStatus(DeviceInfo.isNetworkAaviable());
    }
    
    @Override
    protected void onMyShopChanged() {
        super.onMyShopChanged();
    }
    

	public boolean isViewPause() {
		return isViewPause;
	}

    /**
     * 取得服务端数据(商品详细)
     */
    private void getData() {
		// The progress dialog stays up until updateView or initEmptyView closes it. Type 24
		// requests push message content and type 26 requests advertisement info, both keyed by
		// mAdvId. Every other type requests product info by mProductId and type.
		mDialog.showProgressDialog(getString(R.string.loadding));
        if (mProductType == 24) {
            GetProductDetailMessageContentLogic oGPDMCL = 
                    new GetProductDetailMessageContentLogic();
            oGPDMCL.setAdvId(mAdvId);
            CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
                protected void onPostExecute(CarrefourAsyncTaskData result) {
                    final GetProductDetailMessageContentLogic oGPDMCLTmp = 
                            (GetProductDetailMessageContentLogic) result;
                    if (oGPDMCLTmp.getResultData() != null) {
                        // The push and advertisement paths also hand the new product to the share
                        // view. The product-info path does not, but handleShare sets the product
                        // on that view before showing it.
                        mProductEntity = oGPDMCLTmp.getResultData();
                        mProductDetailShareDialogView.updateProductEntity(mProductEntity);
                        updateView();
                    }else {
                    	initEmptyView();
                    }
                };
            };
            CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();
            oExecutor.execute(oCarrefourAsyncTask, oGPDMCL);
        } else if (mProductType == 26) {
            // 广告
            GetAdvInfoListForDetailLogic oGAILFDL = 
                    new GetAdvInfoListForDetailLogic();
            /**
             * 设置参数
             */

            oGAILFDL.setAdvId(mAdvId);
            // A result without data is treated as a failed request and replaces the whole layout
            // through initEmptyView.
            CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {

                @Override
                protected void onPostExecute(CarrefourAsyncTaskData result) {
                    GetAdvInfoListForDetailLogic oGAILFDL = (GetAdvInfoListForDetailLogic) result;

                    if (oGAILFDL.getResultData() != null) {
                        mProductEntity = oGAILFDL.getResultData();
                        mProductDetailShareDialogView.updateProductEntity(mProductEntity);
                        updateView();
                    }else {
                    	ProductDetailActivity.this.initEmptyView();
                    }
                }
            };
            CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();
            oExecutor.execute(oCarrefourAsyncTask, oGAILFDL);
        } else {
        	// 商品详细、商品详细(DM)、区分分类画面某商品详细
            GetProductInfoForDetailLogic oGPIFDL = 
                    new GetProductInfoForDetailLogic();
            /**
             * 设置参数
             */

            oGPIFDL.setProductId(mProductId);
            // Types 22 and 27 reach the server through this request, told apart only by the type
            // passed here.
            oGPIFDL.setProductType(mProductType);
            CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {

                @Override
                protected void onPostExecute(CarrefourAsyncTaskData result) {
                    GetProductInfoForDetailLogic oGPIFDL = 
                            (GetProductInfoForDetailLogic) result;
                    if (oGPIFDL.getResultData() != null) {
                        mProductEntity = oGPIFDL.getResultData();
                    	ProductDetailActivity.this.updateView();
                    }else {
                    	ProductDetailActivity.this.initEmptyView();
                    }
                }
            };
            CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();
            oExecutor.execute(oCarrefourAsyncTask, oGPIFDL);
        }
        
    }
    
    /**
     * 判断给定字符串是否为URL
     * 
     * @param urlStr输入的字符串
     * @return Boolean型返回值，true:是URL false:非URL
     */
    public boolean isUrl(String urlStr) {
        // Returns true only for a non-null string whose trimmed form matches the pattern as a
        // whole. Surrounding spaces are ignored, and null gives false.
        boolean isurl = false;
        String regex = "^(((ht|f)tp(s?))\\://)?(www.|[a-zA-Z].)[a-zA-Z0-9\\-\\.]+\\.(com|edu|gov|mil|net|org|biz|info|name|museum|us|ca|uk)(\\:[0-9]+)*(/($|[a-zA-Z0-9\\.\\,\\;\\?\\'\\\\\\+&amp;%\\$#\\=~_\\-]+))*$"; 
        if (urlStr != null && urlStr.toString().trim().matches(regex)) {
            isurl = true;
        }
        return isurl;
    }
    
    private ShoppingListProductEntity getShoppingListProductentity(String listId, int num, String remark) {
    	// Copies the product fields into a new, unselected, non-custom list item with the given
    	// list id, quantity and remark. It also records the current time, the client version and
    	// the user's two shop ids.
    	ShoppingListProductEntity entity = new ShoppingListProductEntity();
		entity.listId = listId;
		entity.productIsSelected = "0";
		entity.productIsCustom = "0";
		entity.productId = mProductEntity.productId;
		entity.productName = mProductEntity.productName;
		entity.productPrice = mProductEntity.productPrice;
		entity.productQuantity = num;
		entity.productUnit = mProductEntity.productUnit;
		entity.productRemark = remark;
		entity.category_id = mProductEntity.productAreaId;
		entity.category_name = mProductEntity.productAreaName;
		entity.actionDate = StringFuncsUtil.getCurrentTime();
		entity.clientVersion = AppData.getClientVersion();
		entity.myShopId = UserData.getUserInfo().my_shop_id;
		entity.actionShopId = UserData.getUserInfo().shop_id;
		// 1: 终端在店内
		if (WifiConnectivityInfo.instance().getTerminalLocation() == 1) {
			entity.isInShop = "true";
			entity.isExist = "1";
		} else {
			entity.isInShop = "false";
			entity.isExist = "0";
		}
		
		// When several flags could apply, the first match in the order Zone, Push, ADV, DM wins.
		// Since onCreate sets exactly one, exactly one branch runs.
		if (m_bIsZone) {
			entity.sourceType = "4";
			entity.sourceId = m_sAreaId;
		} else if (m_bIsPush) {
			entity.sourceType = "3";
			entity.sourceId = mPushId;
		} else if (m_bIsADV) {
			entity.sourceType = "1";
			entity.sourceId = mAdvId;
		} else if (m_bIsDM) {
			entity.sourceType = "2";
			entity.sourceId = mDmId;
		}
    	return entity;
    }
    
    /**
     * Set by a Back ACTION_DOWN, so a Back ACTION_UP is acted on only after its matching down
     * arrived here.
     */
    private boolean isKeyBackDown = false;
	/**
	 * Every Back event is consumed. On the key release it performs the same quantity write-back
	 * and finish as the title's back button. All other keys go to the default handling.
	 */
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 对Back键进行监听
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                isKeyBackDown = true;
            } else if (event.getAction() == KeyEvent.ACTION_UP && isKeyBackDown) {
            	// 购物清单商品数量修改
            	if (m_bIsByShopping) {
            		String strAmount = mAmountEb.getText().toString();
					if ((null == strAmount) || strAmount.equals("")) {
						strAmount = "1";
					}
					if (shop_num != Integer.parseInt(strAmount)) {
						updateProductInShoppingList();
					}
            	}
            	finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    
	/**
	 * 加减按钮状态更新
	 */
	private void setQuantityStatus() {
		// An empty box counts as 1. At 1 only the plus button is enabled, at 99 or above only
		// minus, and in between both. A 0 left by the text watcher falls into the last case.
		String strAmount = mAmountEb.getText().toString();
		if (null == strAmount || strAmount.equals("")) {
			strAmount = "1";
		}
		final int quantity = Integer.parseInt(strAmount);
		if (quantity == 1) {
			mDecreaseIv.setEnabled(false);
			mIncreaseIv.setEnabled(true);
		} else if (quantity >= 99) {
			mDecreaseIv.setEnabled(true);
			mIncreaseIv.setEnabled(false);
		} else {
			mDecreaseIv.setEnabled(true);
			mIncreaseIv.setEnabled(true);
		}
	}
	
	/**
     * 根据给定宽度，取得商品图片的高
     */
	public int getProductImageHeight(int width) {
		// 按449:313的宽高比计算
		int productHeightPx = ((width * 313) / 449);
		// Height follows a 449:313 width-to-height ratio with integer division. A width of 898
		// gives 626, and 100 gives 31300 / 449 = 69, rounded down.
		return productHeightPx;
	}
	
	/**
	 * Shown when a request returns no data. It swaps in the no-network layout, so the earlier
	 * views are no longer on screen, and gives it a title whose back button just finishes.
	 */
	private void initEmptyView(){
		ToastUtil.showMessage(this, R.string.request_error);
		if (mDialog != null) {
			mDialog.closeProgressDialog();
		}
		setContentView(R.layout.product_detail_no_network);
		mTitle = (Title) findViewById(R.id.product_no_network_title_view);
		String titleName = getResources().getString(R.string.product_detail);
		mTitle.create(null, null, titleName);
		mTitle.setBackButtonImage(R.drawable.return_bg);
		mTitle.setBackButtonListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            ProductDetailActivity.this.finish();
	        }
	    });
	}

	public void dealImages(){
		try {
			if(mProductEntity.productImageList.size() > 0){
				mProductEntity.productImageList.size();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * The share popup is created once, with the view's own width and height, and placed at x 0
     * with a vertical offset of half the screen height. It must exist before getData's callbacks
     * call updateProductEntity on the share view.
     */
    private void initShareView() {
    	mPopProductDetailShareDialog = new PopupDialog();
		mWindowManager = getWindowManager();
    	mProductDetailShareDialogView = new ProductDetailShareDialogView(this, mPopProductDetailShareDialog);
    	mPopProductDetailShareDialog.createPopupDialog(mWindowManager, 
    			mProductDetailShareDialogView, 
    			mProductDetailShareDialogView.getViewWidth(), 
    			mProductDetailShareDialogView.getViewHeight(), 
    			0, 
    			ScreenUtils.getHeight()/2);
    }
    
    private void handleShare() {
    	// Marks the product as not custom, then passes its link and entity to the share view
    	// before showing the popup.
    	mProductDetailShareDialogView.setmIsCustomerProduct("0");
    	mProductDetailShareDialogView.setShareUrl(mProductEntity.productLink);
    	mProductDetailShareDialogView.setProductEntity(this.mProductEntity);
        mPopProductDetailShareDialog.show();
    }
    
    /**
     * Only RESULT_OK together with ADD_SHOPPING_RESULT_CODE does anything. The chosen list's "id"
     * and "name" come from the returned intent, and the quantity comes from this screen's box,
     * raised to 1 if it is below 1. When ShoppingData returns a list, an upload starts only if the
     * network is available, while the data-changed mark and the confirmation toast happen either
     * way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(resultCode){
        case RESULT_OK:
            if (requestCode == ADD_SHOPPING_RESULT_CODE) {
            	String textFrm = getString(R.string.product_detail_tips_add_shoppinglist);
            	String text = String.format(textFrm, data.getStringExtra("name"));
            	String listId = data.getStringExtra("id");
            	
            	int num = StringFuncsUtil.toInt(mAmountEb.getText().toString(), 10);
        		if (1 > num) {
					num = 1;
				}
            	
        		String remark = mProductRemark;

            	mListEntity = ShoppingData.Instance().addShoppingListProdcutData(listId, getShoppingListProductentity(listId, num, remark));
            	if (mListEntity != null) {
            		if (DeviceInfo.isNetworkAaviable()) {
            			ShoppingData.Instance().startUploadTask(mListEntity, null);
            		}
            		ShoppingData.Instance().setDataChanged();
            		Toast.makeText(ProductDetailActivity.this, text, Toast.LENGTH_SHORT).show();
            	}
            }
            break;
        default:
            break;
        }
    }
}
