/*
 * Shows one product's name, category, price, quantity and remark, lets the user edit them, and
 * then either adds the product to a shopping list or writes the edits back to the matching entry
 * in that list. onCreate reads the intent extras in one of two shapes, chosen by "byShoppingType".
 * It then builds the fields, the title button, the quantity stepper and the bottom bar. Text
 * watchers limit what can be typed into the price and quantity fields, and getPrice, getQuantity
 * and getRemark read those fields back whenever data is saved. Leaving through the title button or
 * the back key calls updateProductInShoppingList, and the navigation buttons pass the product and
 * category to a compass screen or an in-shop map screen.
 */
package com.neusoft.carrefour.ui;

import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.AppData;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.networkstatus.WifiConnectivityInfo;
import com.neusoft.carrefour.ui.inventory.base.BaseInventoryFragmentActivity;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.carrefour.util.StringFuncsUtil;
import com.neusoft.carrefour.util.ToastUtil;

import java.text.DecimalFormat;

public class ProductDefinitionActivity extends BaseInventoryFragmentActivity {
	/**
	 * Chooses which intent extras are read, whether the two-button or the single navigation button
	 * layout is shown, and whether "num" or "unit" is sent to the in-shop map. It becomes true
	 * when the extra is missing.
	 */
	private boolean isByShopping = false;

	private ProductDefinitionActivity mSelf;
	private Intent mIntent;

	private String m_sListId = null;
	/**
	 * When this equals "0", the navigation buttons are drawn with the disabled look.
	 */
	private String m_sIsExist = "";
	private String mProductId;
	private String mProductName;
	private String mCategoryName = "";
	private String mCategoryId = "";
	private String mProductPrice = "";
	/**
	 * Starts at 1, and getIntExtra also falls back to 1. In the shopping branch no quantity is
	 * read, so the field starts at 1.
	 */
	private int mProductQuantity = 1;
	private String mRemark = "";

	private ShoppingListEntity mListEntity;
	/**
	 * When true, the bottom bar is hidden and the search button passes "gpsProductType" on.
	 */
	private boolean m_gpsProductDetail = false;

	private Button mLeftTitleButton;
	private TextView mName;
	private TextView mProductCategory;
	private EditText mPrice;
	private EditText mAmountEb;
	private EditText mRemarkEtd;

	private ImageView mDecreaseIv;
	private ImageView mIncreaseIv;
	private int shop_num;

	private Button mSearchBtn;
	private Button mGPSBtn;
	private Button mAddShoppingBtn;
	private Button mGPSOnlyBtn;

	private RelativeLayout mDoubleBtnLayout;
	private RelativeLayout mGPSOnlyBtnLayout;

	private View mRoot;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRoot = this.getLayoutInflater().inflate(R.layout.product_definition_layout, null);
		setContent(mRoot);
		mInventorySeekBarLayout.setSeekBarVisibility(false);
		mSelf = this;
		mIntent = this.getIntent();
		// The default of true means that an intent without this extra is treated as the shopping
		// case.
		isByShopping = this.getIntent().getBooleanExtra("byShoppingType", true);
		if (isByShopping) {
			// The shopping branch reads no price, so mProductPrice stays "" and initView shows
			// "0.00" for it.
			mProductId = getIntent().getStringExtra("KeyWordId");
			mProductName = getIntent().getStringExtra("KeyWordName");
			mCategoryName = this.getIntent().getStringExtra("productCategoryName");
			mCategoryId = this.getIntent().getStringExtra("productCategoryId");
			m_sListId = mIntent.getStringExtra("listId");
		} else {
			mProductId = this.getIntent().getStringExtra("productId");
			mProductName = this.getIntent().getStringExtra("productName");
			mCategoryName = this.getIntent().getStringExtra("productCategoryName");
			mCategoryId = this.getIntent().getStringExtra("productCategoryId");
			m_sListId = mIntent.getStringExtra("listId");
			mProductPrice = mIntent.getStringExtra("price");
			mProductQuantity = mIntent.getIntExtra("quantity", 1);
			mRemark = mIntent.getStringExtra("remark");
			m_sIsExist = mIntent.getStringExtra("isExist");
			m_gpsProductDetail = mIntent.getBooleanExtra("gpsProductType", false);
		}
		// Each of these looks up views inside mRoot, so they must run after setContent. initView
		// fills the quantity field before initProductNumberLayout attaches its watcher to it.
		initView();
		initTitle();
		initProductNumberLayout();
		initBottomLayout();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgentUtil.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgentUtil.onResume(this);
	}

	private void initView() {
		mName = (TextView) findViewById(R.id.product_definition_name);
		mName.setText(mProductName);

		mProductCategory = (TextView) findViewById(R.id.product_category_name);
		mProductCategory.setText(mCategoryName);

		mPrice = (EditText) findViewById(R.id.product_definition_price_edit);
		try {
			// With "##0.00", "3.5" becomes "3.50", "12" becomes "12.00" and ".5" becomes "0.50".
			// Text that cannot be parsed, including the empty price from the shopping branch,
			// falls back to "0.00".
			float fProductPrice = Float.parseFloat(mProductPrice);
			DecimalFormat decimal = new DecimalFormat("##0.00");
			mPrice.setText(decimal.format(fProductPrice));
		} catch (NumberFormatException e) {
			mPrice.setText("0.00");
			e.printStackTrace();
		}

		mPrice.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String content = s.toString();
				int posDot = content.indexOf(".");

				// Drops a leading zero from a two-character entry, so "05" becomes "5". When the
				// dot is second, as in "0.", the zero is kept. The setText call fires this watcher
				// again with the new text.
				if (content.length() == 2 && content.subSequence(0, 1).toString().matches("0") && posDot != 1) {
					content = content.substring(1);
					mPrice.setText(content);
					mPrice.setSelection(content.length());
				}

				// Without a dot, at most four characters are kept: typing a fifth digit, as in
				// "12345", deletes the last character and leaves "1234".
				if (posDot < 0) {
					if (content.length() >= 5) {
						s.delete(content.length() - 1, content.length());
					}

				} else {
					// A dot typed as the first character empties the field completely.
					if (posDot == 0) {
						s.clear();
					} else {
						// Keeps at most two decimals. For "1.234", posDot is 1 and 5-1-1=3 is
						// greater than 2, so the character at index 4 is deleted, leaving "1.23".
						if (content.length() - posDot - 1 > 2) {
							s.delete(posDot + 3, posDot + 4);
						}
					}
				}
			}
		});

		mAmountEb = (EditText) findViewById(R.id.product_definition_number_edit);
		mAmountEb.setText(mProductQuantity + "");
		mRemarkEtd = (EditText) findViewById(R.id.product_definition_note_edit);
		mRemarkEtd.setText(mRemark);

		initButtonView();
	}

	private void initButtonView() {
		mSearchBtn = (Button) findViewById(R.id.product_definition_search_btn);
		mSearchBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens the add-product search seeded with this product's name and closes this
				// screen, so returning does not land here again.
				Intent intent = new Intent(mSelf, InventoryAddNewProductActivity.class);
				intent.putExtra("keyWordName", mProductName);
				if (m_gpsProductDetail == true) {
					intent.putExtra("gpsProductType", true);
				}
				mSelf.startActivity(intent);
				ProductDefinitionActivity.this.finish();
			}
		});

		mDoubleBtnLayout = (RelativeLayout) findViewById(R.id.product_definition_double_btn_layout);

		mGPSBtn = (Button) findViewById(R.id.product_definition_navi_btn);
		mAddShoppingBtn = (Button) findViewById(R.id.product_definition_list_btn);
		mAddShoppingBtn.setOnClickListener(addClickListener);

		mGPSOnlyBtnLayout = (RelativeLayout) findViewById(R.id.product_definition_gps_only_layout);
		mGPSOnlyBtn = (Button) findViewById(R.id.product_definition_gps_only_btn);
		// Outside the shopping case, only the single navigation button is shown and the
		// add-to-list button is hidden along with its layout.
		if (isByShopping == false) {
			mDoubleBtnLayout.setVisibility(View.GONE);
			mGPSOnlyBtnLayout.setVisibility(View.VISIBLE);
			mGPSOnlyBtn.setOnClickListener(gpsClickListener);
		} else {
			mGPSBtn.setOnClickListener(gpsClickListener);
		}
		// This changes only how the buttons look, and the listeners stay attached.
		// gpsClickListener checks isInShop again itself, but it does not check m_sIsExist.
		if (DeviceInfo.isInShop(mSelf) == false || "0".equals(m_sIsExist)) {
			mGPSBtn.setBackgroundResource(R.drawable.orientate_d);
			mGPSOnlyBtn.setBackgroundResource(R.drawable.orientate_d);
			mGPSOnlyBtn.setTextColor(getResources().getColor(R.color.all_desabled_text_color));
			mGPSBtn.setTextColor(getResources().getColor(R.color.all_desabled_text_color));
		}
	}

	private OnClickListener addClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String errorMsg;
			// Builds a new entry from the current field values and adds it to the list with id
			// m_sListId. On a null result nothing else happens and the screen stays open.
			mListEntity = ShoppingData.Instance().addShoppingListProdcutData(m_sListId, getShoppingListProductentity(m_sListId, getQuantity(), getPrice(), getRemark()));
			if (mListEntity != null) {
				ShoppingData.Instance().setDataChanged();
				String textFrm = getString(R.string.product_detail_tips_add_shoppinglist);
				errorMsg = String.format(textFrm, mListEntity.name);
				ToastUtil.showMessage(mSelf, errorMsg, Toast.LENGTH_SHORT);
				// The list is marked changed and the toast names the list before the upload starts
				// and the screen closes.
				ShoppingData.Instance().startUploadTask(mListEntity, null);
				ProductDefinitionActivity.this.finish();
			}
		}
	};

	private OnClickListener gpsClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			MobclickAgentUtil.onEvent(ProductDefinitionActivity.this, "d5");
			// Outside a shop the click only logs the analytics event and does nothing else.
			if (DeviceInfo.isInShop(ProductDefinitionActivity.this)) {
				Intent oIntent;
				boolean sensorEnable = true;
				SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				// A device without an orientation sensor cannot use the compass screen, so it gets
				// the in-shop map instead.
				if (sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) == null) {
					sensorEnable = false;
				}
				if (sensorEnable) {
					oIntent = new Intent(ProductDefinitionActivity.this, GPSCompassActivity.class);
					oIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					oIntent.putExtra("areaid", "");
					oIntent.putExtra("categoryid", mCategoryId);
					oIntent.putExtra("productId", mProductId);
					oIntent.putExtra("productName", mProductName);
					oIntent.putExtra("name", mCategoryName);
					oIntent.putExtra("productPrice", mProductPrice);
					oIntent.putExtra("productCount", mProductQuantity);
					oIntent.putExtra("productIsCustom", true);
					oIntent.putExtra("navigationType", 0);
				} else {
					// Before the map screen opens, a "GpsMap_close" broadcast is sent for
					// receivers of that action.
					Intent oIntent1 = new Intent();
					oIntent1.setAction("GpsMap_close");
					sendBroadcast(oIntent1);

					oIntent = new Intent(ProductDefinitionActivity.this, GPSInsideActivity.class);
					oIntent.putExtra("shopId", UserData.getShopId());
					oIntent.putExtra("reachmode", true);

					oIntent.putExtra("mapid", "");
					oIntent.putExtra("areaid", "");
					oIntent.putExtra("categoryid", mCategoryId);
					oIntent.putExtra("name", mCategoryName);
					oIntent.putExtra("productName", mProductName);
					oIntent.putExtra("price", mProductPrice);
					// The shopping case passes the quantity as "num"; otherwise an empty "unit" is
					// sent instead.
					if (isByShopping == true) {
						oIntent.putExtra("num", mProductQuantity);
					} else {
						oIntent.putExtra("unit", "");
					}
				}
				ProductDefinitionActivity.this.startActivity(oIntent);
				// RESULT_OK tells the caller that navigation was started before this screen
				// closes.
				ProductDefinitionActivity.this.setResult(RESULT_OK);
				ProductDefinitionActivity.this.finish();
			}
		}
	};

	private void initTitle() {
		mLeftTitleButton = (Button) findViewById(R.id.product_definition_title_left_button);
		mLeftTitleButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Edits are saved before the screen closes, and the keyboard is hidden using the
				// token of the clicked button.
				updateProductInShoppingList();
				hideSoftKeyboard(v);
				ProductDefinitionActivity.this.finish();
			}
		});
	}

	private void initProductNumberLayout() {
		mDecreaseIv = (ImageView) findViewById(R.id.product_definition_subtract_number_img);
		mIncreaseIv = (ImageView) findViewById(R.id.product_definition_add_number_img);
		mAmountEb = (EditText) findViewById(R.id.product_definition_number_edit);

		mDecreaseIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String sAmount = mAmountEb.getText().toString();
				// An empty field counts as 1. Because the decrement needs a value above 1, the
				// quantity can never be stepped below 1.
				if (TextUtils.isEmpty(sAmount)) {
					sAmount = "1";
				}
				int iAmount = Integer.parseInt(sAmount);
				if (iAmount > 1) {
					iAmount--;
					mAmountEb.setText(String.valueOf(iAmount));
					mAmountEb.setSelection(mAmountEb.getText().toString().length());
				}
			}
		});

		mIncreaseIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String sAmount = mAmountEb.getText().toString();
				// An empty field becomes 1. Otherwise the value goes up only while it is below 99,
				// so 99 is the ceiling.
				if (sAmount.length() == 0) {
					mAmountEb.setText("1");
				} else {
					int iAmount = Integer.parseInt(sAmount);
					if (iAmount < 99) {
						iAmount++;
						mAmountEb.setText(String.valueOf(iAmount));
						mAmountEb.setSelection(mAmountEb.getText().toString().length());
					}
				}
			}
		});

		mAmountEb.setSelection(mAmountEb.getText().toString().length());

		// The value is set before the watcher is attached, so loading it does not run the trimming
		// logic below.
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
				// Keeps at most two digits, so "123" becomes "12". A leading zero is dropped, so
				// "05" becomes "5". Each setText call fires this watcher again, which then
				// refreshes the button states.
				if (content.length() > 2) {
					content = content.substring(0, 2);
					mAmountEb.setText(content);
					mAmountEb.setSelection(content.length());
				} else if (content.length() == 2 && content.subSequence(0, 1).toString().matches("0")) {
					content = content.substring(1);
					mAmountEb.setText(content);
					mAmountEb.setSelection(content.length());
				}
				setQuantityStatus();
			}
		});

		shop_num = Integer.parseInt(mAmountEb.getText().toString());
		// Sets the initial enabled state of the stepper buttons from the loaded quantity.
		setQuantityStatus();
	}

	// 底部inventoryButtom设置
	private void initBottomLayout() {
		// For a GPS product detail the bottom bar is hidden. Otherwise its edit and navigation
		// buttons are disabled and both middle buttons close this screen with RESULT_OK.
		if (m_gpsProductDetail == true) {
			mInventoryButtomLayout.setInventoryButtomVisiblity(false);
		} else {
			mInventoryButtomLayout.setEditButtonEnable(false);
			mInventoryButtomLayout.setNavigationButtonEnable(false);
			mInventoryButtomLayout.setLeftMiddleButtonListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(RESULT_OK);
					finish();
				}
			});
			mInventoryButtomLayout.setRightMiddleButtonListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A terminal location of 0 opens the general map and logs "a5". Any other
					// value opens the in-shop map and logs "a6".
					if (WifiConnectivityInfo.instance().getTerminalLocation() == 0) {
						MobclickAgentUtil.onEvent(ProductDefinitionActivity.this, "a5");
						Intent intent = new Intent(ProductDefinitionActivity.this, MapActivity.class);
						startActivity(intent);
					}
					else {
						MobclickAgentUtil.onEvent(ProductDefinitionActivity.this, "a6");
						Intent intent = new Intent(ProductDefinitionActivity.this, GPSInsideActivity.class);
						startActivity(intent);
					}
					setResult(RESULT_OK);
					finish();
				}
			});
		}
	}

	private void setQuantityStatus() {
		String strAmount = mAmountEb.getText().toString();
		// An empty field is read as 1. At 1 only increment is enabled; at 99 or more only
		// decrement is enabled.
		if (strAmount == null || strAmount.equals("")) {
			strAmount = "1";
		}
		int quantity = Integer.parseInt(strAmount);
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

	private void updateProductInShoppingList() {
		// Does nothing when the list or its product list is missing locally. Only the first entry
		// whose productId matches is overwritten with the current field values.
		ShoppingListEntity listEntity = ShoppingData.Instance().getShoppingListDataFromLocalById(m_sListId);
		if (listEntity == null || listEntity.productList == null) {
			return;
		}
		for (int i = 0; i < listEntity.productList.size(); i++) {
			if (listEntity.productList.get(i).productId.equals(mProductId)) {
				listEntity.productList.get(i).productPrice = getPrice();
				listEntity.productList.get(i).productQuantity = getQuantity();
				listEntity.productList.get(i).productRemark = getRemark();
				
				mListEntity = ShoppingData.Instance().updateShoppingListProductData(m_sListId, listEntity.productList.get(i));
				// When the store update fails, the method returns before setDataChanged, so
				// nothing is marked changed and nothing is uploaded.
				if (mListEntity == null) {
					return;
				}
				
				// The whole list entity is uploaded, not only the edited product.
				ShoppingData.Instance().startUploadTask(listEntity, null);
				
				break;
			}
		}
		
		// This also runs when no product matched, so the data is marked changed even if nothing
		// was edited.
		ShoppingData.Instance().setDataChanged();
	}

	private ShoppingListProductEntity getShoppingListProductentity(String listId, int num, String price, String remark) {
		ShoppingListProductEntity entity = new ShoppingListProductEntity();
		entity.listId = listId;
		entity.productIsSelected = "0";
		// A new entry is always marked as custom ("1") and not selected ("0"), and it takes its
		// id, name and category from the intent values.
		entity.productIsCustom = "1";
		entity.productId = mProductId;
		entity.productName = mProductName;
		entity.productPrice = price;
		entity.productQuantity = num;
		entity.productRemark = remark;
		entity.category_id = mCategoryId;
		entity.category_name = mCategoryName;

		// 设置actionDate、客户端版本、店铺和isInShop
		entity.actionDate = StringFuncsUtil.getCurrentTime();
		entity.clientVersion = AppData.getClientVersion();
		entity.myShopId = UserData.getUserInfo().my_shop_id;
		entity.actionShopId = UserData.getUserInfo().shop_id;
		// Only a terminal location of 1 counts as being in the shop. Every other value records
		// isInShop "false" and isExist "0".
		if (WifiConnectivityInfo.instance().getTerminalLocation() == 1) {
			entity.isInShop = "true";
			entity.isExist = "1";
		} else {
			entity.isInShop = "false";
			entity.isExist = "0";
		}
		entity.sourceType = "0";
		entity.sourceId = "";

		return entity;
	}

	private String getRemark() {
		String s = "";
		// The edited remark is used whenever the field exists. Otherwise an empty string is
		// returned.
		s = mRemarkEtd != null ? mRemarkEtd.getText().toString().trim() : "";
		return s;
	}

	private String getPrice() {
		String s = "";
		try {
			// This parse only checks the text; the trimmed text itself is returned, so "5." is
			// kept as "5.". Empty or invalid text returns "0.00".
			Float.parseFloat(mPrice.getText().toString());
			s = mPrice.getText().toString().trim();
		} catch (NumberFormatException e) {
			s = "0.00";
			e.printStackTrace();
		}
		return s;
	}

	private int getQuantity() {
		// Empty text, unparsable text, a missing field and 0 all become 1, so a save never stores
		// 0.
		int num = 0;
		if (mAmountEb != null) {
			String strAmount = mAmountEb.getText().toString();
			if (strAmount == null || strAmount.equals("")) {
				strAmount = "1";
			}
			try {
				num = Integer.parseInt(strAmount);
			} catch (Exception e) {
				e.printStackTrace();
				num = 1;
			}
		}
		if (num == 0) {
			num = 1;
		}
		return num;
	}

	private void hideSoftKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// Saves edits for each back-key event before the default handling runs. Both the press and
		// the release pass through here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			updateProductInShoppingList();
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onNetworkChanged() {
		// Refreshes the bottom bar icon when the network state changes.
		super.onNetworkChanged();
		mInventoryButtomLayout.updateMenuIcon();
	}
}
