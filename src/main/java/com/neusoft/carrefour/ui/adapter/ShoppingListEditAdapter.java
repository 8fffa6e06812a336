/*
 * Feeds an editing list that shows either the products of one stored shopping list or the set of
 * shopping lists, with the mode fixed in the constructor through mIsProductEdit. getView inflates
 * or recycles a row and bindView fills it for the current mode. A delete button on each row
 * toggles mDeletePosition. The toggle then tells the hosting ShoppingListEditActivity to show or
 * hide its delete menu, and redraws every row so that only the selected row shows the pressed
 * button. setAdapter and getAdapter let the activity swap or read the list held for the current
 * mode.
 */
package com.neusoft.carrefour.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.ui.ShoppingListEditActivity;
import com.neusoft.carrefour.ui.inventory.base.BaseInventoryFragmentActivity;

import java.util.ArrayList;

public class ShoppingListEditAdapter extends BaseAdapter {
	private static final String TAG = ShoppingListEditAdapter.class
			.getSimpleName();
	private static final boolean LOG = false;
	/** 此变量用于存放产品详细列表数据 */
	private ArrayList<ShoppingListProductEntity> mProductAdapter = null;
	/** 此变量用于存放购物清单列表数据 */
	private ArrayList<ShoppingListEntity> mShoppingAdapter = null;
	private LayoutInflater mInflater = null;
	/**
	 * Context 上下文
	 */
	private Context mContext = null;

	/** 此变量是一个开关，用于区分编辑查看时对应于购物列表中那种编辑 */
	private boolean mIsProductEdit = false;
	/** mDeletePosition用于记录当前点在那个删除按钮上 */
	private int mDeletePosition = -1;

	/**
	 * Type 2 with a non-null ID selects product mode on that list's products, or on an empty
	 * ShoppingListEntity's productList when the ID is not found. Type 1 selects list mode on
	 * getShoppingListsFromLocalWithoutDelete, or on an empty list when that returns null. Any
	 * other arguments leave both lists null, and getCount reads the list without a check, so
	 * callers use one of these two forms.
	 */
	public ShoppingListEditAdapter(BaseInventoryFragmentActivity context,
			int type, String shoppingListID) {
		if ((type == 2)
				&& (shoppingListID != null)) { // 需要编辑查看列表
			mShoppingAdapter = null;
			ShoppingListEntity mShoppingEntity = ShoppingData.Instance()
					.getShoppingListDataFromLocalById(shoppingListID);
			if (mShoppingEntity == null) {
				mShoppingEntity = new ShoppingListEntity();
			}
			mProductAdapter = mShoppingEntity.productList;
			mIsProductEdit = true;
		} else if (type == 1) {
			mProductAdapter = null;
			mShoppingAdapter = ShoppingData.Instance()
					.getShoppingListsFromLocalWithoutDelete();
			mIsProductEdit = false;

			if (mShoppingAdapter == null) { // 修整mShoppingAdapter未初始化的异常情况
				mShoppingAdapter = new ArrayList<ShoppingListEntity>();
			}
		}

		mContext = context;

		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		if (mIsProductEdit) {
			return mProductAdapter.size();
		} else {
			return mShoppingAdapter.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * The cast is unchecked, so obj must match the current mode's element type. The method does
	 * not redraw, so callers follow it with notifyDataSetChanged.
	 */
	public void setAdapter(Object obj) {
		if (mIsProductEdit) {
			mProductAdapter = (ArrayList<ShoppingListProductEntity>) obj;
		} else {
			mShoppingAdapter = (ArrayList<ShoppingListEntity>) obj;
		}
	}

	public Object getAdapter() {
		if (mIsProductEdit) {
			return mProductAdapter;
		} else {
			return mShoppingAdapter;
		}
	}

	/**
	 * -1 means no row's delete button is selected.
	 */
	public int getDeletePosition() {
		return mDeletePosition;
	}

	/**
	 * The value only changes the button images after the next notifyDataSetChanged. It does not
	 * update the activity's delete menu.
	 */
	public void setDeletePosition(int position) {
		mDeletePosition = position;
	}

	@Override
	public View getView(final int position, View convertview, ViewGroup parent) {
		final View v;
		if (convertview == null) {
			v = createConvertView(position);
		} else {
			v = convertview;
		}

		bindView(v, position);
		return v;
	}

	/**
	 * Every view that either mode touches is set on each bind, because a recycled row may still
	 * show another row's state. For example, a badge left from quantity 5 must be hidden when the
	 * view is reused for quantity 1.
	 */
	private void bindView(View v, int position) {
		ViewHolder viewHolder = (ViewHolder) v.getTag();

		if (mIsProductEdit) { // 详细列表
			ShoppingListProductEntity mShoppingListProductEntity = mProductAdapter
					.get(position);
			viewHolder.content.setText(mShoppingListProductEntity.productName);

			// The remark icon shows only when productRemark is the string "1".
			if ((mShoppingListProductEntity.productRemark != null)
					&& ("1"
							.equals(mShoppingListProductEntity.productRemark))) {
				viewHolder.remark.setVisibility(View.VISIBLE);
			} else {
				viewHolder.remark.setVisibility(View.GONE);
			}

			// Quantities 2 to 9 show the digit on the small background and 10 to 99 show it on the
			// large one. Above 99 the badge shows "99+" on the large background, and 1 or less
			// hides it. For example, 7 gives "7" small and 120 gives "99+" large.
			if ((mShoppingListProductEntity.productQuantity > 1)
					&& (mShoppingListProductEntity.productQuantity < 100)) { // 显示小图标

				viewHolder.inventCount.setVisibility(View.VISIBLE);
				viewHolder.countText.setText(String
						.valueOf(mShoppingListProductEntity.productQuantity));
				if (mShoppingListProductEntity.productQuantity <= 9) {
					viewHolder.inventCount
							.setBackgroundResource(R.drawable.slidemenu_number_bg_small);
				} else {
					viewHolder.inventCount
							.setBackgroundResource(R.drawable.slidemenu_number_bg_large);
				}
			} else if (mShoppingListProductEntity.productQuantity > 99) { // 显示大图标
				viewHolder.inventCount.setVisibility(View.VISIBLE);
				viewHolder.countText.setText("99+");
				viewHolder.inventCount
						.setBackgroundResource(R.drawable.slidemenu_number_bg_large);
			} else {
				viewHolder.inventCount.setVisibility(View.GONE);
			}
		} else { // 购物清单列表
			ShoppingListEntity mShoppingListEntity = mShoppingAdapter
					.get(position);
			viewHolder.content.setText(mShoppingListEntity.rename);

			viewHolder.inventCount.setVisibility(View.GONE);
			viewHolder.remark.setVisibility(View.GONE);
		}

		// The delete listener is created once per inflated view and reads this field, so it always
		// acts on the row the view currently shows.
		viewHolder.position = position;
		viewHolder.deleteBtn.setVisibility(View.VISIBLE);
		viewHolder.sortBtn.setVisibility(View.VISIBLE);
		viewHolder.content.setVisibility(View.VISIBLE);

		viewHolder.checkbox.setVisibility(View.GONE);
		viewHolder.price.setVisibility(View.GONE);
		viewHolder.moneyFlag.setVisibility(View.GONE);

		// Only the row equal to mDeletePosition gets the pressed image, so after a tap the redraw
		// moves the highlight.
		if (mDeletePosition == viewHolder.position) {
			viewHolder.deleteBtn
					.setBackgroundResource(R.drawable.shoppinglist_item_delete_btn_p);
		} else {
			viewHolder.deleteBtn
					.setBackgroundResource(R.drawable.shoppinglist_item_delete_btn_n);
		}
	}

	private View createConvertView(int position) {
		ViewHolder viewHolder = new ViewHolder();

		View convertView = mInflater.inflate(
				R.layout.productdetail_listview_item, null);

		viewHolder.position = position;

		viewHolder.mRoot = (LinearLayout) convertView
				.findViewById(R.id.productdetail_listview_item);
		viewHolder.content = (TextView) convertView
				.findViewById(R.id.invent_productdetailcontent);
		viewHolder.deleteBtn = (ImageButton) convertView
				.findViewById(R.id.shoppinglist_edit_imagebtn);
		// Tapping the selected row clears the selection to -1, and tapping any other row selects
		// that row. For example, tapping row 2 gives 2 and shows the menu, and tapping row 2 again
		// gives -1 and hides it. The cast requires the context to be a ShoppingListEditActivity.
		viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDeletePosition == viewHolder.position) {
					mDeletePosition = -1;
				} else {
					mDeletePosition = viewHolder.position;
				}

				if (mDeletePosition > -1) {
					((ShoppingListEditActivity) mContext).showDeleteMenu(true);
				} else {
					((ShoppingListEditActivity) mContext).showDeleteMenu(false);
				}
				ShoppingListEditAdapter.this.notifyDataSetChanged();
			}
		});

		viewHolder.sortBtn = (ImageButton) convertView
				.findViewById(R.id.shoppinglist_image_sort);

		viewHolder.checkbox = (ImageView) convertView
				.findViewById(R.id.invent_checkbox);
		viewHolder.price = (TextView) convertView
				.findViewById(R.id.invent_product_price);
		viewHolder.moneyFlag = (TextView) convertView
				.findViewById(R.id.invent_money_flag);
		viewHolder.remark = (ImageView) convertView
				.findViewById(R.id.invent_remark_button);

		viewHolder.inventCount = (FrameLayout) convertView
				.findViewById(R.id.invent_red_count_layout);
		viewHolder.countText = (TextView) convertView
				.findViewById(R.id.invent_red_count_bg);

		convertView.setTag(viewHolder);

		return convertView;
	}

	private class ViewHolder {
		private LinearLayout mRoot;
		private TextView content;
		private ImageButton deleteBtn;
		private ImageButton sortBtn;
		private ImageView checkbox;
		private TextView price;
		private TextView moneyFlag;
		private ImageView remark;
		private int position;

		private FrameLayout inventCount;
		private TextView countText;
	}
}
