/*
 * A list row layout that paints a count in white near its right edge, on top of its normal
 * drawing. setCurrentCount stores the number and invalidates the view so the next draw shows it.
 */
package com.neusoft.carrefour.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.neusoft.carrefour.R;

public class MyItemView extends RelativeLayout {

	private int currentCount = 0;

	public MyItemView(Context context) {
		super(context);
	}

	public MyItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCurrentCount(int x) {
		this.currentCount = x;
		this.invalidate();
	}

	/**
	 * Actually draw the view
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint textPain = new Paint();
		textPain.setColor(Color.WHITE);
		float textSize = this.getResources().getDimensionPixelSize(
				R.dimen.drag_list_count_font_size);
		float textMarginRightSingle = this
				.getResources()
				.getDimensionPixelSize(
						R.dimen.drag_list_count_font_margin_right_single);
		float textMarginRightDouble = this
				.getResources()
				.getDimensionPixelSize(
						R.dimen.drag_list_count_font_margin_right_double);
		textPain.setTextSize(textSize);
		// Counts of 10 and above use the double-digit right margin. All smaller values, including
		// zero and negatives, use the single-digit margin.
		if (currentCount >= 10) {
			// The baseline sits a third of the text size below the vertical middle, which roughly
			// centers the digits. For example, a height of 60 and a text size of 30 give a
			// baseline of 30 + 10 = 40.
			canvas.drawText(
					String.valueOf(currentCount),
					this.getWidth() - textMarginRightDouble,
					textSize / 3 + this.getHeight() / 2.0F,
					textPain);
		} else {
			canvas.drawText(
					String.valueOf(currentCount),
					this.getWidth() - textMarginRightSingle,
					textSize / 3 + this.getHeight() / 2.0F,
					textPain);
		}
	}
}
