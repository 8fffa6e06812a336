/*
 * Shows a view as a dimmed, centred panel added straight to a WindowManager, with no Dialog
 * object. A createPopupDialog overload must run first to store the manager, the view and the
 * layout params. show and hide then add or remove that view. Exceptions from the window manager
 * are caught and printed. The show flag is set before the add or remove call, so it reflects the
 * last request.
 */
package com.neusoft.carrefour.ui.dialog;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;

public class PopupDialog {
	private WindowManager mWm = null;
	private LayoutParams mLp = null;
	private View mPopupDialog = null;
	private boolean mShowStatus = false;

	/**
	 * The x and y offsets are measured from the centre, because gravity is set to CENTER below.
	 */
	public void createPopupDialog(WindowManager wm, View popupDialog,
			int viewWidth, int viewHeight, int xpos, int ypos) {

		LayoutParams lp = new LayoutParams(viewWidth, viewHeight, xpos, ypos,
				LayoutParams.TYPE_APPLICATION_PANEL,
				LayoutParams.FLAG_ALT_FOCUSABLE_IM
						| LayoutParams.FLAG_DIM_BEHIND,
				PixelFormat.TRANSLUCENT);

		createPopupDialog(wm, popupDialog, lp);
	}

	public void createPopupDialog(WindowManager wm, View popupDialog,
			int viewWidth, int viewHeight) {

		LayoutParams lp = new LayoutParams(viewWidth, viewHeight, 0, 0,
				LayoutParams.TYPE_APPLICATION_PANEL,
				LayoutParams.FLAG_ALT_FOCUSABLE_IM
						| LayoutParams.FLAG_DIM_BEHIND,
				PixelFormat.TRANSLUCENT);

		createPopupDialog(wm, popupDialog, lp);
	}
	
	/**
	 * Fills the parent window, so the dim covers the whole screen behind the view.
	 */
	public void createPopupDialog(WindowManager wm, View popupDialog) {

		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0,
				LayoutParams.TYPE_APPLICATION_PANEL,
				LayoutParams.FLAG_ALT_FOCUSABLE_IM
						| LayoutParams.FLAG_DIM_BEHIND,
				PixelFormat.TRANSLUCENT);

		createPopupDialog(wm, popupDialog, lp);
	}

	private void createPopupDialog(WindowManager wm, View popupDialog,
			LayoutParams lp) {

		mWm = wm;
		mLp = lp;
		// FLAG_DIM_BEHIND uses this amount; 0.5 darkens the content behind the panel by half.
		mLp.dimAmount = 0.5f; // 对话框背景半暗
		mLp.gravity = Gravity.CENTER;
		mPopupDialog = popupDialog;
	}

	public void show() {
		try {
			mShowStatus = true;
			// Adding a view that is already attached throws; the catch prints the error, and the
			// flag set above still reads true.
			mWm.addView(mPopupDialog, mLp);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public void show(Animation anim) {
		try {
			mShowStatus = true;
			mWm.addView(mPopupDialog, mLp);
			// The animation is set after the view is added, so it starts on a view that is already
			// attached.
			if (anim != null) {
				mPopupDialog.setAnimation(anim);
				anim.startNow();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public void hide() {

		try {
			mShowStatus = false;
			mWm.removeView(mPopupDialog);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public void hide(Animation anim) {
		try {
			mShowStatus = false;
			if (anim != null) {
				mPopupDialog.setAnimation(anim);
				anim.startNow();
			}
			// The view is removed right after the animation starts, in the same call.
			mWm.removeView(mPopupDialog);
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	public boolean isShow() {
		return mShowStatus;
	}

	public WindowManager getWM() {
		return mWm;
	}

	/**
	 * Changes only the stored params, so it affects the next show and has no effect while the view
	 * is already attached.
	 */
	public void setCanceledOnTouchOutside(boolean cancel) {

		if (mLp != null) {
			if (cancel)
				mLp.flags |= LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
			else
				mLp.flags &= ~LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		}
	}
}
