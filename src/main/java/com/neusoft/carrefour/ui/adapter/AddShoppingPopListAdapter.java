/*
 * Lists the user's shopping lists in a pop-up activity as check rows, each marked by whether that
 * list already holds one given product. The activity passes the lists and a product id to the
 * constructor or to updateAdapter. getView inflates a row once through createView, which caches
 * the row's CheckedTextView in a ViewHolder tag, and bindView fills the row on every call.
 * bindView asks checkProductIsExist whether the row's list contains the product, and that answer
 * picks the row's text color and clickability.
 */
package com.neusoft.carrefour.ui.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.ui.AddShoppingPopActivity;

import java.util.ArrayList;

public class AddShoppingPopListAdapter extends BaseAdapter
{
    private AddShoppingPopActivity mParent;

    private LayoutInflater mInflater = null;

    private ArrayList<ShoppingListEntity> mAddShoppignPopEntityList = new ArrayList<ShoppingListEntity>();

    private String mProductId = "";

    public AddShoppingPopListAdapter(AddShoppingPopActivity parent, ArrayList<ShoppingListEntity> oPopEntityList,
            String productId)
    {
        mParent = parent;
        mInflater = LayoutInflater.from(parent);
        // A null list is replaced by an empty one, so getCount returns 0 instead of failing.
        if (oPopEntityList != null)
        {
            mAddShoppignPopEntityList = oPopEntityList;
        }
        else
        {
            mAddShoppignPopEntityList = new ArrayList<ShoppingListEntity>();
        }
        mProductId = productId;
    }

    @Override
    public int getCount()
    {
        return mAddShoppignPopEntityList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mAddShoppignPopEntityList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Recycled rows skip inflation: their ViewHolder tag from createView is reused, and only
        // bindView fills them again.
        if (convertView == null)
        {
            convertView = createView(position);
        }

        bindView(convertView, position);

        return convertView;
    }

    private View createView(int position)
    {
        View convertView = mInflater.inflate(R.layout.add_shopping_pop_list_item, null);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.checkView = (CheckedTextView) convertView.findViewById(R.id.text);
        viewHolder.checkView.setCheckMarkDrawable(R.drawable.add_shopping_check_bg);

        convertView.setTag(viewHolder);

        return convertView;
    }

    private void bindView(View v, int position)
    {
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        ShoppingListEntity shoppinglistItem = mAddShoppignPopEntityList.get(position);

        // textview
        viewHolder.checkView.setText(shoppinglistItem.rename);

        // 商品信息
        boolean existFlg = checkProductIsExist(shoppinglistItem);
        // Rows whose list already contains the product get the disabled text color and a clickable
        // check view. Rows without it are black and not clickable.
        if (existFlg)
        {
            viewHolder.checkView.setTextColor(mParent.getResources().getColor(R.color.all_desabled_text_color));
            viewHolder.checkView.setClickable(true);
        }
        else
        {
            viewHolder.checkView.setTextColor(Color.BLACK);
            viewHolder.checkView.setClickable(false);
        }
    }

    private class ViewHolder
    {
        private CheckedTextView checkView;
    }

    public void updateAdapter(ArrayList<ShoppingListEntity> oPopEntityList, String productId)
    {
        // The new list and id are used from the next bind on; notifyDataSetChanged makes the list
        // rebind its visible rows against them.
        mAddShoppignPopEntityList = oPopEntityList;
        mProductId = productId;

        notifyDataSetChanged();
    }

    private boolean checkProductIsExist(ShoppingListEntity shoppinglistItem)
    {
        boolean existFlg = false;

        // Linear scan that stops at the first product whose id equals mProductId; a null
        // productList counts as not containing it. Example: product ids [a, b] with mProductId b
        // return true on the second pass.
        if (shoppinglistItem.productList != null)
        {
            for (int i = 0; i < shoppinglistItem.productList.size(); i++)
            {
                if (shoppinglistItem.productList.get(i).productId.equals(mProductId))
                {
                    existFlg = true;
                    break;
                }
            }
        }

        return existFlg;
    }
}
