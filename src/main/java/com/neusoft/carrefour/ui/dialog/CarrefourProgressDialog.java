/*
 * Wraps a spinner ProgressDialog. Callers set cancel and Back-key behaviour first, and the
 * settings are applied each time showProgressDialog runs. One dialog instance is reused across
 * shows until cancelProgressDialog discards it. The default key listener closes the dialog on Back
 * only when that is enabled. It returns true for every key, so every key press is consumed while
 * the dialog is showing.
 */
package com.neusoft.carrefour.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class CarrefourProgressDialog {

	private ProgressDialog mDialog = null;
	private Context mContext = null;
	private boolean mCancelable = false;
	private DialogInterface.OnCancelListener mOnCancelListener = null;
	private boolean mKeyBackable = false;
	private DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (mKeyBackable) {
					closeProgressDialog();
				}
			}
			return true;
		}
	};

	public CarrefourProgressDialog(Context context) {
		mContext = context;
	}

	/**
	 * Settings take effect on the next show; the cancel listener is attached only when cancelable
	 * is true.
	 */
	public void setOnCancelListener(boolean cancelable,
			DialogInterface.OnCancelListener listener) {
		mCancelable = cancelable;
		mOnCancelListener = listener;
	}

	public void setKeyBackable(boolean keyBackable) {
		mKeyBackable = keyBackable;
	}

	/**
	 * A null listener is not applied on show, so a reused dialog keeps the key listener it already
	 * had.
	 */
	public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
		mOnKeyListener = listener;
	}

	public void showProgressDialog(String strMsg) {

		// Dismisses any dialog already showing so the new message replaces it.
		closeProgressDialog();

		if (mDialog == null) {
			mDialog = new ProgressDialog(mContext);
		}

		mDialog.setMessage(strMsg);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		if (mCancelable && mOnCancelListener != null) {
			mDialog.setOnCancelListener(mOnCancelListener);
		}
		mDialog.setCancelable(mCancelable);
		if (mOnKeyListener != null) {
			mDialog.setOnKeyListener(mOnKeyListener);
		}
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
	}

	public void closeProgressDialog() {

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	/**
	 * Detaches both listeners before cancel, so the caller's cancel listener is not called here;
	 * then drops the instance so the next show builds a new dialog.
	 */
	public void cancelProgressDialog() {
		if (mDialog != null) {
			closeProgressDialog();
			mDialog.setOnKeyListener(null);
			mDialog.setOnCancelListener(null);
			mDialog.cancel();
		}
		mDialog = null;
	}

	public boolean isShowing() {
		return (mDialog != null && mDialog.isShowing());
	}

	public boolean getCancelable() {
		return mCancelable;
	}
}
