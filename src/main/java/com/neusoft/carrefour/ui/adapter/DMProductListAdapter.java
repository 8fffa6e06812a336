/*
 * Shows DM products for DMProductListActivity as rows in a DragSortListView, each with an image, a
 * name and a formatted price. getView inflates a row only when no recycled view is given, keeps
 * its child views in a ViewHolder tag, and then always binds it. Images come from the inherited
 * m_oBitmapCache by local path. On a miss the row shows a default icon and may start a download
 * that updates the row with this position tag once scrolling has stopped. The public ViewHolder
 * getters let other code read a row's name view and product id from its tag.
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
import com.neusoft.carrefour.ui.DMProductListActivity;
import com.neusoft.carrefour.ui.view.DragSortListView;
import com.neusoft.carrefour.ui.view.RoundAngleImageView;
import com.neusoft.carrefour.util.ScreenUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class DMProductListAdapter extends SmallImageListAdapter
{
  private ArrayList<DMProductEntity> mProductEntityList = new ArrayList<DMProductEntity>();
  private LayoutInflater mInflater = null;
  private String mMoneyPrefix;
  private DMProductListActivity mParent;
private DragSortListView mListView;

  public DMProductListAdapter(DMProductListActivity parent, ArrayList<DMProductEntity> entityList, DragSortListView listView)
  {
	  mParent = parent;
      // The caller's list is stored as given, so clearData and addProductList change that same
      // list.
      mProductEntityList = entityList;
      mInflater = LayoutInflater.from(parent);
      mMoneyPrefix = mParent.getString(R.string.price_prefix);
      // Used by the download listener to check the scroll state and to find row images by tag.
      mListView = listView;
  }

  @ Override
  public int getCount()
  {
      return mProductEntityList.size();
  }

  @ Override
  public Object getItem(int position)
  {
      return mProductEntityList.get(position - 1);
  }

  @ Override
  public long getItemId(int position)
  {
      // Every row reports id 0.
      return 0;
  }

  @ Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
      // A recycled view already carries its ViewHolder, so only binding is needed.
      if (convertView == null)
      {
    	  convertView = createView(position);
      }
      // Bind data.
      bindView(convertView, position);

      return convertView;
  }

  private View createView(int position)
  {
      final ViewHolder oHolder = new ViewHolder();
      
      View v = mInflater.inflate(R.layout.dm_product_list_item, null);
			oHolder.dm_list_item_layout = (RelativeLayout) v
					.findViewById(R.id.dm_list_item_layout);
			oHolder.image = (RoundAngleImageView) v
					.findViewById(R.id.dm_list_item_image);
			oHolder.name = (TextView) v.findViewById(R.id.dm_list_item_name);
			oHolder.price = (TextView) v.findViewById(R.id.dm_list_item_price);
			// The price colour is fixed at inflate time; bindView only changes the text.
			oHolder.price.setTextColor(Color.RED);
			oHolder.arrow = (ImageView) v.findViewById(R.id.dm_list_item_arrow);
				
      oHolder.v = v;
      // bindView casts this tag back to ViewHolder, so every row view must come from createView.
      v.setTag(oHolder);
      
      return v;
  }
  
  private void bindView(View v, final int position)
  {
    ViewHolder oHolder = (ViewHolder) v.getTag();
      
      final DMProductEntity oEntity = mProductEntityList.get(position);
      
      oHolder.productId = oEntity.productId;
      
      // The position tag lets a finished download find whichever view shows this position now.
      oHolder.image.setTag(position);
		// Both cache keys are the local image path, and both sides are the dimen width times
		// screen density.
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

			// Clears the image left by a recycled row and puts the default icon behind it.
			oHolder.image.setImageBitmap(null);
			oHolder.image.setBackgroundResource(R.drawable.default_icon);

			// Unlike the class list, only null is checked here, so an empty URL or path still
			// reaches isExist and can start a download.
			if (oEntity.imageUrl == null) {
				// do nothing;
			} else {
				// create image task data.
				if (oEntity.image == null) {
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
										// No bitmap is set during scrolling; a later bind has to
										// read the image from the cache.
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
											// The tag lookup finds nothing once no attached row
											// shows this position, and the cache can still miss.
											if (mImageView != null
													&& oBitmap != null) {
												mImageView
														.setImageBitmap(oBitmap);
											}
										}
									}
								}
							};

							CarrefourImageDownloadLogic oData = new CarrefourImageDownloadLogic();
							oData.setUrl(oEntity.imageUrl);
							// The download writes to the same path that the cache lookup uses as
							// its key.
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
          // "3" formats to "3.00" and "12.345" rounds to two decimals. A null price throws
          // NullPointerException and non-numeric text throws NumberFormatException, so both show a
          // dash.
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
      // A price of zero is also shown as a dash, not with the prefix.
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
   * Public so that code holding a row view can read its name view and product id through the
   * getters.
   */
  public class ViewHolder
  {
      private View v;
      private String productId;
      private RoundAngleImageView image;
      private TextView name;
      private TextView description;
      private TextView price;
      private ImageView arrow;
      private RelativeLayout dm_list_item_layout;
      
			public TextView getName() {
				return name;
			}

			public String getProductId() {
				return productId;
			}
  }
  
  public void clearData() 
  {
      mProductEntityList.clear();
      // Empties the caller's list as well, because it is the same object.
      notifyDataSetChanged();
  }

  public void addProductList(ArrayList<DMProductEntity> OProductEntityList) 
  {
      mProductEntityList.addAll(OProductEntityList);
      // New products go after the current ones, and the list is refreshed once.
      notifyDataSetChanged();
  }
  
	private int getImageSize() {
		// The dimen value is cast to int and multiplied by density at each cache call.
		int imgSize =(int) mParent.getResources().getDimension(
				R.dimen.dm_list_item_img_layout_width);
		return imgSize;
	}
}
