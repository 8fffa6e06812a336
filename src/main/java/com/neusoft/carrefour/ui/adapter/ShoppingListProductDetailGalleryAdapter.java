/*
 * Supplies product pictures to a Gallery from a list of image URLs, showing each one from a local
 * file and downloading it when the file is absent. A parallel list of local paths is rebuilt from
 * the URLs whenever data is set. Every position is reduced modulo the URL count to pick the same
 * index in both lists. With more than one URL the reported count is Integer.MAX_VALUE, so the
 * gallery keeps scrolling through repeated copies of the pictures. A successful download triggers
 * a data-set refresh so the row rebinds and finds the new file.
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

public class ShoppingListProductDetailGalleryAdapter extends DetailGalleryAdapter {
    private static final String TAG                 = ShoppingListProductDetailGalleryAdapter.class.getSimpleName();
    private static final boolean LOG                = false;

    private LayoutInflater m_oInflater              = null;
    private ArrayList<String> m_oAdvUrls            = null;

    private ArrayList<String> m_oImgPaths            = null;

    public ShoppingListProductDetailGalleryAdapter(Context oContext, ArrayList<String> data){
        m_oInflater = LayoutInflater.from(oContext);
        m_oAdvUrls = data;

        parseDataPath();
    }

    /**
     * data must not be null, because parseDataPath iterates it. Paths are rebuilt before the
     * refresh so bindView never indexes a path list shorter than the new URL list.
     */
    public void updateData(ArrayList<String> data){
    	m_oAdvUrls = data;

        parseDataPath();

    	notifyDataSetChanged();
    }

    /**
     * Zero or one URL reports the real size, and two or more report Integer.MAX_VALUE so the
     * gallery wraps. getAvailCount gives the real number in both cases.
     */
    @Override
    public int getCount() {
        int iRet = 0;

        if (null != m_oAdvUrls){
            if (1 < m_oAdvUrls.size()){
                iRet = Integer.MAX_VALUE;
            }
            else{
                iRet = m_oAdvUrls.size();
            }
        }
        
        return iRet;
    }

    public int getAvailCount(){
        int iRet = 0;

        if (null != m_oAdvUrls){
            iRet = m_oAdvUrls.size();
        }

        return iRet;
    }

    @Override
    public Object getItem(int position) {
        Object obj = null;

        if ((null != m_oAdvUrls) && (0 < m_oAdvUrls.size())){
            // With 3 URLs, position 7 maps to index 7 % 3 = 1.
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
        View v = null;

        // A negative position is raised by one list length. For example, -1 with 3 URLs becomes 2.
        if (0 > position){
            position += m_oAdvUrls.size();
        }

        if (convertView == null){
            v = createView(position);
        } else{
            v = convertView;
        }
        bindView(v, position);

        return v;
    }

    private View createView(int position) {
        ViewHolder viewHolder = new ViewHolder();
        View convertView = m_oInflater.inflate(
                R.layout.shoppinglist_product_pic_gallery_item, null);

        Gallery.LayoutParams lp = new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,
                Gallery.LayoutParams.FILL_PARENT);

        convertView.setLayoutParams(lp);
        convertView.setTag(viewHolder);

        return convertView;
    }

    private void bindView(View v, int position) {
        if ((null != m_oAdvUrls) && (0 < m_oAdvUrls.size())){
            RoundAngleImageView imageView = (RoundAngleImageView) v.findViewById(R.id.product_detail_image);
            ViewHolder viewHolder = (ViewHolder) v.getTag();

            int i = (position) % m_oAdvUrls.size();

        	String imagePath = m_oImgPaths.get(i);
            // The bitmap is requested at screen width times density, with a height two thirds of
            // that width. With a width of 360 and a density of 2, this is 720 by 480.
            Bitmap oBitmap = m_oBitmapCache.getBitmapFile(imagePath, imagePath, (int) (ScreenUtils.getWidth() * ScreenUtils.getDensity()), (int) (ScreenUtils.getWidth() * 2 / 3f * ScreenUtils.getDensity()));

            if (null != oBitmap){
                viewHolder.isBitmap = true;
                imageView.setImageBitmap(oBitmap);
            }
            else{
                imageView.setImageResource(R.drawable.adv_default_icon);

                // The default icon stays until the file exists. A download starts only when
                // CarrefourImageDownloadLogic.isExist is false for this URL.
                if ((imagePath != null)
                        && (m_oAdvUrls.get(i) != null)
        				&& (!CarrefourImageDownloadLogic.isExist(m_oAdvUrls.get(i)))){
                    CarrefourImageTask.ICarrefourImageTaskListener oTmpListener = new CarrefourImageTask.ICarrefourImageTaskListener(){
                        @Override
                        public void OnImageDownloadStatusChanged(CarrefourImageTaskData oData) {
                            if (oData.isResultOk()){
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

    /**
     * Path i is the image directory plus the image name derived from URL i, so both lists share
     * indices.
     */
    private void parseDataPath(){
    	m_oImgPaths = new ArrayList<String>();
    	
        for (int i = 0;i < m_oAdvUrls.size();i++) {
            String path = AddressUtil.getADVImagePath() + "/"
                    + CarrefourNetUtils.getImageName(m_oAdvUrls.get(i));
            m_oImgPaths.add(path);
        }
    }

    private class ViewHolder{
        private String advId        = null;
        private String advReturntype= null;
        private String title        = null;
        private String productId    = null;
        private boolean isBitmap    = false;
    }
}
