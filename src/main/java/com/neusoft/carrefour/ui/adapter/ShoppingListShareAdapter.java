/*
 * Binds each ShareIconEntity to a share-dialog row that shows the entity's image resource as
 * background and its name, reusing recycled rows.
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

public class ShoppingListShareAdapter extends BaseAdapter {
	private static final String TAG = ShoppingListShareAdapter.class
			.getSimpleName();
	private static final boolean LOG = false;

	private Context mContext = null;

	private LayoutInflater mInflater = null;

	private ImageView mShareIcon = null;
	private TextView mShareName = null;

	private List<ShareIconEntity> mIconList = null;


	public ShoppingListShareAdapter(Context context, List<ShareIconEntity> iconList) {
		mContext = context;
		mIconList = iconList;

		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public View getView(final int position, View convertview, ViewGroup parent) {
		View v;
		if (convertview == null) {
			v = mInflater.inflate(R.layout.share_dialog_items, null);
		} else {
			v = convertview;
		}

		// Views are looked up on every bind rather than kept per row. The two fields hold only the
		// row bound last, and nothing is filled when the list is empty.
		if (mIconList != null && mIconList.size() > 0) {
			mShareIcon = (ImageView) v.findViewById(R.id.share_dialog_items_icon);
			mShareIcon.setBackgroundResource(mIconList.get(position).getImage());

			mShareName = (TextView) v.findViewById(R.id.share_dialog_items_name);
			mShareName.setText(mIconList.get(position).getName());
		}

		return v;
	}

	/**
	 * The icon list must be non-null, since its size is read without a check.
	 */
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
		return position;
	}
}
