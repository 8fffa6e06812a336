/*
 * Builds a row of small dot indicators. createGalleryPrompt stores the activity and dot count,
 * rebuilds the dots and selects the first one. Later calls to setPromptIcon mark one dot as
 * selected and set the rest to normal. The dots sit in an inner LinearLayout, and each rebuild
 * makes it the only child of this layout.
 */
package com.neusoft.carrefour.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.neusoft.carrefour.R;

import java.util.ArrayList;

public class MainScreenAdvGalleryPrompt extends LinearLayout {

	private LinearLayout mPomptLinearLayout;

	private int mNum;

	private Activity mParent;

	private ArrayList<ImageView> mPromptList = new ArrayList<ImageView>();

	public MainScreenAdvGalleryPrompt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void createGalleryPrompt(Activity parent, int num) {
		mParent = parent;
		mNum = num;
		// Cleared first so that a repeated call does not keep image views from an earlier count.
		mPromptList.clear();
		initView();
	}

	private void initView() {
		mPomptLinearLayout = new LinearLayout(mParent);
		addPromptItem();

		setPromptIcon(0);
	}

	public void addPromptItem() {
		mPomptLinearLayout.removeAllViews();

		for (int n = 0; n < mNum; n++) {
			ImageView xx = new ImageView(mParent);

			LayoutParams ll = new LayoutParams(15, 15);
			if (n == 0) {
				ll.leftMargin = 14;
			} else {
				ll.leftMargin = 10;
			}
			xx.setLayoutParams(ll);
			mPromptList.add(xx);

			mPomptLinearLayout.addView(xx);
		}

		this.removeAllViews();

		this.addView(mPomptLinearLayout);
	}

	/**
	 * When dots exist, position must be below the dot count or get throws. With zero dots the
	 * method does nothing.
	 */
	public void setPromptIcon(int position) {
		if (mPromptList.size() > 0) {
			for (int m = 0; m < mPromptList.size(); m++) {
				if (m != position) {
					mPromptList.get(m).setImageResource(
							R.drawable.gallery_prompt_n);
				}
			}

			mPromptList.get(position).setImageResource(
					R.drawable.gallery_prompt_s);
		}
	}
}
