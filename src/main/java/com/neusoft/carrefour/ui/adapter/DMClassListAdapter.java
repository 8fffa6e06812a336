/*
 * Shows DM products as rows in a DragSortListView, each with an image, a name and a formatted
 * price. getView inflates a row through createView only when no recycled view is given, keeps its
 * child views in a ViewHolder tag, and then always binds it through bindView. Images are read from
 * the inherited m_oBitmapCache by the entity's local image path. On a miss the row shows a default
 * icon and may start a download; its listener finds the row image by its position tag and sets the
 * bitmap only when the list is not scrolling. clearData and addProductList change the list in
 * place and then refresh the list.
 */
package com.neusoft.carrefour.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.DMProductEntity;
import com.neusoft.carrefour.logic.CarrefourImageDownloadLogic;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTask;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTask.ICarrefourImageTaskListener;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTaskData;
import com.neusoft.carrefour.ui.BaseActivity;
import com.neusoft.carrefour.ui.view.DragSortListView;
import com.neusoft.carrefour.ui.view.RoundAngleImageView;
import com.neusoft.carrefour.util.ScreenUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class DMClassListAdapter extends SmallImageListAdapter {
    private ArrayList<DMProductEntity> mProductEntityList = new ArrayList<DMProductEntity>();
    private LayoutInflater mInflater = null;
    private BaseActivity mParent;
    private String mMoneyPrefix;
    private DragSortListView mListView;

 public DMClassListAdapter(BaseActivity parent,ArrayList<DMProductEntity> entitys,DragSortListView mListView) {
	  mParent = parent; 
      // The caller's list is stored as given, so clearData and addProductList change that same
      // list.
      mProductEntityList = entitys;
      mInflater = LayoutInflater.from(parent);
      // Read once; bindView puts it in front of every formatted price.
      mMoneyPrefix = mParent.getString(R.string.price_prefix);
      // Kept for the download listener, which checks the scroll state and looks up row images by
      // tag.
      this.mListView = mListView;
}

	@Override
	public int getCount() {
		 return mProductEntityList.size();
	}

	@Override
	public Object getItem(int position) {
		return mProductEntityList.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		 // Only a null convertView is inflated; a recycled view keeps its ViewHolder tag and is
		 // only rebound.
		 if (convertView == null) {
	    	  convertView = createView(position);
	      }
	      // Bind data.
	      bindView(convertView, position);

	      return convertView;
	  }

	  private View createView(int position) {
	      final ViewHolder oHolder = new ViewHolder();
	      
	      View v = mInflater.inflate(R.layout.dm_product_list_item, null);
	      oHolder.dm_list_item_layout = (RelativeLayout) v
					.findViewById(R.id.dm_list_item_layout);
	      oHolder.image = (RoundAngleImageView) v
					.findViewById(R.id.dm_list_item_image);
	      oHolder.name = (TextView) v.findViewById(R.id.dm_list_item_name);
	      oHolder.price = (TextView) v.findViewById(R.id.dm_list_item_price);
	      // Set once at inflate time, because bindView never changes the price colour.
	      oHolder.price.setTextColor(Color.RED);
	      oHolder.arrow = (ImageView) v.findViewById(R.id.dm_list_item_arrow);
	      oHolder.v = v;
	      // bindView reads this tag to reach the child views without calling findViewById again.
	      v.setTag(oHolder);
	      
	      return v;
	  }
	  
	  private void bindView(View v, final int position) {
		  ViewHolder oHolder = (ViewHolder) v.getTag();
	      
	      final DMProductEntity oEntity = mProductEntityList.get(position);
	      
	      oHolder.productId = oEntity.productId;
	      
	      // The boxed position becomes the image's tag, so a finished download can find the view
	      // that shows this position through findViewWithTag. A recycled row is retagged on every
	      // bind.
	      oHolder.image.setTag(position);
	      // Both cache keys are the local path. The size is the dimen width times density: 60 px
	      // at density 2.0 gives 120 by 120.
	      Bitmap oBitmap = m_oBitmapCache.getBitmapFile(
					oEntity.image,
					oEntity.image,
					(int) (getImageSize() * ScreenUtils
							.getDensity()),
					(int) (getImageSize() * ScreenUtils
							.getDensity()));
	      if (oBitmap != null) {
				oHolder.image.setImageBitmap(oBitmap);
			} else {

				// Clearing the bitmap stops a recycled row from showing the previous product's
				// image over the default background.
				oHolder.image.setBackgroundResource(R.drawable.default_icon);
				oHolder.image.setImageBitmap(null);

				// A download starts only when the URL and the local path are both non-null and
				// non-empty and isExist returns false for the URL; otherwise the row keeps the
				// default icon.
				if (oEntity.imageUrl == null || "".equals(oEntity.imageUrl)) {
					// do nothing;
				} else {
					// create image task data.
					if ((oEntity.image == null) || ("".equals(oEntity.image))) {
						// do nothing;
					} else {
						if (CarrefourImageDownloadLogic
								.isExist(oEntity.imageUrl)) {
					    
						} else {
						 ICarrefourImageTaskListener oTmpListener = new ICarrefourImageTaskListener() {
									@Override
									public void OnImageDownloadStatusChanged(
											CarrefourImageTaskData oData) {
										if (oData.isResultOk()) {
											// While the list scrolls, the result is not applied
											// here, and the row relies on a later bind to read the
											// image from the cache.
											if (!mListView.isListScrolling()) {
												RoundAngleImageView mImageView = (RoundAngleImageView) mListView
														.findViewWithTag(position);
												Bitmap oBitmap = m_oBitmapCache
														.getBitmapFile(
																oEntity.image,
																oEntity.image,
																(int) (getImageSize() * ScreenUtils
																		.getDensity()),
																(int) (getImageSize() * ScreenUtils
																		.getDensity()));
												// The lookup returns null when no attached view
												// still carries this position tag.
												if (mImageView != null
														&& oBitmap != null) {
													mImageView
															.setImageBitmap(oBitmap);
												}
											}
										}
									}
								};

								// The entity's local path is both the download target and the key
								// that the cache reads.
								CarrefourImageDownloadLogic oData = new CarrefourImageDownloadLogic();
								oData.setUrl(oEntity.imageUrl);
								oData.setFile(new File(oEntity.image));

								CarrefourImageTask.execute(oData, oTmpListener);
						}
					}
				}
			}

	      oHolder.name.setText(oEntity.productName);
	      String sPrice = null;
	      
	      try 
	      {
	          // "12.5" formats to "12.50" and is shown with the prefix. A null price makes
	          // parseFloat throw NullPointerException, and text such as "abc" throws
	          // NumberFormatException; both leave sPrice null.
	          float productPrice = Float.parseFloat(oEntity.productPrice);
	          DecimalFormat decimal = new DecimalFormat("##0.00");
	          sPrice = decimal.format(productPrice);
	      } 
	      catch (NumberFormatException e)
	      {
	          sPrice = null;
	          e.printStackTrace();
	      }
	      catch (NullPointerException e)
	      {
	          sPrice = null;
	      }
	      // A zero price, formatted as "0.00", is shown as a dash, the same as a missing or bad
	      // price.
	      if (sPrice != null && !sPrice.equals("0.00")) 
	      {
	          oHolder.price.setText(mMoneyPrefix + sPrice);
	      } 
	      else 
	      {
	          oHolder.price.setText(" - ");
	      }
	  }
	  
	  /**
	   * Attached as the row view's tag by createView; productId is overwritten on every bind.
	   */
	  private class ViewHolder {
	      private View v;
	      private String productId;
	      private RoundAngleImageView image;
	      private TextView name;
	      private TextView description;
	      private TextView price;
	      private ImageView arrow;
	      private RelativeLayout dm_list_item_layout;
	  }
	  
	  public void clearData() {
	      mProductEntityList.clear();
	      // Refreshes the list so it shows no rows.
	      notifyDataSetChanged();
	  }

	  public void addProductList(ArrayList<DMProductEntity> OProductEntityList) {
	      mProductEntityList.addAll(OProductEntityList);
	      // Appends to the end of the existing rows; a null argument makes addAll throw before any
	      // refresh.
	      notifyDataSetChanged();
	  }
	  
		private int getImageSize() {
			// The item image width from resources, cast to int, is the base for both decode
			// dimensions.
			int imgSize =(int) mParent.getResources().getDimension(
					R.dimen.dm_list_item_img_layout_width);
			return imgSize;
		}
}
