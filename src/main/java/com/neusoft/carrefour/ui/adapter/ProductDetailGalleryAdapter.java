/*
 * Feeds a Gallery of product images from a list of image URLs. parseDataPath maps each URL, by
 * index, to a local file under the ad image directory. bindView loads that file through the
 * inherited bitmap cache; when the file is missing it shows a default picture, starts a download,
 * and schedules a delayed refresh once the download succeeds. With two or more URLs the gallery
 * reports a huge count and wraps positions with modulo so scrolling can continue. getAvailCount
 * gives the real number.
 */
package com.neusoft.carrefour.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.logic.CarrefourImageDownloadLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourNetUtils;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTask;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTaskData;
import com.neusoft.carrefour.ui.view.RoundAngleImageView;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.util.ScreenUtils;

import java.io.File;
import java.util.ArrayList;

public class ProductDetailGalleryAdapter extends DetailGalleryAdapter{
	private static final String TAG = "ProductDetailGalleryAdapter";
	private static final boolean LOG = false;
	private LayoutInflater m_oInflater = null;
	private ArrayList<String> m_oAdvUrls = null;
	private ArrayList<String> m_oImgPaths = null;
	
	public ProductDetailGalleryAdapter(Context oContext, ArrayList<String> data) {
		m_oInflater = LayoutInflater.from(oContext);
		m_oAdvUrls = data;
		// The path list is rebuilt each time the URL list is set, because bindView reads both
		// lists with the same index.
		parseDataPath();
	}

	public void updateData(ArrayList<String> data) {
		m_oAdvUrls = data;
		parseDataPath();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		int iRet = 0;
		if(null != m_oAdvUrls){
			if(1 < m_oAdvUrls.size()){
				// With two or more images, the count is Integer.MAX_VALUE so the gallery keeps
				// scrolling, and positions wrap: position 7 with 3 URLs shows image 7 % 3 = 1. One
				// image, or none, reports the real size.
				iRet = Integer.MAX_VALUE;
			}else{
				iRet = m_oAdvUrls.size();
			}
		}
		return iRet;
	}

	/**
	 * The real number of images, for callers that need it instead of the looping count.
	 */
	public int getAvailCount() {
		int iRet = 0;
		if(null != m_oAdvUrls){
			iRet = m_oAdvUrls.size();
		}
		return iRet;
	}
	
	@Override
	public Object getItem(int position) {
		Object obj = null;
		if(null != m_oAdvUrls && m_oAdvUrls.size() > 0){
			obj = m_oAdvUrls.get(position%m_oAdvUrls.size());
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < 0){
			// A negative position is shifted up by one list length: -1 with 3 URLs becomes 2.
			position = position + m_oAdvUrls.size();
		}
		View view = convertView;
		if(null == view){
			view = createView(position);
		}
		bindView(view,position);
		return view;
	}

	private View createView(int position) {
		ViewHolder viewHolder = new ViewHolder();
		View v = m_oInflater.inflate(R.layout.product_pic_gallery_item, null);
		// MATCH_PARENT on both sides makes each item fill the gallery.
		Gallery.LayoutParams lp = new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT);
		v.setLayoutParams(lp);
		// This holder holds no views. bindView looks up the image view on each bind, and isBitmap
		// is the only field it writes.
		v.setTag(viewHolder);
		return v;
	}
	
	private void bindView(View v, int position){
		if(null != m_oAdvUrls && m_oAdvUrls.size() > 0){
			RoundAngleImageView iImage = (RoundAngleImageView)v.findViewById(R.id.product_detail_image);
			ViewHolder viewHolder = (ViewHolder) v.getTag();
			int i = position%m_oAdvUrls.size();
			String imagePath = m_oImgPaths.get(i);
			// Requests a bitmap that is the screen width times the density wide and two thirds of
			// that high, e.g. 360 × 2.0 = 720 by 480.
			Bitmap oBitmap = m_oBitmapCache.getBitmapFile(imagePath, imagePath, (int)(ScreenUtils.getWidth()*ScreenUtils.getDensity()), 
					(int)(ScreenUtils.getWidth()*2/3f*ScreenUtils.getDensity()));
			if(null != oBitmap){
				viewHolder.isBitmap = true;
				iImage.setImageBitmap(oBitmap);
			}else{
				iImage.setImageResource(R.drawable.adv_default_icon);
				if(imagePath != null && m_oAdvUrls.get(i) != null && !CarrefourImageDownloadLogic.isExist(m_oAdvUrls.get(i))){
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
					oData.setUrl(m_oAdvUrls.get(i));
					oData.setFile(new File(imagePath));
					CarrefourImageTask.execute(oData, oTmpListener);
				}
			}
		}
	}
	
	private void parseDataPath() {
		m_oImgPaths = new ArrayList<String>();
		for(int i=0;i<m_oAdvUrls.size();i++){
			// Index i of the path list always matches index i of the URL list. Each path is the ad
			// image directory, then "/", then the name CarrefourNetUtils.getImageName derives from
			// the URL.
			m_oImgPaths.add(AddressUtil.getADVImagePath()+"/"+CarrefourNetUtils.getImageName(m_oAdvUrls.get(i)));
		}
	}

	private class ViewHolder {
		private String advId = null;
		private String advReturntype = null;
		private String title = null;
		private String productId = null;
		private boolean isBitmap = false;
	}

}
