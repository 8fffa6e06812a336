/*
 * Builds the small bar shown for a map zone. The bar holds a name, an optional icon with its
 * divider, and an arrow whose click handler the caller supplies. The owning PopupDialog is passed
 * in so the bar can hide it itself, on the back key or on a touch outside. Width and height
 * getters let the caller size the popup around the current content.
 */
package com.neusoft.carrefour.ui.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.carrefour.R;

/**
 * 店内地图上双击区域后弹出的小条：区域名、可选的"惠"图标、开始导航到该区域的箭头按钮。
 * 通过 PopupDialog 显示，返回键或点在条外时关闭。
 */
public class ZoneButtonBarDialogView extends LinearLayout {
	public static final String TAG = "ZoneButtonBarDialogView";

	private PopupDialog mPopDialog;
	private ImageView mHuiIv;
	private ImageView mLine1Iv;
	private TextView mNameTv;
	private ImageView mArrowIv;
	private int mImageSize;

	public ZoneButtonBarDialogView(Context context, PopupDialog popDialog) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's children directly to this
		// LinearLayout, so initView can find them and must run after this call.
		inflater.inflate(R.layout.zone_buttonbar_dialog_layout, this);
		mPopDialog = popDialog;
		// Base unit for both size getters: the height equals it, and the width never falls below
		// six times it.
		mImageSize = context.getResources().getDimensionPixelSize(R.dimen.zone_buttonbar_dialog_image_size);
		initView();
	}

	private void initView() {
		mHuiIv = (ImageView) findViewById(R.id.zone_buttonbar_dialog_hui_imageview);
		mLine1Iv = (ImageView) findViewById(R.id.zone_buttonbar_dialog_line1_imageview);
		mNameTv = (TextView) findViewById(R.id.zone_buttonbar_dialog_name_textview);
		mArrowIv = (ImageView) findViewById(R.id.zone_buttonbar_dialog_arrow_imageview);
	}

	public void setArrowOnClickListener(View.OnClickListener l) {
		mArrowIv.setOnClickListener(l);
	}

	/** "惠"图标和它后面的分隔线一起显示或隐藏 */
	public void setHuiVisibility(int visibility) {
		// Any value other than VISIBLE, INVISIBLE included, becomes GONE, so the row closes up and
		// the two views take no space.
		int iVisibility = (visibility == View.VISIBLE) ? View.VISIBLE : View.GONE;
		mHuiIv.setVisibility(iVisibility);
		mLine1Iv.setVisibility(iVisibility);
	}

	public void setNameText(String name) {
		mNameTv.setText(name);
	}

	public String getNameText() {
		return mNameTv.getText().toString();
	}

	public int getDialogWidth() {
		// Measures with no width limit, so the result is the natural width of the current content;
		// call it after setNameText and setHuiVisibility. With an image size of 40 px and a
		// natural width of 200 px, the result is 240 px.
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// 名称长短不定，留出三个图标宽度之外的文字空间
		return Math.max(getMeasuredWidth(), mImageSize * 6);
	}

	public int getDialogHeight() {
		return mImageSize;
	}

	/**
	 * Set on a back-key down and cleared when the popup is hidden on the matching up, so an up
	 * whose down went elsewhere does not close the popup.
	 */
	private boolean mIsKeyBackDown = false;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;

		// Back-key events are always consumed here, both down and up; every other key goes through
		// normal dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				mIsKeyBackDown = true;
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				if (mIsKeyBackDown) {
					mPopDialog.hide();
					mIsKeyBackDown = false;
				}
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}

		return ret;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 点在条外（窗口外）时关闭
		if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
			mPopDialog.hide();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
