/*
 * Builds a list of products grouped by category under sticky headers, and fills in a price note
 * above it. addProductList flattens an ordered category-to-products map into one-entry maps, in
 * key order, and passes them to the adapter. A tap on a row maps the list position back to that
 * entry and opens the product detail screen with the product's name and id. The price note names
 * the current shop when the user is logged in and in a shop, otherwise the saved shop name,
 * otherwise a generic text.
 */
package com.neusoft.carrefour.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.DMProductEntity;
import com.neusoft.carrefour.ui.ProductDetailActivity;
import com.neusoft.carrefour.ui.adapter.ClassViewAdapter;
import com.neusoft.carrefour.ui.view.addressbook.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 类别列表（记录）
 * 
 */
public class ClassListView extends LinearLayout implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener {

	private Context mContext = null;
	private LayoutInflater mInflater = null;

	private StickyListHeadersListView stickyList = null;

	// 类别建议视图适配器
	private ClassViewAdapter mClassAdapter = null;

	// 类别商品列表信息
	private ArrayList<HashMap<String, DMProductEntity>> mClassContents = null;

	// 当前浏览项目
	private int firstVisible = -1;

	public ClassListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		mClassContents = null;
		initView();
	}

	private void initView() {
		// Inflating with this as root attaches the layout directly to this LinearLayout, so the
		// lookups below find views inside it.
		LinearLayout layout = (LinearLayout) mInflater.inflate(
				R.layout.dm_class_view, this);

		stickyList = (StickyListHeadersListView) layout
				.findViewById(R.id.dm_product_class_list_view);
		stickyList.setOnScrollListener(stickyList);
		stickyList.setOnItemClickListener(this);
		stickyList.setOnHeaderClickListener(this);
		stickyList.setEmptyView(layout.findViewById(R.id.empty));
		// The header view is added before setAdapter; older Android versions reject addHeaderView
		// once an adapter is set. This header shifts every adapter row down by one list position.
		stickyList.addHeaderView(LayoutInflater.from(mContext).inflate(
				R.layout.product_list_head, null));

		mClassAdapter = new ClassViewAdapter(mContext, stickyList,
				new ArrayList<HashMap<String, DMProductEntity>>());
		stickyList.setAdapter(mClassAdapter);
		stickyList.setSelection(firstVisible);
		stickyList.setDrawingListUnderStickyHeader(true);

		TextView priceDescriptionText = (TextView) findViewById(R.id.dm_product_list_price_description);
		// A shop name from the logged-in, in-shop user wins. Otherwise the saved shop name is used
		// when it is not the empty string. Otherwise the generic description is shown.
		if (UserData.isLogin() && DeviceInfo.isInShop(mContext)) {
			String priceDescription = String
					.format(mContext
							.getString(R.string.dm_class_list_price_description_dm),
							UserData.getUserInfo().shop_name);
			priceDescriptionText.setText(priceDescription);
		}else if(!"".equals(UserData.getUserInfo().my_shop_name)){
			String priceDescription = String
					.format(mContext
							.getString(R.string.dm_class_list_price_description_dm),
							UserData.getUserInfo().my_shop_name);
			priceDescriptionText.setText(priceDescription);
		}else{
			priceDescriptionText
					.setText(R.string.dm_class_list_price_description);
		}
	}

	
	public void addProductList(LinkedHashMap<String, ArrayList<DMProductEntity>> map) {
		LinkedHashMap<String, ArrayList<DMProductEntity>> hashmap = map;
		// Each call builds a fresh list from the given map instead of extending the previous one.
		mClassContents = new ArrayList<HashMap<String, DMProductEntity>>();
		ArrayList<String> keyList = new ArrayList<String>();
		for (Iterator<String> iterator = hashmap.keySet().iterator(); iterator
				.hasNext();) {
			String key = iterator.next();
			keyList.add(key);
		}
		ArrayList<ArrayList<DMProductEntity>> valuesList = new ArrayList<ArrayList<DMProductEntity>>();
		for (int i = 0; i < keyList.size(); i++) {
			valuesList.add(hashmap.get(keyList.get(i)));
		}

		// Example: {"Fruit":[a,b], "Milk":[c]} becomes [{Fruit:a}, {Fruit:b}, {Milk:c}], so each
		// row carries its category key for the header. A key with an empty list adds no rows, and
		// a null list would throw NullPointerException at list.size().
		for (int i = 0; i < keyList.size(); i++) {
			ArrayList<DMProductEntity> list = valuesList.get(i);
			for (int j = 0; j < list.size(); j++) {
				DMProductEntity dmProductEntity = list.get(j);
				HashMap<String, DMProductEntity> map1 = new HashMap<String, DMProductEntity>();
				map1.put(keyList.get(i), dmProductEntity);
				mClassContents.add(map1);
			}
		}
		mClassAdapter.addProductList(mClassContents);
	}

	public StickyListHeadersListView getMyClassView() {
		return stickyList;
	}

	public void clearData() {
		mClassAdapter.clearData();
	}

	@Override
	public void onScroll(AbsListView view, int first, int visibleItemCount,int totalCount) {
		// Records the first visible position reported by the list.
		this.firstVisible = first;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// List positions include header views, so they are converted to adapter positions. With
		// one header, a tap at position 3 reads adapter item 2, and a tap on the header (position
		// 0) gives -1 and is ignored.
		int offset = stickyList.getHeaderViewsCount();
		position = position - offset;
		if (position < 0) {
			return;
		}
		@SuppressWarnings("unchecked")
		HashMap<String, DMProductEntity> lastMap = (HashMap<String, DMProductEntity>) mClassAdapter.getItem(position);
		// Each map built by addProductList holds one entry, so the loop leaves productEntity as
		// that entry's product.
		Iterator<String> it = lastMap.keySet().iterator();
		DMProductEntity productEntity = null;
		while (it.hasNext()) {
			String key = it.next();
			productEntity = lastMap.get(key);
		}
		if (productEntity == null) {
			return;
		}
		// The detail screen receives a start type code together with the product's name and id.
		Intent intent = new Intent(mContext, ProductDetailActivity.class);
		intent.putExtra("StartActivityType", 22);
		intent.putExtra("name", productEntity.productName);
		intent.putExtra("productId", productEntity.productId);
		mContext.startActivity(intent);
	}

	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header,int itemPosition, long headerId, boolean currentlySticky) {
	}
}
