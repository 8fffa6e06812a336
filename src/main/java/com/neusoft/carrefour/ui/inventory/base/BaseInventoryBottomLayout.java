package com.neusoft.carrefour.ui.inventory.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.neusoft.carrefour.R;

/**
 * Wraps the inflated bottom tool bar and its four buttons so an activity can toggle, restyle and
 * wire them without touching view ids; the host adds getView() to its own layout.
 */
public class BaseInventoryBottomLayout {

    // the host context for this view
    private Context mContext;
    // the base tool bar
    private LinearLayout mInventoryButtom;
    // the edit button for edit list
    private Button mEditButton;
    // the navigation button for edit list
    private Button mNavigationButton;
    // the middle left button for edit list
    private Button mLeftMiddleButton;
    // the middle right button for edit list
    private Button mRightMiddleButton;

    public BaseInventoryBottomLayout(Context context) {
        mContext = context;
        // Inflated with a null parent, so the root's own layout params are dropped and the host
        // must supply params when it adds this view.
        mInventoryButtom = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.inventory_bottomarea_layout,
                null);
        mEditButton = (Button) mInventoryButtom.findViewById(R.id.edit);
        mNavigationButton = (Button) mInventoryButtom.findViewById(R.id.navigationbutton);
        mLeftMiddleButton = (Button) mInventoryButtom.findViewById(R.id.leftmiddlebutton);
        mRightMiddleButton = (Button) mInventoryButtom.findViewById(R.id.rightmiddlebutton);
        // Called last so an override can rely on every button field already being set; in this
        // class the call does nothing.
        updateMenuIcon();
    }

    /**
     * get the base bottom layout
     * 
     * @return the base tool bar
     */
    public View getView() {
        // Returns the same instance each time; a view can have only one parent, so add it to a
        // single container.
        return mInventoryButtom;
    }

    /**
     * get the edit button
     * 
     * @return the edit button for edit list
     */
    public Button getEditButton() {
        return mEditButton;
    }

    /**
     * get the navigation button
     * 
     * @return the navigation button for edit list
     */
    public Button getNavigationButton() {
        return mNavigationButton;
    }

    /**
     * get the middle left button
     * 
     * @return the middle left button for edit list
     */
    public Button getLeftMiddleButton() {
        return mLeftMiddleButton;
    }

    /**
     * get the middle right button
     * 
     * @return the middle right button for edit list
     */
    public Button getRightMiddleButton() {
        return mRightMiddleButton;
    }

    /**
     * set the navigation button enable: when enable is true,will change the
     * state and icon of the button
     * 
     * @param enable the state of navigation button
     */
    public void setNavigationButtonEnable(boolean enable) {
        // Background and enabled state change together so a disabled button never keeps the active
        // icon.
        if (enable) {
            mNavigationButton.setBackgroundResource(R.drawable.k_button_nav);
        } else {
            mNavigationButton.setBackgroundResource(R.drawable.nav_none);
        }

        // Disabling also stops click delivery to the listener set through
        // setNavigationButtonListener.
        mNavigationButton.setEnabled(enable);
    }

    /**
     * set the edit button enable: when enable is true,will change the state and
     * icon of the button
     * 
     * @param enable the state of edit button
     */
    public void setEditButtonEnable(boolean enable) {

        // Same pairing as the navigation button: the pen_none icon marks the disabled state.
        if (enable) {
            mEditButton.setBackgroundResource(R.drawable.k_button_edit);
        } else {
            mEditButton.setBackgroundResource(R.drawable.pen_none);
        }
        mEditButton.setEnabled(enable);
    }

    /**
     * method to set edit button visibility
     * 
     * @param isVisable
     */
    public void setEditButtonVisibility(boolean isVisable) {
        // Hiding uses INVISIBLE, not GONE, so the button keeps its space and the other buttons do
        // not shift.
        if (isVisable) {
            mEditButton.setVisibility(View.VISIBLE);
        } else {
            mEditButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * method to set navigation button visibility
     * 
     * @param isVisable
     */
    public void setNavigationButtonVisibility(boolean isVisable) {
        if (isVisable) {
            mNavigationButton.setVisibility(View.VISIBLE);
        } else {
            mNavigationButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * update the menu icon of the tool bar edit button
     */
    public void updateMenuIcon() {

    }

    /**
     * method to set left middle button visibility
     * 
     * @param isVisable
     */
    public void setLeftMiddleButtonVisibility(boolean isVisable) {
        if (isVisable) {
            mLeftMiddleButton.setVisibility(View.VISIBLE);
        } else {
            mLeftMiddleButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * method to set right middle button visibility
     * 
     * @param isVisable
     */
    public void setRightMiddleButtonVisibility(boolean isVisable) {
        if (isVisable) {
            mRightMiddleButton.setVisibility(View.VISIBLE);
        } else {
            mRightMiddleButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * method to set inventory bottom visibility
     * 
     * @param isVisable
     */
    public void setInventoryButtomVisiblity(boolean isVisable) {
        // INVISIBLE keeps the bar's height in the parent, which matters because the list height
        // above is computed with this bar's height subtracted.
        if (isVisable) {
            mInventoryButtom.setVisibility(View.VISIBLE);
        } else {
            mInventoryButtom.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * method to set edit button Background Resource
     * 
     * @param Resource
     */
    public void setEditButtonBackgroundResource(int Resource) {
        // Overrides whatever icon setEditButtonEnable chose, and the next call to that method
        // overrides it back.
        mEditButton.setBackgroundResource(Resource);
    }

    /**
     * method to set navigation button Background Resource
     * 
     * @param Resource
     */
    public void setNavigationButtonBackgroundResource(int Resource) {
        mNavigationButton.setBackgroundResource(Resource);
    }

    /**
     * method to set left middle button Background Resource
     * 
     * @param Resource
     */
    public void setLeftMiddleButtonBackgroundResource(int Resource) {
        mLeftMiddleButton.setBackgroundResource(Resource);
    }

    /**
     * method to set right middle button Background Resource
     * 
     * @param Resource
     */
    public void setRightMiddleButtonBackgroundResource(int Resource) {
        mRightMiddleButton.setBackgroundResource(Resource);
    }

    /**
     * method to set edit button listener
     * 
     * @param listener
     */
    public void setEditButtonListener(View.OnClickListener listener) {
        mEditButton.setOnClickListener(listener);
    }

    /**
     * method to set navigation button listener
     * 
     * @param listener
     */
    public void setNavigationButtonListener(View.OnClickListener listener) {
        mNavigationButton.setOnClickListener(listener);
    }

    /**
     * method to set left middle button listener
     * 
     * @param listener
     */
    public void setLeftMiddleButtonListener(View.OnClickListener listener) {
        mLeftMiddleButton.setOnClickListener(listener);
    }

    /**
     * method to set right middle button listener
     * 
     * @param listener
     */
    public void setRightMiddleButtonListener(View.OnClickListener listener) {
        mRightMiddleButton.setOnClickListener(listener);
    }

}
