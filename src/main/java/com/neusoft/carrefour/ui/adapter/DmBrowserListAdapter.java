/*
 * Turns DMEntity records into ListEntity rows and binds them to dm_list_item views. Tapping a DM
 * row logs an event and opens ProductCategoryActivity. updateDM rebuilds the rows; getView
 * inflates a view when it is missing, clears its tag, then binds the image, texts, remaining-days
 * badge and click handler. Images come from a static BitmapCache shared by all instances. A miss
 * starts a download, and a successful download refreshes the adapter. release(bAll) drops the
 * rows, the parent and the inflater, and also releases the shared cache when bAll is true.
 */
package com.neusoft.carrefour.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.BitmapCache;
import com.neusoft.carrefour.entity.DMEntity;
import com.neusoft.carrefour.logic.CarrefourImageDownloadLogic;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTask;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTask.ICarrefourImageTaskListener;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTaskData;
import com.neusoft.carrefour.ui.ProductCategoryActivity;
import com.neusoft.carrefour.ui.view.MyTextView;
import com.neusoft.carrefour.ui.view.RoundAngleImageView;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.carrefour.util.ScreenUtils;
import com.neusoft.carrefour.util.StringFuncsUtil;

import java.io.File;
import java.util.ArrayList;

public class DmBrowserListAdapter extends CarrefourBaseAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = "DmBrowserListAdapter";
	@SuppressWarnings("unused")
	private static final boolean LOG = false;

	/**
	 * Static, so the static release() clears images for every instance at once.
	 */
	private static BitmapCache m_oBitmapCache = new BitmapCache();
	private Activity m_oParent = null;
	private LayoutInflater m_oInflater = null;
	
	private ArrayList<ListEntity> m_oListEntitys = new ArrayList<ListEntity>();

	private String m_sRemainDaysFormat = null;
	
	/**
	 * The row model; only getMainListEntity fills it, and it always sets LIST_TYPE_DM. The default
	 * type 0 matches none of the three constants, so bindView would skip every type branch for it.
	 */
	public class ListEntity {
		public static final int LIST_TYPE_DM = 1;
		public static final int LIST_TYPE_GPS = 2;
		public static final int LIST_TYPE_SHOPPING =3;
		public int type = 0;
		public String dmId = "";
		public String title = "";
		public String description = "";
		public String startDate = "";
		public String endDate = "";
		/**
		 * -1 means no count, which bindView shows the same way as 999.
		 */
		public int days = -1;
		public String imageUrl = "";
		public String image = "";
		/**
		 * A positive value makes a DM row use this drawable instead of the cache;
		 * getMainListEntity leaves it at 0.
		 */
		public int imageRes = 0;
		public boolean isBitmap = false;
	}

	public DmBrowserListAdapter(Activity parent) {
		// Paired with the log in finalize to follow when instances are created and collected.
		Log.e("DmBrowserListAdapter", "create|this=" + this);
		
		m_oInflater = LayoutInflater.from(parent);
		m_oParent = parent;
		m_sRemainDaysFormat = m_oParent.getResources().getString(
				R.string.dmbrowser_dm_list_remain_days);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		Log.e("DmBrowserListAdapter", "finalize|this=" + this);
	}

	public static void release() {
		m_oBitmapCache.release();
	}

	/**
	 * Always drops the rows and the references to the activity and inflater. After this createView
	 * returns null and getView skips binding.
	 */
	public void release(boolean bAll) {
		if (bAll) {
			release();
		}

		m_oListEntitys.clear();

		m_oParent = null;
		m_oInflater = null;
	}

	public void updateDM(ArrayList<DMEntity> oDMEntityList,boolean bNotifyChanged) {
		// The previous rows are replaced, not merged; null entries in the input are skipped.
		m_oListEntitys.clear();

		for (int i = 0; i < oDMEntityList.size(); ++i) {
			DMEntity oDmEntity = oDMEntityList.get(i);
			if (oDmEntity != null) {
				ListEntity oListEntity = getMainListEntity(oDmEntity);
				m_oListEntitys.add(oListEntity);
			}
		}

		// Callers can build the rows first and refresh the list later.
		if (bNotifyChanged) {
			notifyDataSetChanged();
		}
	}

	private ListEntity getMainListEntity(DMEntity oDmEntity) {
		ListEntity oListEntity = new ListEntity();

		oListEntity.type = ListEntity.LIST_TYPE_DM;

		oListEntity.dmId = oDmEntity.dmId;
		oListEntity.title = oDmEntity.dmTitle;
		oListEntity.description = oDmEntity.dmDescription;
		oListEntity.startDate = oDmEntity.dmStartDate;
		oListEntity.endDate = oDmEntity.dmEndDate;
		oListEntity.imageUrl = oDmEntity.dmImageUrl;
		oListEntity.image = oDmEntity.dmImage;
		oListEntity.days = StringFuncsUtil.toInt(oDmEntity.dmRemainDays, 10);

		return oListEntity;
	}

	@Override
	public int getCount() {
		return m_oListEntitys.size();
	}

	@Override
	public Object getItem(int position) {
		return m_oListEntitys.get(position);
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

		// Guards the null view that createView returns after release(bAll).
		if (convertView != null) {
			// The tag is cleared before bindView sets it again to this row's entity.
			clearView(convertView);
			bindView(convertView, position);
		}

		return convertView;
	}

	private View createView(int position) {
		View v = null;

		if (m_oInflater != null) {
			v = m_oInflater.inflate(R.layout.dm_list_item, null);
		}

		return v;
	}

	private void clearView(View v) {
		if (v != null) {
			v.setTag(null);
		}
	}

	private void bindView(View v, final int position) {
		RoundAngleImageView icon = (RoundAngleImageView) v
				.findViewById(R.id.dm_list_item_image);
		TextView title = (TextView) v.findViewById(R.id.dm_list_item_name);
		TextView description = (TextView) v
				.findViewById(R.id.dm_list_item_description);
		LinearLayout oDateLinearLayout = (LinearLayout) v
				.findViewById(R.id.dm_sale_date);
		MyTextView date = (MyTextView) v.findViewById(R.id.dm_sale_date_text);

		final ListEntity entity = m_oListEntitys.get(position);
		v.setTag(entity);

		if (entity.type == ListEntity.LIST_TYPE_DM) {

			oDateLinearLayout.setVisibility(View.VISIBLE);

			// Rows built by getMainListEntity have imageRes 0 and always take the cache path.
			if (entity.imageRes > 0) {
				icon.setImageResource(entity.imageRes);
			} else {

				// The decode size is fixed at 70 times density, e.g. 105 by 105 at density 1.5.
				Bitmap oBitmap = m_oBitmapCache.getBitmapFile(
						entity.image,
						entity.image,
						(int) (70 * ScreenUtils
								.getDensity()),
						(int) (70 * ScreenUtils
								.getDensity()));
				if (oBitmap != null) {
					// isBitmap marks that the image came from the cache.
					entity.isBitmap = true;
					icon.setImageBitmap(oBitmap);
				} else {

					icon.setImageResource(R.drawable.default_icon);

					// No download starts when isExist returns true for the URL, and the row keeps
					// the default icon.
					if (CarrefourImageDownloadLogic
							.isExist(entity.imageUrl)) {
						// do nothing;
					} else {
						// create image task data.
						final ICarrefourImageTaskListener oTmpListener = new ICarrefourImageTaskListener() {

							@Override
							public void OnImageDownloadStatusChanged(
									CarrefourImageTaskData oData) {
								if (oData.isResultOk()) {
									// The listener refreshes the whole adapter through the base
									// class rather than touching one row view, so view recycling
									// cannot send the image to the wrong row.
									notifyDataSetChanged(500);
								}
							}
						};

						final CarrefourImageDownloadLogic oData = new CarrefourImageDownloadLogic();
						oData.setUrl(entity.imageUrl);
						oData.setFile(new File(entity.image));

						CarrefourImageTask.execute(oData, oTmpListener);
					}
				}
			}
		} else if (entity.type == ListEntity.LIST_TYPE_GPS) {
			oDateLinearLayout.setVisibility(View.INVISIBLE);
			icon.setImageResource(entity.imageRes);
			icon.setPadding(0, 0, 0, 0);
		} else if (entity.type == ListEntity.LIST_TYPE_SHOPPING) {
			oDateLinearLayout.setVisibility(View.INVISIBLE);
			icon.setPadding(0, 0, 0, 0);
		}

		// Normalised on the entity itself, so both the TextView and the intent extra get a
		// non-null title.
		if (entity.title == null) {
			entity.title = "";
		}

		title.setText(entity.title);
		description.setText(entity.description);
		date.setDays(entity.days);
		// Badge rules: 1 shows the last-day text; 2 to 999, e.g. 5, widens the view and formats 5
		// into the remain-days string; 0, negative values and anything over 999 show 999.
		if(1 == entity.days)
		{
			date.setText(R.string.dmbrowser_dm_is_lastday);
		}
		else if(1 < entity.days && entity.days <= 999)
		{
			// The width is only set here, so a recycled view keeps it when it is later bound to
			// another case.
			date.getLayoutParams().width = (int)m_oParent.getResources().getDimension(R.dimen.dm_sale_date_threeday_layout_width);
			date.setText(String.format(m_sRemainDaysFormat, entity.days));
		}
		else {
			date.setText(String.format(m_sRemainDaysFormat, 999));
		}

		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (entity.type) {
				case ListEntity.LIST_TYPE_DM:
					MobclickAgentUtil.onEvent(m_oParent, "a3");
					Intent oIntent = new Intent(m_oParent,
							ProductCategoryActivity.class);
					// ProductCategoryActivity receives the DM id, its title and the adapter
					// position from the time of binding.
					oIntent.putExtra("dmId", entity.dmId);  
					oIntent.putExtra("title", entity.title); 
					oIntent.putExtra("position", position); 
					m_oParent.startActivity(oIntent);
					break;
				case ListEntity.LIST_TYPE_GPS:
					break;
				case ListEntity.LIST_TYPE_SHOPPING:
					break;
				default:
					break;
				}
			}
		});
	}
}
