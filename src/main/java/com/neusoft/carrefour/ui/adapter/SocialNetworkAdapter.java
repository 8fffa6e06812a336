/*
 * Lists the social networks that can be bound to the app and shows one bind or unbind button per
 * row. Only one row is built, for Sina Weibo. The button label depends on whether an access token
 * is stored in the default shared preferences. A click hands the work to SinaWeiboUtil, which is
 * given a callback. That callback calls notifyDataSetChanged, so every row re-reads the token and
 * relabels its button. The same preference key is written here when the user unbinds.
 */
package com.neusoft.carrefour.ui.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.util.SinaWeiboUtil;

import java.util.ArrayList;

public class SocialNetworkAdapter extends BaseAdapter{
	/**
	 * Preference key for the stored token; a null or empty value means no account is bound.
	 */
	private static final String TOKEN = "ACCESS_TOKEN";

	private ArrayList<MainCategoryEntity> mData = new ArrayList<MainCategoryEntity>();
	private LayoutInflater mInflater = null;
	private Activity mParent;
	private SharedPreferences mPreference;
	
	/**
	 * Row model; only id, title and icon are set and read by this adapter.
	 */
	public class MainCategoryEntity
	{
		public int id;				// Id
		public String title;		// 名称
		public String content;
		public int icon = R.drawable.default_icon;
		public String date;		// 更新日期
		public String imageUrl = "";
		public String image = "";
		public String dmId;
	}
	
	/**
	 * Callback that lets the binding utility ask the adapter to redraw after the binding state
	 * changes.
	 */
	public interface BindingStatusUpdate {
		public void refreshbindingState();
	}
	private class ViewHolder 
	{
		private ImageView icon;
		private TextView title;	
		private Button bundling;
	}
	
	public SocialNetworkAdapter(Activity parent) {
		mInflater = LayoutInflater.from(parent);
		mParent = parent;
		mPreference = PreferenceManager.getDefaultSharedPreferences(parent);
		initData();
	}
	
	/**
	 * Fills the list with a single entry, so getCount is always 1.
	 */
	private void initData() {
		MainCategoryEntity oMainCategory = new MainCategoryEntity();
		oMainCategory.id = 1;
		oMainCategory.title = mParent.getString(R.string.share_sina_weibo);
		oMainCategory.icon = R.drawable.sina_weibo_icon;
		mData.add(oMainCategory);
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	/**
	 * Every row reports id 0, so callers cannot tell rows apart by id.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Recycles convertView when the list offers one; the holder set in createView is then reused
	 * and rebound.
	 */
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
		View convertView = mInflater.inflate(R.layout.social_network_item_layout, null);
		viewHolder.icon = (ImageView)convertView.findViewById(R.id.social_network_icon);
		viewHolder.title = (TextView)convertView.findViewById(R.id.social_network_title);
		viewHolder.bundling = (Button) convertView.findViewById(R.id.social_network_btn);
		
		convertView.setTag(viewHolder);
		return convertView;
	}
	
	/**
	 * Sets the icon and title, and chooses the button label from the current token, so the label
	 * is fresh each time the row is rebound.
	 */
	private void bindView(View v, int position) {
		ViewHolder viewHolder = (ViewHolder)v.getTag();
		MainCategoryEntity item = mData.get(position);
		
		viewHolder.icon.setImageResource(item.icon);
		viewHolder.title.setText(item.title);
		
		
		String token = mPreference.getString(TOKEN, null);
		if (token == null || "".equals(token)) {
			viewHolder.bundling.setText(R.string.bundling);
		} else {
			viewHolder.bundling.setText(R.string.unbundling);
		}
		
		// The token is read again at click time rather than captured at bind time, so a bind or
		// unbind done since the last redraw still picks the right action.
		viewHolder.bundling.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SinaWeiboUtil sinaBind = new SinaWeiboUtil(mParent, new BindingStatusUpdate() {
					
					@Override
					public void refreshbindingState() {
						notifyDataSetChanged();
					}
				});
				//进行绑定操作
				ViewHolder viewHolder = (ViewHolder) v.getTag();
				String token = mPreference.getString(TOKEN, null);
				if (token == null || "".equals(token)) {
					// Binding finishes asynchronously in the utility; the label changes only when
					// its callback triggers notifyDataSetChanged.
					sinaBind.bindSinaWeibo();
				} else {
					sinaBind.unbindSinaWeibo();
					SharedPreferences.Editor editor = mPreference.edit();
					// Unbinding stores an empty string rather than removing the key; the empty
					// check above treats this the same as no token.
					editor.putString(TOKEN, "");
					editor.commit();
					viewHolder.bundling.setText(R.string.bundling);
				}
			}
		});
		// Stores the holder on the button itself so the click handler can reach its own row's
		// views through getTag.
		viewHolder.bundling.setTag(viewHolder);
	}

}
