/*
 * A TextView that draws its text rotated 45 degrees. The pivot comes from a pair of dimensions
 * chosen by the digit count of the value given to setDays.
 */
package com.neusoft.carrefour.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.neusoft.carrefour.R;

public class MyTextView extends TextView {
	private int mDays;

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Resources r = this.getResources();

		// 1 uses the lastday pivot, 2 to 9 singleday, 10 to 99 doubleday, and 100 to 999 threeday.
		// Zero, negatives and values over 999 also use threeday.
		if (1 == mDays) {

			canvas.rotate(45, r
					.getDimension(R.dimen.dm_sale_date_lastday_width), r
					.getDimension(R.dimen.dm_sale_date_lastday_height));
		} else if (1 < mDays && mDays < 10) {
			canvas.rotate(45, r
					.getDimension(R.dimen.dm_sale_date_singleday_width), r
					.getDimension(R.dimen.dm_sale_date_singleday_height));
		} else if (10 <= mDays && mDays <= 99) {
			canvas.rotate(45, r
					.getDimension(R.dimen.dm_sale_date_doubleday_width), r
					.getDimension(R.dimen.dm_sale_date_doubleday_height));
		} else if (99 < mDays && mDays <= 999) {
			canvas.rotate(45, r
					.getDimension(R.dimen.dm_sale_date_threeday_width), r
					.getDimension(R.dimen.dm_sale_date_threeday_height));
		} else {
			canvas.rotate(45, r
					.getDimension(R.dimen.dm_sale_date_threeday_width), r
					.getDimension(R.dimen.dm_sale_date_threeday_height));
		}
		// Rotating before the base draw makes the text itself appear turned.
		super.onDraw(canvas);
	}

	/**
	 * Does not invalidate, so the value takes effect at the next draw.
	 */
	public void setDays(int days) {
		mDays = days;
	}
}
