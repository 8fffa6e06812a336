/*
 * Shows stores as rows of name, address and distance, and opens a detail screen when a row is
 * tapped. The caller supplies the list, and updateAdapter swaps it for a new one and redraws. Rows
 * are recycled through getView. Each bind reformats the distance, using metres below one kilometre
 * and kilometres with one decimal place above it. Each bind also replaces the click listener, so
 * the tap goes to the store now shown in the recycled row.
 */
package com.neusoft.carrefour.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.StoreEntity;
import com.neusoft.carrefour.ui.StoreActivity;

import java.util.ArrayList;
import java.util.List;

public class StoresAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private List<StoreEntity> mList = new ArrayList<StoreEntity>();
	/**
	 * Format strings are read from resources once in the constructor; each is expected to take one
	 * argument, an int for metres and a double for kilometres.
	 */
	private String m_sStoreDistanceFormatM = null;
	private String m_sStoreDistanceFormatKM = null;
	private Activity mActivity;
	private int mDistance = 9999;
	
	private class ViewHolder {
		private TextView name;
		private TextView place;
		private TextView distance;
		private View v;
	}
	
	public StoresAdapter(Activity parent, List<StoreEntity> list) {
		mInflater = LayoutInflater.from(parent);
		mActivity = parent;
		// The caller's list is kept by reference, not copied, so later changes to it show up here.
		mList = list;		
		m_sStoreDistanceFormatM = parent.getResources().getString(R.string.store_distance_m);
		m_sStoreDistanceFormatKM = parent.getResources().getString(R.string.store_distance_km);
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = createView(position);
		} 
		bindView(convertView, position);
		return convertView;
	}	
	
	private View createView(int positon) {
		ViewHolder viewHolder = new ViewHolder();
		View convertView = mInflater.inflate(R.layout.stores_item_layout, null);
		viewHolder.name = (TextView)convertView.findViewById(R.id.store_name);
		viewHolder.place = (TextView)convertView.findViewById(R.id.store_address);
		viewHolder.distance = (TextView)convertView.findViewById(R.id.distance);
		// Keeps the row root in the holder so bindView can attach the click listener to the whole
		// row.
		viewHolder.v = convertView;
		convertView.setTag(viewHolder);
		return convertView;
	}
	
	private void bindView(View v, int position) {
		ViewHolder viewHolder = (ViewHolder)v.getTag();			
		final StoreEntity mStoreEntity = mList.get(position);
		viewHolder.name.setText(mStoreEntity.getName());
		Log.d("test", " "+mStoreEntity.getName()+"店内是否有地图"+mStoreEntity.isHaveShopMap());
		viewHolder.place.setText(mStoreEntity.getPlace());
		int m_oDistance = mStoreEntity.getDistance(); // 获取距离,单位M
		// A distance of zero or below matches neither distance branch, so the text is cleared
		// and a recycled row does not keep the previous store's distance.
		if (m_oDistance < 1000 && m_oDistance > 0) {
			viewHolder.distance.setText(String.format(m_sStoreDistanceFormatM,
					m_oDistance));
		} else if (m_oDistance >= 1000) {
			// Integer division drops the metres below 100 before dividing by 10, so the value is
			// truncated and not rounded, e.g. 1299 m gives 12 and then 1.2 km.
			int o_iAdjustDistance = m_oDistance / 100;
			double o_dAdjustDistance = (double) o_iAdjustDistance / 10.0;
			viewHolder.distance.setText(String.format(m_sStoreDistanceFormatKM,
					o_dAdjustDistance));
		} else {
			viewHolder.distance.setText("");
		}
	
		// A new listener is attached on every bind, and it captures this position's entity, so a
		// recycled row never opens the store it showed before.
		viewHolder.v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();
				mIntent.setClass(mActivity, StoreActivity.class);
				Bundle mBundle = new Bundle();
				// The entity goes to StoreActivity as a Parcelable under the key "StoreEntity";
				// the receiving screen must read that same key.
				mBundle.putParcelable("StoreEntity", mStoreEntity);
				Log.d("test", "页面跳转前，是否有店内地图"+mStoreEntity.isHaveShopMap());
				mIntent.putExtras(mBundle);
				mActivity.startActivity(mIntent);
			}
		});
	}
	
	/**
	 * Replaces the list reference and redraws; a list passed in here is also kept without copying.
	 */
	public void updateAdapter(List<StoreEntity> list) {
		mList = list;
		notifyDataSetChanged();
	}
}
