/*
 * Shows the content of a small popup for a shopping list that is syncing, with two text actions.
 * "Cancel sync" only notifies the OnCancelListener and leaves the dialog open, while the hide
 * action animates the dialog out. The back key hides the dialog on release after a press, and
 * touches at or above the top edge hide it too.
 */
package com.neusoft.carrefour.ui.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.ui.dialog.PopupDialog;
import com.neusoft.carrefour.util.ScreenUtils;

public class ShoppingListSyncCancelDialogView extends LinearLayout {
	public static final String TAG = "ShoppingListSyncCancelDialogView";

	private Context mContext;
	private PopupDialog mPopDialog;
	private TextView mCancelTv;
	private TextView mHideTv;
	private OnCancelListener mCancelListener;
	
	public ShoppingListSyncCancelDialogView(Context context, PopupDialog popDialog) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.share_dialog_sync_cancel_layout, this);
		mContext = context;
		mPopDialog = popDialog;
		// Runs after inflation so that findViewById can resolve both text views.
		initView();
	}

	private void initView() {
		mCancelTv = (TextView)findViewById(R.id.cancel_sync);
		mCancelTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Does not hide the dialog; the listener must close it if that is wanted.
				if (mCancelListener != null) {
					mCancelListener.onCancel();
				}
			}
		});
		
		mHideTv = (TextView)findViewById(R.id.hide_dialog);
		mHideTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Animation shareOut = AnimationUtils.loadAnimation(mContext, R.anim.share_out);
				mPopDialog.hide(shareOut);
			}
		});
	}
	
	public void setOnCancelListener(OnCancelListener l) {
		mCancelListener = l;
	}
	
	public int getViewHeight() {
		// The popup takes 45.7% of the screen height: 1920 pixels gives 877.
		return (int) (ScreenUtils.getHeight()*0.457);
	}

	public int getViewWidth() {
		return ScreenUtils.getWidth();
	}

	
	/**
	 * Set on back-key press so that a release without a matching press, such as one left over from
	 * another window, does not hide the dialog.
	 */
	private boolean mIsKeyBackDown = false;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				mIsKeyBackDown = true;
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				if (mIsKeyBackDown) {
					mPopDialog.hide();
					// Cleared so that the next release needs a new press before it hides the
					// dialog again.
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
	    // A y of zero or less is a touch at or above the top edge; the event still reaches the
	    // children afterwards.
	    if (ev.getY() <= 0) 
	        mPopDialog.hide();
	    return super.dispatchTouchEvent(ev);
	}

	public interface OnCancelListener{
		public void onCancel();
	}
}
