/*
 * Lets the user pick an existing shopping list or name a new one. The chosen list's id and rename
 * go back to the caller with RESULT_OK, and cancel returns RESULT_CANCELED. A typed name takes
 * priority over a list selection; tapping a row clears the name field so the selection applies.
 */
package com.neusoft.carrefour.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.ui.adapter.AddShoppingPopListAdapter;

import java.util.ArrayList;

/**
 * 加入购物清单弹出画面：选择一个已有清单或输入新清单名称，
 * 以RESULT_OK返回清单的"id"和"name"，商品由调用画面加入清单并上传。
 */
public class AddShoppingPopActivity extends Activity {
	private static final String TAG = "AddShoppingPopActivity";
	private static final boolean LOG = false;

	private ListView mListView = null;
	private EditText mNameEdit = null;
	private Button mSureBtn = null;
	private Button mCancelBtn = null;

	private ArrayList<ShoppingListEntity> mShoppingLists = null;
	private String mProductId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_shoppong_popup);

		// May be null when the caller sends no "productId"; it is only handed to the adapter.
		mProductId = getIntent().getStringExtra("productId");
		// 清单为共用列表，复制一份以免被其他调用改变
		mShoppingLists = new ArrayList<ShoppingListEntity>(ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete());

		mNameEdit = (EditText) findViewById(R.id.add_edt_shopping_name);
		mListView = (ListView) findViewById(R.id.add_shopping_pop_list);
		// Single-choice mode keeps the checked row, so onSure can read it with
		// getCheckedItemPosition.
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setAdapter(new AddShoppingPopListAdapter(this, mShoppingLists, mProductId));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 选择已有清单时清空新清单名称
				mNameEdit.setText("");
			}
		});

		mSureBtn = (Button) findViewById(R.id.add_shopping_sure);
		mSureBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSure();
			}
		});
		mCancelBtn = (Button) findViewById(R.id.add_shopping_cancel);
		mCancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * 输入了名称时新建清单，否则使用选中的清单。
	 */
	private void onSure() {
		String sName = mNameEdit.getText().toString();
		ShoppingListEntity oEntity = null;
		// Length is tested before trimming, so input of only spaces enters this branch and is
		// rejected below with the blank-name toast.
		if (sName.length() > 0) {
			sName = sName.trim();
			if ("".equals(sName)) {
				Toast.makeText(this, R.string.add_shopping_blank_tips, Toast.LENGTH_SHORT).show();
				return;
			}
			// A name that checkToNameDuplicate reports as taken stops here with a toast.
			if (ShoppingData.Instance().checkToNameDuplicate(sName, "")) {
				Toast.makeText(this, R.string.add_shopping_rename_toast, Toast.LENGTH_SHORT).show();
				return;
			}
			oEntity = ShoppingData.Instance().createShoppingData(sName);
			// The new list is inserted at index 0 of the list returned by
			// getShoppingListsDataFromLocal, not into the copy this screen shows.
			ShoppingData.Instance().getShoppingListsDataFromLocal().add(0, oEntity);
		} else {
			int iPosition = mListView.getCheckedItemPosition();
			if (iPosition == ListView.INVALID_POSITION) {
				Toast.makeText(this, R.string.add_shopping_no_choice_toast, Toast.LENGTH_SHORT).show();
				return;
			}
			// The index fits mShoppingLists because the adapter was built from this same copy.
			oEntity = mShoppingLists.get(iPosition);
		}

		Intent oData = new Intent();
		oData.putExtra("id", oEntity.id);
		// The result's "name" extra carries the entity's rename field.
		oData.putExtra("name", oEntity.rename);
		setResult(RESULT_OK, oData);
		finish();
	}
}
