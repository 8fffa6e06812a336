/*
 * Backs a list of top-level product categories. Each row shows the category name, its sub-category
 * names joined by slashes, and an icon read from the bitmap cache inherited from
 * SmallImageListAdapter. getView reuses a recycled row or inflates a new one, then bindChildView
 * fills it from the entity at that position. When the icon is not cached, a placeholder is shown
 * and a download task starts; on success the adapter schedules a delayed refresh, so the row is
 * bound again and the cache is read again. Tapping a row opens the second-level category screen
 * with that category's sub-list, the DM id and the all-product flag.
 */
package com.neusoft.carrefour.ui.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.ProductCategoryEntity;
import com.neusoft.carrefour.logic.CarrefourImageDownloadLogic;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTask;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTaskData;
import com.neusoft.carrefour.ui.BaseActivity;
import com.neusoft.carrefour.ui.ProductSecondLevelCategoryActivity;
import com.neusoft.carrefour.util.ScreenUtils;

import java.util.ArrayList;

public class ProductCategoryAdapter extends SmallImageListAdapter {

	private String TAG = "ProductCategoryAdapter";
	private LayoutInflater mInflater = null;
	private BaseActivity parentActivity;
	private boolean LOG = true;
	private ArrayList<ProductCategoryEntity> mAllProductCategoryList = new ArrayList<ProductCategoryEntity>();
	private String mCurrentDmId;
	// all product flag
	private boolean mIsAllProduct = false;

	// constructor method
	public ProductCategoryAdapter(BaseActivity mActivity,
			ArrayList<ProductCategoryEntity> productCategoryList,
			String currentDmId, boolean isAllProduct) {
		super();
		mInflater = LayoutInflater.from(mActivity);
		parentActivity = mActivity;
		mCurrentDmId = currentDmId;
		mIsAllProduct = isAllProduct;
		// The caller's list is stored by reference and is not copied, so it replaces the empty
		// default list above; updateAdapter later swaps in another reference.
		this.mAllProductCategoryList = productCategoryList;
	}

	// set return count
	public int getCount() {
		return mAllProductCategoryList.size();
	}

	// set return item
	@Override
	public Object getItem(int position) {
		return mAllProductCategoryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (null == v) {
			// A view is inflated only when none is recycled. A recycled view still carries the
			// ViewHolder tag set in createChildView, and bindChildView relies on that tag.
			v = this.createChildView(position);

		}
		this.bindChildView(v, position);
		return v;
	}

	private View createChildView(int position) {
		ViewHolder viewHolder = new ViewHolder();
		View v = mInflater.inflate(R.layout.all_prodcut_category_child_item, null);
		viewHolder.image = (ImageView) v.findViewById(R.id.all_product_category_item);
		viewHolder.categoryName = (TextView) v.findViewById(R.id.all_product_category_name);
		viewHolder.categoryChildName = (TextView) v.findViewById(R.id.all_product_category_item_name);
		viewHolder.v = v;
		v.setTag(viewHolder);
		return v;
	}
	
	private void bindChildView(View v, int position) {
		Log.e(TAG, "position " + position);
		final ViewHolder viewHolder = (ViewHolder) v.getTag();
		final ProductCategoryEntity entity = mAllProductCategoryList.get(position);
		viewHolder.categoryName.setText(entity.prodcutCategoryName);
		// The listener is set again on each bind, replacing the one from the row's earlier
		// position, so a recycled row opens the category it now shows.
		viewHolder.v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(parentActivity, ProductSecondLevelCategoryActivity.class);
				intent.putExtra("title", entity.prodcutCategoryName);
				intent.putExtra("secondProductCategoryList", entity.secondProductCategoryList);
				intent.putExtra("dmId", mCurrentDmId);
				intent.putExtra("mIsAllProduct", mIsAllProduct);
				parentActivity.startActivity(intent);
			}
		});
		viewHolder.categoryChildName.setText(this.getCategoryChildName(entity));
		// The cache is asked for a square bitmap whose side is this dimension times
		// ScreenUtils.getDensity(), e.g. 60 × 2.0 = 120 for both width and height.
		int size = (int) parentActivity.getResources().getDimension(R.dimen.dm_list_item_img_layout_width);
		Bitmap oBitmap = m_oBitmapCache.getBitmapFile(entity.image, entity.image, (int) (size * ScreenUtils.getDensity()), 
				(int) (size * ScreenUtils.getDensity()));
		if (null != oBitmap) {
			viewHolder.image.setImageBitmap(oBitmap);
		} else {
			// The placeholder goes on the background, not the image; the image is cleared first so
			// a bitmap left from a recycled row does not cover it.
			viewHolder.image.setImageDrawable(null);
			viewHolder.image.setBackgroundResource(R.drawable.default_icon);
			// A download starts only when the entity has both a URL and a local file, and
			// CarrefourImageDownloadLogic.isExist returns false for that URL.
			if (entity.imageUrl != null && entity.image != null && !CarrefourImageDownloadLogic.isExist(entity.imageUrl)) {
				CarrefourImageTask.ICarrefourImageTaskListener oTmpListener = new CarrefourImageTask.ICarrefourImageTaskListener() {
					@Override
					public void OnImageDownloadStatusChanged(CarrefourImageTaskData oData) {
						if(oData.isResultOk()){
							// 启动延迟定时器，重新获取图片并刷新界面
							notifyDataSetChanged(500);
						}
					}
				};
				CarrefourImageDownloadLogic oData = new CarrefourImageDownloadLogic();
				oData.setUrl(entity.imageUrl);
				oData.setFile(entity.image);
				CarrefourImageTask.execute(oData, oTmpListener);
			}
		}
	}
	
	/**
	 * Joins the sub-category names with "/" and adds no leading slash: names A, B, C give "A/B/C",
	 * and an empty sub-list gives "".
	 */
	private String getCategoryChildName(ProductCategoryEntity entity) {
		int listNum = entity.secondProductCategoryList.size();
		String listText = "";
		for (int i = 0; i < listNum; i++) {
			if (i == 0) {
				listText = listText + entity.secondProductCategoryList.get(i).prodcutCategoryName;
			} else {
				listText = listText + "/" + entity.secondProductCategoryList.get(i).prodcutCategoryName;
			}
		}
		return listText;
	}
	
	private class ViewHolder {
		private ImageView image;
		private TextView categoryChildName;
		private TextView categoryName;
		private View v;
	}

	/**
	 * Replaces the whole list reference and redraws every row from the new list.
	 */
	public void updateAdapter(ArrayList<ProductCategoryEntity> productCategoryList) {
		mAllProductCategoryList = productCategoryList;
		this.notifyDataSetChanged();
	}

}
