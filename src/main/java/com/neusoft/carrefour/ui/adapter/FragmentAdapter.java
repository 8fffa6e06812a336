/*
 * Gives a view pager one InventoryListAndAFragment page for each shopping list plus one extra
 * page. Each page is created from its position and the whole list. With 3 lists the pager has 4
 * pages, at positions 0 to 3.
 */
package com.neusoft.carrefour.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.ui.fragment.InventoryListAndAFragment;

import java.util.ArrayList;

public class FragmentAdapter extends FragmentPagerAdapter {
	
	private ArrayList<ShoppingListEntity> mProductList;

	public FragmentAdapter(FragmentManager fm, ArrayList<ShoppingListEntity> ProductList) {
		super(fm);
		// Stored as given, so later changes to this list change the page count the pager sees.
		mProductList = ProductList;
	}

	  @Override
	  public Fragment getItem(int position) {
		  return InventoryListAndAFragment.newInstance(position, mProductList);
	  }

	  @Override
	  public int getCount() {
		  return mProductList.size()+1;
	    }
}
