/*
 * Adapter for a vertical list in a dialog. Each row shows the "name" value from a map and a check
 * icon on the chosen row. The caller sets the chosen position, the icon resource and one shared
 * click listener. The listener reads the tapped row's ViewHolder from the view tag to get its
 * position and data.
 */
package com.neusoft.carrefour.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.carrefour.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VerticalListDialogAdapter extends BaseAdapter
{
	public final static String TAG = "VerticalListDialogAdapter";
	private LayoutInflater mInflater;
	private List<Map<String, String>> mListData = new ArrayList<Map<String,String>>();
	/**
	 * Index of the row that shows the icon; it starts at the first row.
	 */
	private int mChoicePosition = 0;
	/**
	 * Icon resource for the chosen row; -1 means no icon is shown on any row.
	 */
	private int mChoiceIconId = -1;
	private View.OnClickListener mOnClickListener = null;
	
	public VerticalListDialogAdapter(Context context, ArrayList<Map<String, String>> data)
	{
		this.mListData = data;
		mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Redraws right away so the icon moves to the new row.
	 */
	public void setChoicePosition(int position) {
		mChoicePosition = position;
		notifyDataSetChanged();
	}
	/**
	 * Does not redraw; rows pick up the new icon on their next bind.
	 */
	public void setChoiceIconId(int id) {
		mChoiceIconId = id;
	}
	/**
	 * Must be called before rows are created, because the listener is attached only in createView
	 * and never to views that already exist.
	 */
	public void setOnItemClickListener(View.OnClickListener l)
	{
		mOnClickListener = l;
	}
	
	@Override
	public int getCount() {
		return this.mListData.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mListData.get(position);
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
	
	private View createView(int position) {
		
		View convertView = mInflater.inflate(R.layout.vertical_list_dialog_item_layout, null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.position = position;		
		viewHolder.icon = (ImageView)convertView.findViewById(R.id.icon);
		viewHolder.name = (TextView)convertView.findViewById(R.id.name);
		convertView.setTag(viewHolder);
		// One listener serves all rows; it finds out which row was tapped from the holder in the
		// view's tag.
		convertView.setOnClickListener(this.mOnClickListener);
		return convertView;
	}
	
	private void bindView(View view, int position) {
		
		ViewHolder holder = (ViewHolder) view.getTag();
		// Data and position are reset on each bind so a recycled view reports the row it now
		// shows, not the one it was built for.
		holder.data = mListData.get(position);
		holder.position = position;
		holder.name.setText(mListData.get(position).get("name"));
		holder.icon.setImageResource(mChoiceIconId);
		
		// Uses INVISIBLE rather than GONE so every row keeps room for the icon and the names stay
		// aligned.
		if (mChoicePosition == position && mChoiceIconId != -1) {
			holder.icon.setVisibility(View.VISIBLE);
		} else {
			holder.icon.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Public so click listeners outside this class can read the row's data and position from the
	 * view tag.
	 */
	public class ViewHolder {
		
		public Map<String, String> data;
		public int position;
		public ImageView icon;
		public TextView name;
	}
}
