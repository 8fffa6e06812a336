/*
 * Supplies the rows of a share menu, each showing an icon, set as the image view's background, and
 * a name taken from the caller's list of ShareIconEntity. Views are inflated only when nothing is
 * recycled, and they are looked up again on every getView call, with no holder.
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
import com.neusoft.carrefour.entity.ShareIconEntity;

import java.util.List;

public class ShareAdapter extends BaseAdapter{

	private List<ShareIconEntity> mIconList;
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * These fields hold only the views of the row currently being bound; each getView call
	 * reassigns them.
	 */
	private ImageView share_icon;
	private TextView share_name;
	
	public ShareAdapter(final Context context,final  List<ShareIconEntity> iconList) {
		this.mContext = context;
		this.mIconList = iconList;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View layout = convertView;
		
		if(convertView == null) {
			layout = inflater.inflate(R.layout.share_items, null);
		}
		// For an empty list nothing is bound and the plain inflated or recycled row is returned.
		if(mIconList != null && mIconList.size() > 0) {
			share_icon = (ImageView) layout.findViewById(R.id.share_icon);
			share_icon.setBackgroundResource(mIconList.get(position).getImage());
			
			share_name = (TextView) layout.findViewById(R.id.share_name);
			share_name.setText(mIconList.get(position).getName());
		}
		return layout;
	}

	
	@Override
	public final int getCount() {
		return mIconList.size();
	}
	
	@Override
	public final Object getItem(int position) {
		return mIconList.get(position);
	}
	
	@Override
	public final long getItemId(int position) {
		// Unlike the other list adapters here, the id is the row position.
		return position;
	}
}
