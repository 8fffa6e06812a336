package com.neusoft.carrefour.ui.inventory.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.neusoft.carrefour.R;

/**
 * Wraps the inflated seek bar layout; the bar runs from 0 to MSEEKBARMAX.
 */
public class BaseInventorySeekBarLayout {

    // the host context for this view
    private Context mContext;

    /**
     * Instance field despite the constant-style name; each layout carries its own copy.
     */
    public final int MSEEKBARMAX = 100;

    private LinearLayout mSeekbar_layout;

    private SeekBar mSeekBar;

    public BaseInventorySeekBarLayout(Context context) {
        mContext = context;
        mSeekbar_layout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.inventory_seekbar_layout,
                null);
        mSeekBar = (SeekBar) mSeekbar_layout.findViewById(R.id.seekbar);
        // Set before any listener is attached, so callers see progress on the 0..100 scale.
        mSeekBar.setMax(MSEEKBARMAX);

    }

    /**
     * get the seek bar view
     * 
     * @return the seek bar Layout
     */
    public View getSeekBarView() {
        return mSeekbar_layout;
    }

    /**
     * get the seek bar seek bar maximum number
     * 
     * @return the seek bar maximum number
     */
    public int getSeekBarMax() {
        // Reads the bar itself, so it reflects any later setMax call, not only the constant.
        return mSeekBar.getMax();
    }

    /**
     * set the visibility of seekbar
     * 
     */
    public void setSeekBarVisibility(boolean isVisibility) {
        // INVISIBLE keeps the layout's height, which the host activity has already counted when
        // sizing the content above it.
        if (isVisibility) {
            mSeekbar_layout.setVisibility(View.VISIBLE);
        } else {
            mSeekbar_layout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * set seekbar listener
     * 
     * @param listener
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mSeekBar.setOnSeekBarChangeListener(listener);
    }

    /**
     * set the current seek bar progress by moving the slide of seek bar
     * 
     * @param progress the current progress value
     */
    public void setProgress(int progress) {
        // The SeekBar clamps values outside 0..max; with a listener set, a change here also
        // reaches onProgressChanged with fromUser false.
        mSeekBar.setProgress(progress);
    }

}
