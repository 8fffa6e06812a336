/*
 * Wraps an inflated title bar that holds a left button, a right button and a middle text view, and
 * gives callers setters for their visibility, backgrounds, text and click listeners. The
 * constructor inflates the layout and looks up all three children, so every setter depends on it
 * having run and on those ids being in the layout. The caller must attach getTitleView to a view
 * hierarchy itself.
 */
package com.neusoft.carrefour.ui.inventory.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.carrefour.R;

public class BaseInventoryTitleLayout {

    // the host context for this view
    private Context mContext;
    // the base title layout
    private LinearLayout mBaseTitleLayout;
    // the left button
    private Button mTitleLeftButton;
    // the right button
    private Button mTitleRightButton;
    // the middle content
    private TextView mTitleMiddleTextView;

    public BaseInventoryTitleLayout(Context context) {
        mContext = context;
        // With a null parent the inflated root gets no parent layout params; the caller supplies
        // them when it adds the view.
        mBaseTitleLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(
                R.layout.inventory_narrow_title_layout, null);
        mTitleLeftButton = (Button) mBaseTitleLayout.findViewById(R.id.title_left_button);
        mTitleRightButton = (Button) mBaseTitleLayout.findViewById(R.id.title_right_button);
        mTitleMiddleTextView = (TextView) mBaseTitleLayout.findViewById(R.id.title_middle_textview);
    }

    /**
     * get the title layout view
     * 
     * @return the title layout view
     */
    public View getTitleView() {
        return mBaseTitleLayout;
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so a hidden button keeps its space and the middle
     * text does not shift.
     */
    public void setTitleLeftButtonVisibility(boolean isVisibility) {
        if (isVisibility) {
            mTitleLeftButton.setVisibility(View.VISIBLE);
        } else {
            mTitleLeftButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setTitleRightButtonVisibility(boolean isVisibility) {
        if (isVisibility) {
            mTitleRightButton.setVisibility(View.VISIBLE);
        } else {
            mTitleRightButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setTitleMiddleTextViewVisibility(boolean isVisibility) {
        if (isVisibility) {
            mTitleMiddleTextView.setVisibility(View.VISIBLE);
        } else {
            mTitleMiddleTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resource is a drawable id passed straight to setBackgroundResource, where 0 removes the
     * background.
     */
    public void setTitleLeftButtonBackgroundResource(int Resource) {
        mTitleLeftButton.setBackgroundResource(Resource);
    }

    public void setTitleRightButtonBackgroundResource(int Resource) {
        mTitleRightButton.setBackgroundResource(Resource);
    }

    /**
     * Replaces the whole text and leaves the view's visibility as it was last set.
     */
    public void setTitleMiddleTextContent(String middleTextviewContent) {
        mTitleMiddleTextView.setText(middleTextviewContent);
    }

    /**
     * Each call replaces any listener set earlier on this button.
     */
    public void setTitleLeftButtonListener(View.OnClickListener listener) {
        mTitleLeftButton.setOnClickListener(listener);
    }

    public void setTitleRightButtonListener(View.OnClickListener listener) {
        mTitleRightButton.setOnClickListener(listener);
    }
}
