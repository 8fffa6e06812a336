/*
 * Lists DM categories, each row showing the category name and a product-count badge. Tapping a row
 * opens DMProductListActivity with the DM id, the category id, and the category name as title.
 * getView ignores convertView and inflates a fresh row on every call, so createView always fills
 * the holder before bindView reads it.
 */
package com.neusoft.carrefour.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.DMCategoryEntity;
import com.neusoft.carrefour.ui.DMProductListActivity;

import java.util.ArrayList;

/**
 * 逻辑分组列表adapter
 */
public class ProductListViewAdapter extends BaseAdapter{
	
	private boolean LOG = true;
	private String TAG = "ProductListViewAdapter";
	private Context mContext;
	ArrayList<DMCategoryEntity> mDMCategoryList;
	private LayoutInflater mInflater;
	private String mCurrentDmId;
	
	
	public ProductListViewAdapter(Context context, ArrayList<DMCategoryEntity> DMCategoryList,String currentDmId) {
		mContext = context;
		mDMCategoryList = DMCategoryList;
		mCurrentDmId = currentDmId;
		mInflater = LayoutInflater.from(context);
	}
	
	private class ViewHolder {
		private LinearLayout mlayout;
		private TextView text; // group name
		private TextView num;
		private int mPosition;
	}
	
	@Override
	public int getCount() {
		return mDMCategoryList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so callers must read mDMCategoryList directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}	

	public View getView(int position, View convertView, ViewGroup parent){
		// A new holder and view are made on every call; rows are not recycled.
		ViewHolder viewHolder = new ViewHolder();
		View view = createView( viewHolder, position );

		bindView(viewHolder,position);
		return view;
	}	
	
	private View createView(ViewHolder viewHolder,final int position){
		
		// The listener captures this position's entity, which stays correct because each inflated
		// view serves only this one position.
		final DMCategoryEntity entity = mDMCategoryList.get(position);
		View v = mInflater.inflate(R.layout.category_group_item_layout, null);
		viewHolder.mPosition = position;
		viewHolder.mlayout = (LinearLayout) v.findViewById(R.id.category_linearlayout);
		viewHolder.mlayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,DMProductListActivity.class);
				intent.putExtra("dmId", mCurrentDmId);
				intent.putExtra("dmCategoryId", entity.dmCategoryId);
				intent.putExtra("StartActivityTitle", entity.dmCategoryName);
				mContext.startActivity(intent);				
			}
		});
		
		viewHolder.text = (TextView) v.findViewById(R.id.groupName);
		viewHolder.num = (TextView) v.findViewById(R.id.productNum);
		
		return v;
	}
	
	private void bindView(ViewHolder viewHolder, int position){
		
		String text = mDMCategoryList.get(position).dmCategoryName;
		String num = Integer.toString(mDMCategoryList.get(position).productNum);
		
		if (viewHolder == null) {
			if(LOG){
				Log.i(TAG, "viewHolder == null");
			}
			return;
		}
		
		viewHolder.mPosition = position;
		viewHolder.text.setText(text);
		// Counts above 99 become "99+". Any text longer than one character gets the large badge: 7
		// uses the small one, while 12 and "99+" use the large one.
		if (mDMCategoryList.get(position).productNum > 99) {
			num = "99+";
		}
		if (num.length() > 1) {
			viewHolder.num.setBackgroundResource(R.drawable.slidemenu_number_bg_large);
		} else {
			viewHolder.num.setBackgroundResource(R.drawable.slidemenu_number_bg_small);
		}
		viewHolder.num.setText(num);
	}
}
