/*
 * Shows product search results as rows with a thumbnail, name, price and an optional marker icon,
 * over a list the adapter owns. Data enters through the constructor, setProductList (replace) and
 * addProductList (append), which copy entries into that list and notify the view; count and item
 * reads lock on the adapter, as these methods do. Thumbnails come from the inherited bitmap cache.
 * On a miss, a download starts; when it succeeds while the list is not scrolling, the image is
 * read back from its file and set on the row found by its position tag.
 */
package com.neusoft.carrefour.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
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
import com.neusoft.carrefour.net.imagetask.CarrefourImageTaskData;
import com.neusoft.carrefour.ui.view.DragSortListView;
import com.neusoft.carrefour.ui.view.RoundAngleImageView;
import com.neusoft.carrefour.util.ScreenUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class SearchResultAdapter extends SmallImageListAdapter {
    private ArrayList<DMProductEntity> mProductEntityList = new ArrayList<DMProductEntity>();
    private LayoutInflater mInflater = null;
    private DragSortListView mListView = null;

    private Activity mParent = null;
    private String mMoneyPrefix = "";

    private static final boolean LOG = false;
    private static final String TAG = "SearchResultAdapter";

    /**
     * Entries are copied into the adapter's own list, so later changes to the caller's list have
     * no effect; a null list leaves the adapter empty.
     */
    public SearchResultAdapter(Activity parent, ArrayList<DMProductEntity> data, DragSortListView oListView) {
        mParent = parent;
        mInflater = LayoutInflater.from(parent);
        // The currency prefix is read once here and put in front of every formatted price.
        mMoneyPrefix = mParent.getString(R.string.price_prefix);
        
        mListView = oListView;
        
        if (data != null) {
            mProductEntityList.addAll(data);
        }
    }
    
    public int getCount() {
        synchronized (SearchResultAdapter.this) {
            int iRet = mProductEntityList.size();
            return iRet;
        }
    }

    public Object getItem(int position) {
        synchronized (SearchResultAdapter.this) {
            Object oRet = mProductEntityList.get(position);
            return oRet;
        }
    }

    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = createView(position);
        }

        bindView(convertView, position);

        return convertView;
    }

    private View createView(int position) {
        ViewHolder viewHolder = new ViewHolder();
        View convertView = null;
        convertView = mInflater.inflate(R.layout.search_result_list_item, null);
        
        viewHolder.search_list_item_layout = (RelativeLayout) convertView.findViewById(R.id.search_list_item_layout);
        viewHolder.image = (RoundAngleImageView) convertView.findViewById(R.id.search_list_item_image);
        viewHolder.name = (TextView) convertView.findViewById(R.id.search_list_item_name);
        viewHolder.price = (TextView) convertView.findViewById(R.id.search_list_item_price);
        // The red price colour is set once at creation and carries over when the row is recycled.
        viewHolder.price.setTextColor(Color.RED);
        viewHolder.arrow = (ImageView) convertView.findViewById(R.id.search_list_item_arrow);
        viewHolder.proResource = (ImageView) convertView.findViewById(R.id.search_list_item_hui);
        
        viewHolder.v = convertView;

        convertView.setTag(viewHolder);
        return convertView;
    }

    private void bindView(View v, final int position) {
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        final DMProductEntity entity = mProductEntityList.get(position);

        viewHolder.productId = entity.productId;
        // Tagging the image view with its position lets the download callback find it with
        // findViewWithTag. A recycled row gets a new tag, so a late callback finds whichever view
        // now shows that position, or none.
        viewHolder.image.setTag(position);
        // The same path is passed as both cache arguments, and the size is getImageSize times the
        // screen density, truncated to int; for example 60 × 1.5 gives 90 for both width and
        // height.
        Bitmap oBitmap = m_oBitmapCache.getBitmapFile(entity.image, entity.image, (int)(getImageSize() * ScreenUtils.getDensity()), (int)(getImageSize() * ScreenUtils.getDensity()));
        if (oBitmap != null) {
            viewHolder.image.setImageBitmap(oBitmap);
        } else {
            // The placeholder goes in the background and the image is cleared, so a recycled row
            // does not keep showing the previous product's bitmap.
            viewHolder.image.setBackgroundResource(R.drawable.default_icon);
            viewHolder.image.setImageDrawable(null);

            // A download starts only when both the URL and the target path are known and isExist
            // reports false for the URL.
            if (entity.imageUrl != null && entity.image != null && !CarrefourImageDownloadLogic.isExist(entity.imageUrl)) {
                if (LOG) Log.i(TAG, "start download image");

                CarrefourImageTask.ICarrefourImageTaskListener oTmpListener = new CarrefourImageTask.ICarrefourImageTaskListener() {
                    @Override
                    public void OnImageDownloadStatusChanged(CarrefourImageTaskData oData) {
                        // Results that finish during a scroll, or that fail, are not displayed
                        // here; the row keeps its placeholder until it is bound again and the
                        // cache lookup is retried.
                        if (oData.isResultOk() && !mListView.isListScrolling()) {
                            if (LOG) Log.i(TAG, "Download Image OK:" + oData.getUrl());
                            RoundAngleImageView iv = (RoundAngleImageView) mListView.findViewWithTag(position);

                            // 获取图片文件
                            if (LOG) Log.i(TAG, "get image to bitmap from:" + entity.image);
                            // The bitmap is loaded through the cache from the file just written,
                            // at the same scaled size as the first lookup.
                            Bitmap oBitmap = m_oBitmapCache.getBitmapFile(entity.image, entity.image, (int)(getImageSize() * ScreenUtils.getDensity()), (int)(getImageSize() * ScreenUtils.getDensity()));

                            if (iv != null && oBitmap != null) {
                                iv.setImageBitmap(oBitmap);
                                if (LOG) Log.i(TAG, "diseplay image");
                            }
                        }
                    }
                };

                // 创建下载数据
                CarrefourImageDownloadLogic oData = new CarrefourImageDownloadLogic();
                oData.setUrl(entity.imageUrl);
                // The download is written to the entity's image path, the same path the cache
                // reads from.
                File iFile = new File(entity.image);
                oData.setFile(iFile);
                CarrefourImageTask.execute(oData, oTmpListener);
            }
        }

        // Only the exact string "1" shows the marker; any other value, including null, hides it,
        // because "1".equals accepts null.
        if ("1".equals(entity.proResource)) {
            viewHolder.proResource.setVisibility(View.VISIBLE);
        } else {
            viewHolder.proResource.setVisibility(View.GONE);
        }
        
        viewHolder.name.setText(entity.productName);
        
        viewHolder.arrow.setVisibility(View.VISIBLE);

        float productPrice;
        String xPrice = null;
        try {
            // The price is formatted with two decimals, for example "3.5" becomes "3.50" and "12"
            // becomes "12.00". A null price throws NullPointerException, and text that is not a
            // number leaves xPrice null after its stack trace is printed.
            productPrice = Float.parseFloat(entity.productPrice);
            DecimalFormat decimal = new DecimalFormat("##0.00");
            xPrice = decimal.format(productPrice);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            xPrice = null;
        }

        // A null, unreadable or zero price shows " - "; a small value such as 0.004 also formats
        // to "0.00" and is shown the same way.
        if (xPrice != null && !xPrice.equals("0.00")) {  //如果价格为0.00，不显示价格
            viewHolder.price.setText(mMoneyPrefix + xPrice);
        } else {
            viewHolder.price.setText(" - ");
        }
    }

    /**
     * Holds the adapter lock while emptying the list and notifying, like the other methods that
     * change the list.
     */
    public void clearData() {
        synchronized (SearchResultAdapter.this) {
            mProductEntityList.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * A null list leaves the current contents and view untouched; either way the size after the
     * call is returned.
     */
    public int setProductList(ArrayList<DMProductEntity> list) {
        synchronized (SearchResultAdapter.this) {
            if (list != null) {
                mProductEntityList.clear();
                mProductEntityList.addAll(list);
                notifyDataSetChanged();
            }

            int iRet = mProductEntityList.size();

            return iRet;
        }
    }

    /**
     * Appends after the existing entries, so positions already shown keep their products; a null
     * list changes nothing, and the new total size is returned.
     */
    public int addProductList(ArrayList<DMProductEntity> list) {
        synchronized (SearchResultAdapter.this) {
            if (list != null) {
                mProductEntityList.addAll(list);
                notifyDataSetChanged();
            }

            int iRet = mProductEntityList.size();

            return iRet;
        }
    } 
    
    /**
     * getDimension returns the dimen resource in pixels; it is read again on every call.
     */
    private int getImageSize() {
        int size = (int) mParent.getResources().getDimension(R.dimen.dm_list_item_img_layout_width);
        return size;
    }

    private class ViewHolder {
        private RelativeLayout search_list_item_layout;
        private RoundAngleImageView image;
        private TextView name;
        private TextView price;
        private ImageView arrow;
        private ImageView proResource;
        private TextView description;
        private String productId;
        private View v;
    }
}
