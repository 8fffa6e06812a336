/*
 * Backs a list of second-level product categories, one row per entity in the caller's list,
 * showing the category name and its product count. getView reuses a recycled row when one is
 * passed in. Otherwise it inflates a new row and caches its two text views in a ViewHolder stored
 * as the row's tag, then binds the entity at that position. Tapping a row opens one of two screens
 * for that category, chosen by the isAllProduct flag fixed at construction: the all-products
 * listing, or the DM class listing, which also receives the current DM id.
 */
package com.neusoft.carrefour.ui.adapter;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.ProductCategoryEntity;
import com.neusoft.carrefour.ui.AllProductListActivity;
import com.neusoft.carrefour.ui.BaseActivity;
import com.neusoft.carrefour.ui.DMClassListActivity;

import java.util.ArrayList;

public class ProductSecondLevelCategoryAdapter extends BaseAdapter {
    
    private ArrayList<ProductCategoryEntity> mAllProductCategoryList = new ArrayList<ProductCategoryEntity>();
    private LayoutInflater mInflater = null;
    private boolean LOG = true;
    private String TAG = "ProductSecondLevelCategoryAdapter";

    private String mCurrentDmId = "";
    
    private boolean mIsAllProduct = false;
    
    private BaseActivity parentActivity;
    
    /**
     * The caller's list is stored by reference, not copied, so changes the caller makes to it
     * appear on the next getCount or getView; telling the view to refresh is left to the caller.
     */
    public ProductSecondLevelCategoryAdapter(BaseActivity mActivity, ArrayList<ProductCategoryEntity> productList, String currentDmId, boolean isAllProduct) {
        mInflater = LayoutInflater.from(mActivity);  
        mAllProductCategoryList = productList;
        mCurrentDmId = currentDmId;
        mIsAllProduct = isAllProduct;
        parentActivity = mActivity;
    }
    
    @Override
    public int getCount() {
        return mAllProductCategoryList.size();
    }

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
        // A recycled row already carries its ViewHolder tag from createChildView, so only new rows
        // need inflating before the shared bind step.
        if(convertView == null) {
            convertView = createChildView(position);
        }
        
        bindChildView(convertView, position);
        
        return convertView;
    }
   
    private View createChildView(int position) {
        ViewHolder viewHolder = new ViewHolder();
        View convertView = mInflater.inflate(R.layout.product_second_level_category_item, null);
        
        viewHolder.categoryName = (TextView) convertView.findViewById(R.id.second_level_item_name);
        viewHolder.categoryNum = (TextView) convertView.findViewById(R.id.second_level_item_num);
        
        // The count view is hidden once, when the row is created; the flag never changes after
        // construction, so recycled rows keep the right visibility.
        if(mIsAllProduct) {
            viewHolder.categoryNum.setVisibility(View.GONE);
        }
        viewHolder.v = convertView;
        
        convertView.setTag(viewHolder);
        return convertView;
    }

    private void bindChildView(View v, int position) {
        Log.e(TAG, "position " + position);
        
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        final ProductCategoryEntity entity = mAllProductCategoryList.get(position);
        
        // productCount is a String, so setText shows it as text rather than treating it as a
        // resource id. A count of two or more characters, such as "12", switches the badge to the
        // wider background.
        viewHolder.categoryNum.setText(entity.productCount);
        if (entity.productCount.length() > 1) {
            viewHolder.categoryNum.setBackgroundResource(R.drawable.slidemenu_number_bg_large);
        }
        viewHolder.categoryName.setText(entity.prodcutCategoryName);
        
        // The listener is replaced on every bind, so a recycled row opens the entity now at its
        // position rather than the one it first showed.
        viewHolder.v.setOnClickListener(new View.OnClickListener(){
            
            @Override 
            public void onClick(View v) {
                if(mIsAllProduct) {
                    Intent intent = new Intent(parentActivity, AllProductListActivity.class);
                    // Both target screens read the category id and title from these same extra
                    // keys.
                    intent.putExtra("productCategoryId", entity.productCategoryId);
                    intent.putExtra("StartActivityTitle", entity.prodcutCategoryName);
                    parentActivity.startActivity(intent);
                    
                } else {
                    Intent intent = new Intent(parentActivity, DMClassListActivity.class);
                    intent.putExtra("productCategoryId", entity.productCategoryId);
                    intent.putExtra("StartActivityTitle", entity.prodcutCategoryName);
                    intent.putExtra("dmId", mCurrentDmId);
                    parentActivity.startActivity(intent);
                }
            }
            
        });
    }
    
    private class ViewHolder {
        private TextView categoryName;
        private TextView categoryNum;
        private View v;
    }
}
