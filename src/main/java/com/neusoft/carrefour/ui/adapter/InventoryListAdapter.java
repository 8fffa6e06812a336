/*
 * Feeds the fragment's list view with shopping lists, drawing each row in one of two modes chosen
 * by the boolean given to the constructor or to setProductListData. In the normal mode a row shows
 * a list name, a product-count badge, a sync indicator and a total price. In search mode it shows
 * either a matched list name or a matched product with its owning list. getView inflates a row
 * once through createConvertView, which caches the child views in a ViewHolder kept as the view's
 * tag, and bindView fills that holder for the position.
 */
package com.neusoft.carrefour.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.SearchResult;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.ui.fragment.InventoryListAndAFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class InventoryListAdapter extends BaseAdapter {

	/** Member Variable */
	private ArrayList<SearchResult> m_oSearchResults;
	/**
	 * Sets the row mode for every row: true shows the search layout and false the normal one. Both
	 * layouts exist in each inflated row, and only their visibility changes.
	 */
	private boolean m_bSearchResults = false;
	private LayoutInflater mInflater = null;
	private InventoryListAndAFragment mFragment = null;
	/**
	 * Formats totals with at least one integer digit and exactly two decimals, so 3 becomes "3.00"
	 * and 12.5 becomes "12.50".
	 */
	private DecimalFormat mDecimalFormat;
	public InventoryListAdapter(InventoryListAndAFragment parent,
			ArrayList<SearchResult> oSearchResults, boolean bSearchResults) {
		mFragment = parent;
		m_bSearchResults = bSearchResults;
		m_oSearchResults = oSearchResults;
		mInflater = LayoutInflater.from(parent.getActivity());
		mDecimalFormat = new DecimalFormat("##0.00");
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, so the list view shows no rows.
		return (m_oSearchResults == null ? 0 : m_oSearchResults.size());
	}

	public void setProductListData(ArrayList<SearchResult> oSearchResults,
			boolean bSearchResults) {
		m_bSearchResults = bSearchResults;
		m_oSearchResults = oSearchResults;
		// The fragment gets the same list before the refresh, so its data matches what the rows
		// will show.
		mFragment.updateData(oSearchResults);
		notifyDataSetChanged();
	}

	/**
	 * 更新搜索栏
	 */
	public void updateSearchView() {
		mFragment.updateSearchView();
	}

	@Override
	public Object getItem(int position) {
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its ViewHolder tag from createConvertView, so only new
		// rows are inflated; every row, new or recycled, is rebound.
		View v = convertView;
		if (convertView == null) {
			v = createConvertView(position);
		}

		bindView(v, position);

		return v;
	}

	private class ViewHolder {
		private TextView belongInvent;
		private FrameLayout inventCountLayout;
		private TextView inventCount;
		private TextView content;
		private TextView inventlistProductlistContent1;
		private TextView productBelongInventName;
		private TextView price;
		private TextView inventlist_money_flag;
		private ImageView inventloading;
		private RelativeLayout searchAfterLayout;
		private LinearLayout searchBeforeLayout;
	}

	private void bindView(View v, int position) {
		ViewHolder viewHolder = (ViewHolder) v.getTag();
		SearchResult oSearchResult = m_oSearchResults.get(position);

		// Null entries and results that report isServerData are not bound here;
		// InventorySearchResultAdapter draws the server-side kind.
		if (null != oSearchResult && !oSearchResult.isServerData()) {
			if (m_bSearchResults) {
				// 更新加框详细界面数据
				viewHolder.searchAfterLayout.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps the hidden layout's space in the row.
				viewHolder.searchBeforeLayout.setVisibility(View.INVISIBLE);
				if (oSearchResult.isShoppingList()) {
					// 清单信息
					ShoppingListEntity oShoppingListEntity = oSearchResult.getShoppingListEntity();
					// 设置listname
					viewHolder.inventlistProductlistContent1
							.setText(oShoppingListEntity.rename);
					// 所属加框位空
					viewHolder.productBelongInventName.setText("");
				} else if (oSearchResult.isShoppingListProduct()) {
					// 产品
					ShoppingListEntity oShoppingListEntity = oSearchResult
							.getShoppingListEntity();
					// A product match shows the product name in the main text and the name of the
					// list it belongs to in the second text.
					ShoppingListProductEntity oShoppingListProductEntity = oSearchResult
							.getShoppingListProductEntity();
					// 设置产品名字
					viewHolder.inventlistProductlistContent1
							.setText(oShoppingListProductEntity.productName);
					// 设置所属清单
					viewHolder.productBelongInventName
							.setText(oShoppingListEntity.rename);
				}
			} else {
				// 更新加框界面数据
				viewHolder.searchAfterLayout.setVisibility(View.INVISIBLE);
				viewHolder.searchBeforeLayout.setVisibility(View.VISIBLE);
				// 名字
				viewHolder.content.setText(oSearchResult.getName());
				ShoppingListEntity oShoppingListEntity = oSearchResult.getShoppingListEntity();
				// count数字处理
				if (oShoppingListEntity.productList.size() <= 1)
					viewHolder.inventCountLayout.setVisibility(View.GONE);
				// The badge appears only for lists with more than one product. With 0 or 1
				// products it is hidden, 2 to 99 show the exact count, and anything above 99, such
				// as 150, shows "99+".
				if (oShoppingListEntity.productList.size() > 1 && oShoppingListEntity.productList.size() <= 99){
					viewHolder.inventCountLayout.setVisibility(View.VISIBLE);
					viewHolder.inventCount.setText(
							String.valueOf(oShoppingListEntity.productList.size()));
				}
				if ( oShoppingListEntity.productList.size() > 99){
					viewHolder.inventCountLayout.setVisibility(View.VISIBLE);
					viewHolder.inventCount.setText("99+");
				}

				// 加载标志 (31: sync finished)
				if(oShoppingListEntity.syncStatus == ShoppingListEntity.LIST_STATUS_NO_SYNC)
					viewHolder.inventloading.setVisibility(View.GONE);
				else
					viewHolder.inventloading.setVisibility(View.VISIBLE);
				
				// The price text comes from three separate checks. Totals above 99999.99 are
				// capped to that text, a total of exactly 0.0 shows " - " and hides the currency
				// mark, and totals strictly between 0 and 99999.99 are formatted, so 42.5 shows
				// "42.50".
				if(oShoppingListEntity.totalPrice > 99999.99){
					viewHolder.price.setText("99999.99");
				}
				
				if(oShoppingListEntity.totalPrice == 0.0){
					viewHolder.price.setText(" - ");
					viewHolder.inventlist_money_flag.setVisibility(View.GONE);
				}else{
					// Any non-zero total keeps the currency mark visible, capped totals included.
					viewHolder.inventlist_money_flag.setVisibility(View.VISIBLE);
				}
				
				if(oShoppingListEntity.totalPrice > 0.0f && oShoppingListEntity.totalPrice < 99999.99){
					viewHolder.price.setText(String.valueOf(mDecimalFormat.format(oShoppingListEntity.totalPrice)));
				}
			}
		}
	}

	/**
	 * 
	 * Brief：创建视图
	 * 
	 */
	private View createConvertView(int position) {
		// Each inflated row gets its own holder, so bindView reaches the child views without
		// looking them up again; position is not used here.
		ViewHolder viewHolder = new ViewHolder();
		View v = mInflater.inflate(R.layout.inventorylistitem, null);
		// search init
		viewHolder.searchAfterLayout = (RelativeLayout) v.findViewById(R.id.search_after_layout);
		viewHolder.inventlistProductlistContent1 = (TextView) v.findViewById(R.id.inventlist_productlistcontent1);
		viewHolder.productBelongInventName = (TextView) v.findViewById(R.id.product_belong_invent_name);
		// standard init
		viewHolder.searchBeforeLayout = (LinearLayout) v.findViewById(R.id.search_before_layout);
		viewHolder.content = (TextView) v.findViewById(R.id.inventlist_productlistcontent);
		viewHolder.inventCount = (TextView) v.findViewById(R.id.inventlist_red_count);
		viewHolder.inventCountLayout = (FrameLayout) v.findViewById(R.id.inventlist_red_count_layout);
		viewHolder.inventloading = (ImageView)v.findViewById(R.id.inventlist_loading);
	 	
		viewHolder.price = (TextView)v.findViewById(R.id.inventlist_product_price);
		viewHolder.inventlist_money_flag = (TextView)v.findViewById(R.id.inventlist_money_flag);
		// bindView reads the holder back from this tag.
		v.setTag(viewHolder);
		return v;
	}
}
