/*
 * Base activity for inventory screens. It stacks a caller-supplied content view, a seek bar strip
 * and a bottom toolbar into one root layout, and sizes the content view so the other two fit on
 * the screen. onCreate must run first because it sets the root layout and finds the container.
 * Subclasses then call setContent with their own view. The seek bar and toolbar wrappers are kept
 * in protected fields, so subclasses can wire listeners and icons once setContent returns.
 */
package com.neusoft.carrefour.ui.inventory.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.ui.BaseActivity;

import java.lang.reflect.Field;

public class BaseInventoryFragmentActivity extends BaseActivity {

    private final static boolean LOG = false;

    protected BaseInventoryTitleLayout mInventoryTitleLayout;

    protected BaseInventorySeekBarLayout mInventorySeekBarLayout;

    protected BaseInventoryBottomLayout mInventoryButtomLayout;

    private LinearLayout baseBottomLayoutRoot;

    private LinearLayout.LayoutParams mLayoutParams;

    /**
     * the height of screen
     */
    private int mScreenHeight;

    /**
     * status bar height
     */
    private int mStatusBarHeight = 50;

    /**
     * Pixel sizes read from dimension resources in setContent; each float from getDimension is
     * truncated to int.
     */
    private int mViewMarginTop;

    private int mViewMarginBottom;

    private int mSeekBarHeight;

    private int mSeekBarMarginBottom;

    /**
     * Height given to the caller's content view; it is set only by setContent.
     */
    private int mInventoryViewHeight;

    private int mInventoryButtonHeight;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.inventory_base_layout_root);
        // setContent adds its children to this container, so calling it before onCreate would hit
        // a null field.
        baseBottomLayoutRoot = (LinearLayout) findViewById(R.id.base_layout_root);

    }

    /**
     * Adds the view with a computed fixed height, then appends new seek bar and toolbar wrappers
     * after it in that order; a second call adds another set of children and replaces the wrapper
     * fields.
     */
    protected void setContent(View view) {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenHeight = dm.heightPixels;

        mViewMarginTop = (int) getResources().getDimension(R.dimen.inventlist_layout_margin_top);

        // read the system status bar height through the internal dimension resource
        try {
            // The internal dimen field holds a resource id, which getDimensionPixelSize turns into
            // pixels; any failure along the way keeps the default of 50 pixels.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            mStatusBarHeight = getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            Log.d("inventory_base", "get status bar height fail");
            e1.printStackTrace();
        }

        // compute the height of inventory listview
        mViewMarginBottom = (int) getResources().getDimension(R.dimen.inventlist_layout_margin_bottom);
        mSeekBarHeight = (int) getResources().getDimension(R.dimen.inventlist_seekbar_height);
        mSeekBarMarginBottom = (int) getResources().getDimension(R.dimen.inventlist_seekbar_margin_bottom);
        // The bottom menu margin is counted here because the toolbar is added later with no margin
        // of its own.
        mInventoryButtonHeight = (int) getResources().getDimension(R.dimen.inventlist_bottom_height)
        		+ (int) getResources().getDimension(R.dimen.bottom_menu_margin_bottom);
        // For example, an 800-pixel screen with top 10, bottom 10, seek bar 30, seek bar margin 5,
        // toolbar plus margin 60 and status bar 50 leaves 800-10-10-30-5-60-50 = 635 pixels.
        mInventoryViewHeight = mScreenHeight - mViewMarginBottom - mSeekBarHeight - mSeekBarMarginBottom
                - mInventoryButtonHeight - mViewMarginTop - mStatusBarHeight;

        mLayoutParams = new LinearLayout.LayoutParams((int) getResources().getDimension(
                R.dimen.inventlist_layout_width), mInventoryViewHeight);
        // The same margins that were subtracted above are applied here, so the view and its
        // margins fill exactly the space left for them.
        mLayoutParams.topMargin = mViewMarginTop;
        mLayoutParams.bottomMargin = mViewMarginBottom;

        baseBottomLayoutRoot.addView(view, mLayoutParams);

        // add seek bar layout to this activity
        mInventorySeekBarLayout = new BaseInventorySeekBarLayout(this);
        LinearLayout.LayoutParams mSeekbarLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Matches the margin already reserved in the height sum.
        mSeekbarLayoutParams.bottomMargin = mSeekBarMarginBottom;
        baseBottomLayoutRoot.addView(mInventorySeekBarLayout.getSeekBarView(), mSeekbarLayoutParams);

        // add bottom toolbar layout
        mInventoryButtomLayout = new BaseInventoryBottomLayout(this);
        LinearLayout.LayoutParams mInventoryButtomParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Added last, so the toolbar follows the seek bar in the root's child order.
        baseBottomLayoutRoot.addView(mInventoryButtomLayout.getView(), mInventoryButtomParams);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
