/*
 * Shows server-side search results that can be added to the shopping list currently open in the
 * detail screen. The adapter keeps its own copy of the results, refilled by setProductListData and
 * emptied by release. getView inflates a plain row when none is recycled. bindView then looks up
 * the child views, fills in name and price, and greys out entries that checkProductIsExist finds
 * already in the current list.
 */
package com.neusoft.carrefour.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.entity.SearchResult;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.ui.InventoryListActivity;
import com.neusoft.carrefour.ui.fragment.InventoryListAndAFragment;

import java.util.ArrayList;

public class InventorySearchResultAdapter extends BaseAdapter {

	/** Member Variable */
	private static final boolean LOG = false;
	private static final String TAG = "InventorySearchResultAdapter";
	private Activity mContext;
	private LayoutInflater mInflater = null;
	/**
	 * A private copy of the results, so later changes to the caller's list do not alter the rows
	 * until setProductListData is called again.
	 */
	private ArrayList<SearchResult> m_oSearchResults = new ArrayList<SearchResult>();
	private String mMoneyIcon;

	public InventorySearchResultAdapter(Activity parent, ArrayList<SearchResult> oSearchResults) {
		Log.e(TAG, "create|this=" + this);
		m_oSearchResults.clear();
		if (null != oSearchResults) {
			m_oSearchResults.addAll(oSearchResults);
		}
		mContext = parent;
		mInflater = LayoutInflater.from(parent);
		mMoneyIcon = parent.getString(R.string.inventlist_price_icon);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		Log.e(TAG, "finalize|this=" + this);
	}

	public void release() {
		m_oSearchResults.clear();
	}

	public void setProductListData(ArrayList<SearchResult> oSearchResults) {
		m_oSearchResults.clear();
		if (null != oSearchResults) {
			m_oSearchResults.addAll(oSearchResults);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return m_oSearchResults.size();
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
		View v = convertView;
		if (null == v) {
			v = createConvertView(position);
		}

		bindView(v, position);

		return v;
	}

	private void bindView(View v, int position) {
		SearchResult oSearchResult = null;
		// An index outside the copied list is logged and leaves the row unbound instead of
		// throwing.
		if (-1 < position && position < m_oSearchResults.size()) {
			oSearchResult = m_oSearchResults.get(position);
		} else {
			Log.e(TAG, "bindView Error|position=" + position + ",m_oSearchResults.size=" + m_oSearchResults.size());
		}

		// Only results that report isServerData are drawn; other entries leave the row as it was.
		if (null != oSearchResult && oSearchResult.isServerData()) {

			TextView oSearchResultName = (TextView) v.findViewById(R.id.search_result_name);
			ImageView oSearchResultImg = (ImageView) v.findViewById(R.id.search_result_product_hui);
			TextView oSearchResultPrice = (TextView) v.findViewById(R.id.search_result_price);

			oSearchResultName.setText(oSearchResult.getName());
			// Keyword suggestions have no price, so the price text is cleared; products show the
			// currency text from resources followed by their price.
			if (oSearchResult.isKeyword()) {
				oSearchResultPrice.setText("");
			} else {
				oSearchResultPrice.setText(mMoneyIcon + oSearchResult.getPrice());
			}

			// 搜索结果中商品在当前集单中已经存在
			if (checkProductIsExist(oSearchResult)) {
				oSearchResultName.setTextColor(mContext.getResources().getColor(R.color.all_desabled_text_color));
				oSearchResultPrice.setTextColor(Color.RED);
				// A clickable row consumes the tap itself, so the list's item-click handling does
				// not fire for products already in the list; other rows leave clicks to the list.
				v.setClickable(true);
			} else {
				oSearchResultName.setTextColor(Color.BLACK);
				oSearchResultPrice.setTextColor(Color.RED);
				v.setClickable(false);
			}

			// The marker image is shown only for DM products whose proResource is the string "1";
			// putting the constant first also copes with a null proResource.
			if (oSearchResult.isDmProduct() && "1".equals(oSearchResult.getDmProductEntity().proResource)) {
				oSearchResultImg.setVisibility(View.VISIBLE);
			} else {
				oSearchResultImg.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 检查搜索结果中指定的商品是否在当前集单中已经存在
	 * 
	 * @param oSearchResult
	 * @return
	 */
	private boolean checkProductIsExist(SearchResult oSearchResult) {

		boolean isExist = false;
		// The current list is found from the detail position held statically by
		// InventoryListActivity and is then loaded from local shopping data.
		String listId = InventoryListAndAFragment.getCurrentInventID(InventoryListActivity.mDetailPosition);
		ShoppingListEntity entity = ShoppingData.Instance().getShoppingListDataFromLocalById(listId);
		if (entity.productList != null) {
			for (int i = 0; i < entity.productList.size(); i++) {

				// A keyword counts as present when a product has the same name and its category id
				// equals the keyword's first category; a product matches on productId. The first
				// match returns true, and an empty or null product list gives false.
				if (oSearchResult.isKeyword()) {
					// 判断是否相同分类
					if (entity.productList.get(i).productName.equals(oSearchResult.getKeywordEntity().name)&& entity.productList.get(i).category_id.equals(oSearchResult.getKeywordEntity().categorys.get(0).id)) {
						return true;
					}
				} else {
					// 判断是否相同商品
					if (entity.productList.get(i).productId.equals(oSearchResult.getDmProductEntity().productId)) {
						return true;
					}
				}
			}
		}
		return isExist;
	}

	/**
	 * 
	 * Brief：创建视图
	 * 
	 */
	private View createConvertView(int position) {

		// Rows carry no holder, so bindView finds the child views on each bind.
		View convertView = mInflater.inflate(R.layout.inventory_search_result_listitem, null);

		return convertView;
	}

}
