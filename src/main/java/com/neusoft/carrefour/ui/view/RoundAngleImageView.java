/*
 * Draws the image clipped to a rounded rectangle the size of the view, with separate horizontal
 * and vertical corner radii, so corners can be elliptical. The radii come from XML attributes or
 * default to 5 dp.
 */
package com.neusoft.carrefour.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.neusoft.carrefour.R;

/**
 * 圆角图片：以 roundWidth × roundHeight 的圆角裁剪后再绘制图片
 */
public class RoundAngleImageView extends ImageView {
	private int mRoundWidth = 5;
	private int mRoundHeight = 5;
	private final Path mPath = new Path();
	private final RectF mRect = new RectF();

	public RoundAngleImageView(Context context) {
		super(context);
		init(context, null);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
			mRoundWidth = a.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundWidth, mRoundWidth);
			mRoundHeight = a.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundHeight, mRoundHeight);
			a.recycle();
		} else {
			float density = context.getResources().getDisplayMetrics().density;
			// Without attributes the default 5 is scaled to pixels, e.g. 10 px at density 2.0;
			// with attributes present but no radius attribute, the fallback stays 5 raw pixels.
			mRoundWidth = (int) (mRoundWidth * density);
			mRoundHeight = (int) (mRoundHeight * density);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 四个角按圆角裁剪，图片与背景之外的部分不绘制
		mRect.set(0, 0, getWidth(), getHeight());
		mPath.reset();
		mPath.addRoundRect(mRect, mRoundWidth, mRoundHeight, Path.Direction.CW);
		// Saving and restoring around the clip keeps it from affecting anything drawn after this
		// view's content.
		int iSave = canvas.save();
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restoreToCount(iSave);
	}
}
