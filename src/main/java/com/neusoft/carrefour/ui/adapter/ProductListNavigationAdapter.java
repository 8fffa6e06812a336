/*
 * Shows shopping list rows on the guided shopping screen, each with a name, quantity badge, total
 * price, remark marker and tick box. Ticking an item moves it to the end of the adapter's list and
 * unticking moves it to the front. The same move is made in the locally stored list found by
 * shopingListid, and that stored list is then uploaded. When every item is ticked, the activity is
 * asked to choose a dialog. After the upload finishes, the activity reloads its list if the stored
 * list's status is LIST_STATUS_DOWNLOAD. updateData patches one item's quantity and remark from
 * outside.
 */
package com.neusoft.carrefour.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.ui.GPSCompassActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * @see 购物列表导购adapter
 */
public class ProductListNavigationAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;	
	/**
	 * When this is false, taps on the tick box do nothing; setCheckBoxVisable sets it.
	 */
	private boolean checkBoxVisable = true;
	private GPSCompassActivity mActivity;
	private ArrayList<ShoppingListProductEntity> shoppingList;
	/**
	 * A null id hides the tick box. productFinished and the upload callback look up the stored
	 * list by this id.
	 */
	private String shopingListid;

	public ProductListNavigationAdapter(GPSCompassActivity parent,
			ArrayList<ShoppingListProductEntity> data, String shopingListid) {
		mInflater = LayoutInflater.from(parent);
		shoppingList = data;
		mActivity = parent;
		this.shopingListid = shopingListid;
	}

	// set return count
	public int getCount() {
		return shoppingList.size();
	}

	// set return item
	@Override
	public Object getItem(int position) {
		return shoppingList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (null == v) {
			v = this.createView(position);
		}
		this.bindView(v, position);
		return v;
	}

	private View createView(int position) {
		ViewHolder viewHolder = new ViewHolder();
		View v = mInflater.inflate(R.layout.product_list_navigation_item, null);
		viewHolder.productCheckbox = (ImageView)v.findViewById(R.id.product_checkbox);
		viewHolder.productName = (TextView) v.findViewById(R.id.product_name);
		viewHolder.productCount = (TextView) v.findViewById(R.id.product_count);
		viewHolder.productPrice = (TextView) v.findViewById(R.id.product_price);
		viewHolder.productMoneyFlag = (TextView)v.findViewById(R.id.money_flag);
		viewHolder.productRemark = (ImageView) v.findViewById(R.id.remark_button);
		v.setTag(viewHolder);
		return v;
	}

	private void bindView(View v, final int position) {
		final ViewHolder viewHolder = (ViewHolder) v.getTag();
		final ShoppingListProductEntity mEntity = shoppingList.get(position);
		viewHolder.productName.setText(mEntity.productName);
		//product count 
		if (mEntity.productQuantity <= 1) {
			viewHolder.productCount.setVisibility(View.GONE);
		} else if (mEntity.productQuantity > 1 && mEntity.productQuantity <= 99) {
			viewHolder.productCount.setVisibility(View.VISIBLE);
			viewHolder.productCount.setText(mEntity.productQuantity + "");
			if (mEntity.productQuantity <= 9) {
				viewHolder.productCount.setBackgroundResource(R.drawable.slidemenu_number_bg_small);
			} else {
				viewHolder.productCount.setBackgroundResource(R.drawable.slidemenu_number_bg_large);
			}
		} else {
			viewHolder.productCount.setVisibility(View.VISIBLE);
			viewHolder.productCount.setText("99+");
		}
		//product total price
		try {
			// The total is unit price times quantity: "2.50" × 3 shows "7.50". A total of exactly
			// 0 shows "-" and hides the currency sign, and totals of 9999.99 or more show
			// "9999.99". A null or unparseable price makes parseFloat throw, and the catch below
			// shows "-".
			float fProductPrice = Float.parseFloat(mEntity.productPrice);
			// "##0.00" always gives two decimals and at least one integer digit, so 0.5 is shown
			// as "0.50".
			DecimalFormat decimal = new DecimalFormat("##0.00");
			float totalPrice = fProductPrice * mEntity.productQuantity;
			if (totalPrice == 0) {
				viewHolder.productPrice.setText("-");
				viewHolder.productMoneyFlag.setVisibility(View.GONE);
			} else if (totalPrice > 0 && totalPrice < 9999.99) {
				viewHolder.productPrice.setText(decimal.format(totalPrice));
				viewHolder.productMoneyFlag.setVisibility(View.VISIBLE);
			} else {
				viewHolder.productPrice.setText("9999.99");
				viewHolder.productMoneyFlag.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			viewHolder.productPrice.setText("-");
			viewHolder.productMoneyFlag.setVisibility(View.GONE);
		}
		//remark
		if (mEntity.productRemark == null || mEntity.productRemark.length() == 0) {
			viewHolder.productRemark.setVisibility(View.GONE);
		} else {
			viewHolder.productRemark.setVisibility(View.VISIBLE);
		}
		//checkbox state
		if ("0".equals(mEntity.productIsSelected)) {
			viewHolder.productCheckbox.setBackgroundResource(R.drawable.invent_checkbox_nomal);
		} else if ("1".equals(mEntity.productIsSelected)) {
			viewHolder.productCheckbox.setBackgroundResource(R.drawable.invent_checkbox_press);
		}
		if (shopingListid == null) {
			viewHolder.productCheckbox.setVisibility(View.GONE);
		} else {
			viewHolder.productCheckbox.setVisibility(View.VISIBLE);
		}
		//setOnClickListener
		viewHolder.productCheckbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (checkBoxVisable) {
					if ("0".equals(mEntity.productIsSelected)) {
						viewHolder.productCheckbox.setBackgroundResource(R.drawable.invent_checkbox_press);
						mEntity.productIsSelected = "1";
						// The all-ticked check runs after this item becomes "1" and before the
						// list is reordered. Reordering would not change the result.
						if (isAllChecked()) {
							mActivity.judgeShowDialogType();
						}
						// remove(int) uses the position captured at bind time. The
						// notifyDataSetChanged call below binds every row again, so the listeners
						// pick up the new positions.
						shoppingList.remove(position);
						shoppingList.add(mEntity);
					} else if ("1".equals(mEntity.productIsSelected)) {
						viewHolder.productCheckbox.setBackgroundResource(R.drawable.invent_checkbox_nomal);
						mEntity.productIsSelected = "0";
						shoppingList.remove(position);
						shoppingList.add(0, mEntity);
					}
					// Repeats the move in the stored list and uploads it.
					productFinished(mEntity);
					ProductListNavigationAdapter.this.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Returns true when no item is "0"; an empty list also gives true.
	 */
	private boolean isAllChecked() {
		boolean flag = true;
		for (ShoppingListProductEntity entity : shoppingList) {
			if ("0".equals(entity.productIsSelected)) {
				flag = false;
				break;
			}
		}
		return flag;
	}
	
	private class ViewHolder {
		private ImageView productCheckbox;
		private TextView productName;
		private TextView productCount;
		private TextView productPrice;
		private TextView productMoneyFlag;
		private ImageView productRemark;
	}
	
	public void setCheckBoxVisable(boolean visable) {
		this.checkBoxVisable = visable;
	}
	
	/**
	 * Looks up the stored list by shopingListid and finds the first product with the same
	 * productId. It replaces that product with the given entity, at the end if the entity is "1"
	 * and at the front otherwise. The upload runs whether or not a match was found.
	 */
	public void productFinished(ShoppingListProductEntity mShoppingList) {
		ShoppingListEntity shoppingListEntity = ShoppingData.Instance().getShoppingListDataFromLocalById(shopingListid);
		for (int i = 0; i < shoppingListEntity.productList.size(); i++) {
			if(shoppingListEntity.productList.get(i).productId.equals(mShoppingList.productId)){
				shoppingListEntity.productList.remove(i);
				if ("1".equals(mShoppingList.productIsSelected))
					shoppingListEntity.productList.add(mShoppingList);
				else
					shoppingListEntity.productList.add(0,mShoppingList);
				break;
			}
		}
		handleChangedData(shoppingListEntity);
	}
	
	/**
	 * For each adapter item still "0", the matching stored product object is set to "1" and moved
	 * to the end of the stored list. No upload is started here.
	 */
	public void allProductFinished() {
		ShoppingListEntity shoppingListEntity = ShoppingData.Instance().getShoppingListDataFromLocalById(shopingListid);
        if(shoppingList != null){
            for(int i=0;i<shoppingList.size();i++){
            	for(int k=0;k<shoppingListEntity.productList.size();k++){
            		ShoppingListProductEntity shoppingListProductEntity = shoppingListEntity.productList.get(k);
            		if(shoppingListProductEntity.productId.equals(shoppingList.get(i).productId)){
            			if(shoppingList.get(i).productIsSelected.equals("0")){
            				shoppingListEntity.productList.remove(shoppingListProductEntity);
            				shoppingListProductEntity.productIsSelected = "1";
            				shoppingListEntity.productList.add(shoppingListEntity.productList.size(),shoppingListProductEntity);
            			}
            		}
                }
        	}
        }
	}
	
	public void handleChangedData(ShoppingListEntity shoppingListEntity) {
		// onStart does nothing. onDone reads the stored list again and asks the activity to reload
		// only when its status is LIST_STATUS_DOWNLOAD.
		ShoppingData.Instance().startUploadTask(shoppingListEntity, new ShoppingData.IUpLoadShoppingListenter() {
			@Override
			public void onStart(CarrefourAsyncTaskData l) {
			}

			@Override
			public void onDone(CarrefourAsyncTaskData l) {
				ShoppingListEntity shoppingListEntity = ShoppingData.Instance().getShoppingListDataFromLocalById(shopingListid);
				if(shoppingListEntity.status==ShoppingListEntity.LIST_STATUS_DOWNLOAD){
					mActivity.getShoppingListInstance();
				}
			}});
	}
	
	/**
	 * Updates only the first item with a matching productId and redraws only when one is found; a
	 * null id changes nothing.
	 */
	public void updateData(String productId, int productCount, String productRemark){
		if (productId != null) {
			for (int i = 0; i < shoppingList.size(); i++) {
				if (productId.equals(shoppingList.get(i).productId)) {
					shoppingList.get(i).productQuantity = productCount;
					shoppingList.get(i).productRemark = productRemark;
					notifyDataSetChanged();
					break;
				}
			}
		}
	}

}
