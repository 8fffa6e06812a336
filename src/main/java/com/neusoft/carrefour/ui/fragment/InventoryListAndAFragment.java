/*
 * Serves the pages of the shopping-list pager: position 0 is the overview of all lists, with
 * search and a create button, and position N shows the items of list N-1. Each page registers its
 * adapter in a static map keyed by list index, with -1 for the overview, so other code can reach
 * the adapter of any live page. A search hit on the overview marks the product, sets a static flag
 * and moves InventoryListActivity's pager to that list's page.
 */
package com.neusoft.carrefour.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.entity.SearchResult;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.ui.InventoryListActivity;
import com.neusoft.carrefour.ui.adapter.InventoryAdapter;
import com.neusoft.carrefour.ui.adapter.InventoryListAdapter;
import com.neusoft.carrefour.util.SearchUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 购物清单页：第0页为全部清单一览（可搜索、新建清单），第N页为第N-1个清单的商品。
 */
public class InventoryListAndAFragment extends Fragment {
	private static final boolean LOG = false;
	private static final String TAG = "InventoryListAndAFragment";
	private static final String KEY_POSITION = "position";

	/** 各页的Adapter：key为清单下标，-1为一览页 */
	public static Map<Integer, BaseAdapter> mInventoryAdapters = new HashMap<Integer, BaseAdapter>();
	/** 一览页搜索选中了商品（跳转后保留该商品的高亮） */
	public static boolean mIsSearchProduct = false;

	private int mPosition = 0;
	private ArrayList<ShoppingListEntity> mShoppingLists = null;
	private ArrayList<SearchResult> mSearchResults = null;
	private BaseAdapter mAdapter = null;
	private EditText mSearchText = null;
	private ListView mListView = null;

	public static Fragment newInstance(int position, ArrayList<ShoppingListEntity> lists) {
		InventoryListAndAFragment oFragment = new InventoryListAndAFragment();
		Bundle oArgs = new Bundle();
		oArgs.putInt(KEY_POSITION, position);
		oFragment.setArguments(oArgs);
		// The lists are held in a field, not in the arguments, so a fragment recreated from its
		// arguments finds the field null and reloads the lists in onCreate.
		oFragment.mShoppingLists = lists;
		return oFragment;
	}

	/**
	 * 取得指定下标清单的ID
	 */
	public static String getCurrentInventID(int listIndex) {
		// Indexes the local lists that leave out deleted ones; an index outside the list logs an
		// error and returns null instead of throwing.
		ArrayList<ShoppingListEntity> oLists = ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete();
		if (listIndex < 0 || listIndex >= oLists.size()) {
			Log.e(TAG, "getCurrentInventID Error|listIndex=" + listIndex + ",size=" + oLists.size());
			return null;
		}
		return oLists.get(listIndex).id;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mPosition = getArguments().getInt(KEY_POSITION);
		}
		// 重建时清单从本地数据重新取得
		if (mShoppingLists == null) {
			mShoppingLists = ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View oRoot;
		// Position 0 is the overview; any other position is a list page, and its list index is the
		// position minus 1.
		if (mPosition == 0) {
			oRoot = inflater.inflate(R.layout.inventorylist, container, false);
			initListPage(oRoot);
		} else {
			oRoot = inflater.inflate(R.layout.inventoryfragment, container, false);
			initDetailPage(oRoot);
		}
		if (LOG) Log.d(TAG, "onCreateView|position=" + mPosition);
		return oRoot;
	}

	/**
	 * 一览页：全部清单，搜索清单和商品，新建清单
	 */
	private void initListPage(View root) {
		mListView = (ListView) root.findViewById(R.id.product_list_view);
		// Searching with an empty string fills the overview with its initial results.
		mSearchResults = SearchUtils.searchDataFromLocal(mShoppingLists, "");
		InventoryListAdapter oAdapter = new InventoryListAdapter(this, mSearchResults, false);
		mAdapter = oAdapter;
		mListView.setAdapter(oAdapter);
		mInventoryAdapters.put(-1, oAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions outside the current results are ignored.
				if (mSearchResults == null || position < 0 || position >= mSearchResults.size()) {
					return;
				}
				SearchResult oSearchResult = mSearchResults.get(position);
				// 搜索到的商品在其清单页中高亮显示
				if (oSearchResult.isShoppingListProduct()) {
					oSearchResult.getShoppingListProductEntity().isChangeColor = 1;
					mIsSearchProduct = true;
				}
				hideSoftKeyboard();
				if (InventoryListActivity.mPager != null) {
					// Adds 1 because page 0 is the overview, so a hit in list index 2 opens page
					// 3.
					InventoryListActivity.mPager.setCurrentItem(oSearchResult.getShoppingListIndex() + 1);
				}
			}
		});

		mSearchText = (EditText) root.findViewById(R.id.inventlist_search_text);
		mSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String sText = s.toString().trim();
				// The second argument tells the adapter whether a search is active, which is true
				// for any non-blank text.
				InventoryListAdapter oListAdapter = (InventoryListAdapter) mAdapter;
				if (oListAdapter == null) {
					return;
				}
				oListAdapter.setProductListData(SearchUtils.searchDataFromLocal(mShoppingLists, sText),
						sText.length() > 0);
			}
		});

		root.findViewById(R.id.create_shop_invent).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createShoppingList();
			}
		});
	}

	/**
	 * 新建清单（默认名称，重名时加序号），放在最前并上传
	 */
	private void createShoppingList() {
		Context oContext = getActivity();
		if (oContext == null) {
			return;
		}
		String sName = oContext.getString(R.string.inventlist_default_invent);
		ShoppingListEntity oEntity = ShoppingData.Instance().createShoppingData(sName);
		// The entity takes the name returned by renameToShoppingListEntity for the default name
		// and its id, and rename is kept equal to it.
		oEntity.name = ShoppingData.Instance().renameToShoppingListEntity(sName, oEntity.id);
		oEntity.rename = oEntity.name;
		// Inserting at index 0 of the local lists puts the new list first; the change flag, the
		// upload and the broadcast follow, so listeners reload only after the data is in place.
		ShoppingData.Instance().getShoppingListsDataFromLocal().add(0, oEntity);
		ShoppingData.Instance().setDataChanged();
		ShoppingData.Instance().startUploadTask(oEntity, null);
		oContext.sendBroadcast(new Intent("ShoppingListChanged"));
	}

	/**
	 * 清单页：标题（名称、总价、同步、分享）和商品列表
	 */
	private void initDetailPage(View root) {
		int iIndex = mPosition - 1;
		// An index past the end logs an error and leaves the page without an adapter.
		if (iIndex >= mShoppingLists.size()) {
			Log.e(TAG, "initDetailPage Error|position=" + mPosition + ",size=" + mShoppingLists.size());
			return;
		}
		mListView = (ListView) root.findViewById(R.id.product_list_view);
		InventoryAdapter oAdapter = new InventoryAdapter(this, mShoppingLists.get(iIndex), root);
		mAdapter = oAdapter;
		mListView.setAdapter(oAdapter);
		mInventoryAdapters.put(iIndex, oAdapter);
	}

	/**
	 * 一览页数据更新（与Adapter共用同一列表）
	 */
	public void updateData(ArrayList<SearchResult> oSearchResults) {
		// Only replaces the reference used by the click handler; the adapter's own data is changed
		// through setProductListData.
		mSearchResults = oSearchResults;
	}

	/**
	 * 清空一览页的搜索栏
	 */
	public void updateSearchView() {
		if (mSearchText != null && mSearchText.getText().length() > 0) {
			mSearchText.setText("");
		}
		hideSoftKeyboard();
	}

	private void hideSoftKeyboard() {
		if (mSearchText != null && getActivity() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
		}
	}

	@Override
	public void onDestroyView() {
		// For the overview the key is -1, the same key initListPage registers. The identity check
		// below keeps an entry that a newer page with the same index has already replaced.
		int iKey = mPosition - 1;
		// 只移除本页登记的Adapter
		if (mAdapter != null && mInventoryAdapters.get(iKey) == mAdapter) {
			mInventoryAdapters.remove(iKey);
		}
		if (mAdapter instanceof InventoryAdapter) {
			((InventoryAdapter) mAdapter).destoryAdapter();
		}
		if (mListView != null) {
			// Clearing the list's adapter and the fields lets the released adapter be collected
			// along with the view.
			mListView.setAdapter(null);
		}
		mAdapter = null;
		mListView = null;
		mSearchText = null;
		super.onDestroyView();
	}
}
