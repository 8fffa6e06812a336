/*
 * Content view for a PopupDialog that shows a title and a single-choice list. It closes on its
 * close button, on the back key or on a touch outside. The choice position, choice icon and row
 * click listener are kept in fields, so they can be set before or after setData. setData copies
 * all three into each new adapter, and each setter also updates an existing adapter.
 */
package com.neusoft.carrefour.ui.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.ui.adapter.VerticalListDialogAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * 带标题的单选列表对话框，通过PopupDialog显示；行由VerticalListDialogAdapter生成。
 */
public class VerticalListDialogView extends LinearLayout {
	public static final String TAG = "VerticalListDialogView";

	private PopupDialog mPopDialog;
	private TextView mTitleTv;
	private ListView mListView;
	private View mCloseBtn;
	private VerticalListDialogAdapter mAdapter;
	/**
	 * Row index shown as chosen; defaults to the first row.
	 */
	private int mChoicePosition = 0;
	/**
	 * -1 is passed to the adapter until a real icon id is set.
	 */
	private int mChoiceIconId = -1;
	private View.OnClickListener mItemClickListener;
	private boolean mIsKeyBackDown = false;

	public VerticalListDialogView(Context context, PopupDialog popDialog) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.vertical_list_dialog_layout, this);
		mPopDialog = popDialog;
		initView();
	}

	private void initView() {
		mTitleTv = (TextView) findViewById(R.id.title);
		mListView = (ListView) findViewById(R.id.vertical_list_dialog_list_layout);
		mCloseBtn = findViewById(R.id.vertical_list_dialog_close_btn);
		mCloseBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopDialog.hide();
			}
		});
	}

	public void setTitle(String title) {
		if (mTitleTv != null) {
			mTitleTv.setText(title);
		}
	}

	/**
	 * 设置列表数据（每行的文字取key "name"）
	 */
	public VerticalListDialogView setData(ArrayList<Map<String, String>> data) {
		// Each call builds a fresh adapter, so earlier choice settings carry over only through the
		// fields.
		mAdapter = new VerticalListDialogAdapter(getContext(), data);
		mAdapter.setChoiceIconId(mChoiceIconId);
		mAdapter.setChoicePosition(mChoicePosition);
		mAdapter.setOnItemClickListener(mItemClickListener);
		mListView.setAdapter(mAdapter);
		return this;
	}

	public VerticalListDialogView setChoicePosition(int position) {
		mChoicePosition = position;
		if (mAdapter != null) {
			mAdapter.setChoicePosition(position);
		}
		return this;
	}

	public VerticalListDialogView setChoiceIconId(int id) {
		mChoiceIconId = id;
		if (mAdapter != null) {
			mAdapter.setChoiceIconId(id);
			mAdapter.notifyDataSetChanged();
		}
		return this;
	}

	/**
	 * 行点击监听；行的ViewHolder（tag）中有位置和数据
	 */
	public void setOnItemClickListener(View.OnClickListener l) {
		mItemClickListener = l;
		if (mAdapter != null) {
			mAdapter.setOnItemClickListener(l);
			// 已生成的行不会再取监听，重新生成
			mListView.setAdapter(mAdapter);
		}
	}

	/**
	 * For example, a 1080 px wide screen gives 918 px.
	 */
	public int getDialogWidth() {
		// 屏幕宽度的85%
		return (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
	}

	public int getDialogHeight() {
		return WindowManager.LayoutParams.WRAP_CONTENT;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;

		// Every back event is consumed, since ret stays true. The dialog hides only on an UP that
		// follows a DOWN seen here, so a lone key-up is ignored.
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
		// 点击对话框以外的区域时关闭
		if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
			mPopDialog.hide();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
