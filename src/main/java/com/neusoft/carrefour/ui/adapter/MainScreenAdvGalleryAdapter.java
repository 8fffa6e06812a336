/*
 * Supplies advertisement images to a Gallery as a loop that can scroll endlessly when there is
 * more than one ad. The constructor and updateData never leave the ad list empty; they add a blank
 * ADVEntity instead. getView maps the gallery position onto the list and creates a full-size item
 * view whose tag is a ViewHolder. bindView copies the ad's fields into that holder and loads its
 * picture through a bitmap cache shared by all instances. The static release clears that cache,
 * and release(boolean) also drops this adapter's list and inflater.
 */
package com.neusoft.carrefour.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.BitmapCache;
import com.neusoft.carrefour.entity.ADVEntity;
import com.neusoft.carrefour.ui.fragment.DMBrowserFragment;

import java.util.ArrayList;

public class MainScreenAdvGalleryAdapter extends CarrefourBaseAdapter {

	/** inner class */
	public class ViewHolder {
		public String title;
		public String advId;
		public String advWapUrl;
		public String advReturntype;
		public String advDescription;
		public String image;
		public String endDate;
		public String productId;
		public boolean isBitmap = false;
	}

	/** Member Variable */
	private static final String TAG = "MainScreenAdvGalleryAdapter";
	private static final boolean LOG = false;
	private Activity m_oParent = null;
	private LayoutInflater m_oInflater = null;
	private ArrayList<ADVEntity> m_oAdvEntitys = new ArrayList<ADVEntity>();
	/**
	 * Static, so every adapter instance and the static release share one cache of decoded bitmaps.
	 */
	private static BitmapCache m_oBitmapCache = new BitmapCache();
	private DMBrowserFragment mContext;

	public MainScreenAdvGalleryAdapter(DMBrowserFragment context, Activity parent,
			ArrayList<ADVEntity> oAdvEntitys) {

		Log.e(TAG, "create|this=" + this);
		m_oParent = parent;
		mContext = context;
		if (null != oAdvEntitys) {
			m_oAdvEntitys.addAll(oAdvEntitys);
		}
		// An empty or null list is replaced by one blank entry, so the gallery always has a single
		// item to show.
		if (1 > m_oAdvEntitys.size()) {
			initEmptyADV();
		}
		m_oInflater = LayoutInflater.from(parent);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		Log.e(TAG, "finalize|this=" + this);
	}

	public static void release() {
		m_oBitmapCache.release();
	}

	/**
	 * Passing true also empties the shared bitmap cache, while false keeps it for other instances.
	 * Afterwards the inflater is null, so createView returns null and getView skips binding.
	 */
	public void release(boolean bAll) {
		if (bAll) {
			release();
		}
		m_oAdvEntitys.clear();
		m_oParent = null;
		m_oInflater = null;
	}

	private void initEmptyADV() {
		m_oAdvEntitys.add(new ADVEntity());
	}

	public void updateData(ArrayList<ADVEntity> data, boolean bNotifyChanged) {
		m_oAdvEntitys.clear();
		if (null != data) {
			m_oAdvEntitys.addAll(data);
		}
		if (1 > m_oAdvEntitys.size()) {
			initEmptyADV();
		}

		if (bNotifyChanged) {
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		int count = m_oAdvEntitys.size();

		// With two or more ads the count becomes effectively endless so the gallery keeps
		// scrolling; getItem and bindView wrap each position with a modulo.
		if (m_oAdvEntitys.size() > 1) {
			count = Integer.MAX_VALUE;
		}
		return count;
	}

	/**
	 * Gives callers the real number of ads, since getCount may report Integer.MAX_VALUE.
	 */
	public int getAvailCount() {
		int count = 0;

		if (null != m_oAdvEntitys && 0 < m_oAdvEntitys.size()) {
			count = m_oAdvEntitys.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) { // view的item去取的方法
		Object obj = null;
		if (null != m_oAdvEntitys) {
			if (m_oAdvEntitys.size() > 1) {
				// Wraps the position onto the list: with 3 ads, position 7 gives index 7 % 3 = 1.
				obj = m_oAdvEntitys.get(position % m_oAdvEntitys.size());
			} else {
				obj = m_oAdvEntitys.get(position);
			}
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {// view里面所有item的id
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A negative position is shifted up by one list length, so with 3 ads -1 becomes 2.
		if (position < 0) {
			position = position + m_oAdvEntitys.size();
		}
		
		View v = convertView;
		if (null == v) {
			v = createView(position);
		}
		if (null != v) {
			bindView(v, position);
		}

		return v;
	}

	private View createView(int position) {

		View oItemView = null;

		ViewHolder viewHolder = new ViewHolder();		
		if (null != m_oInflater) {
			oItemView = m_oInflater.inflate(R.layout.main_screen_gallery_item, null);
		}
		if (null != oItemView) {

			// Both dimensions fill the gallery, so each ad takes the whole visible area.
			Gallery.LayoutParams lp = new Gallery.LayoutParams(
					Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT);
			oItemView.setLayoutParams(lp);
			oItemView.setTag(viewHolder);
		}

		return oItemView;
	}

	private void bindView(View v, int position) {
		if (null != m_oAdvEntitys && m_oAdvEntitys.size() > 0) {
			ViewHolder viewHolder = (ViewHolder) v.getTag();

			ADVEntity entity = null;
			if (m_oAdvEntitys.size() > 1) {
				entity = m_oAdvEntitys.get(position % m_oAdvEntitys.size());
			} else {
				entity = m_oAdvEntitys.get(position);
			}

			viewHolder.title = entity.advTitle;
			viewHolder.advId = entity.advId;
			viewHolder.advReturntype = entity.advReturnType;
			viewHolder.advWapUrl = entity.advWapUrl;
			viewHolder.image = entity.image;
			viewHolder.advDescription = entity.advDescription;
			viewHolder.endDate = entity.advEndDate;

			ImageView imageView = (ImageView) v.findViewById(R.id.gallery_item_image);
			// The image string is passed as both arguments, and the picture is requested at the
			// fragment's gallery width and height. When no bitmap comes back, the default ad
			// drawable is shown instead.
			Bitmap oBitmap = m_oBitmapCache.getBitmapFile(entity.image, entity.image,
					mContext.getGalleryWidth(), mContext.getGalleryHeight());
			if (null != oBitmap) {
				viewHolder.isBitmap = true;
				imageView.setImageBitmap(oBitmap);
			} else {
				imageView.setImageResource(R.drawable.adv_default_icon);
			}
		}

		return;
	}
}
