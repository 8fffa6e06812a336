/*
 * Draws multi-line text cut to the current maxLines and ending in "…" when it does not fit.
 * setMaxLines, a text change made from outside and a size change each mark the text stale. The
 * next onDraw then rebuilds the shown text from the saved full text before drawing. Layouts are
 * measured with the view's paint, line spacing and font padding, so the result wraps the same way
 * the view does.
 */
package com.neusoft.carrefour.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that keeps to maxLines on several lines and ends the shown text with "…" when the
 * full text does not fit (TextView itself ellipsizes only single lines).
 */
public class EllipsizingTextView extends TextView {
	private static final String TAG = "EllipsizingTextView";
	private static final String ELLIPSIS = "\u2026";

	private int mMaxLines;
	private String mFullText;
	private boolean mIsStale = false;
	/**
	 * Set while resetText writes the shortened text, so onTextChanged does not replace the saved
	 * full text with it.
	 */
	private boolean mProgrammaticChange = false;

	public EllipsizingTextView(Context context) {
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		mMaxLines = maxLines;
		// Without a positive maxLines, resetText shows the full text unchanged.
		mIsStale = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Only outside changes update mFullText; the ellipsized text this class sets itself must
		// not become the new source.
		if (!mProgrammaticChange) {
			mFullText = text == null ? "" : text.toString();
			mIsStale = true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mIsStale = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mIsStale) {
			resetText();
		}
		super.onDraw(canvas);
	}

	/**
	 * Cuts the full text after the last line allowed, then drops characters until the cut text with
	 * "…" fits in maxLines.
	 */
	private void resetText() {
		mIsStale = false;
		int iWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		String sShown = mFullText;
		if (mMaxLines > 0 && iWidth > 0) {
			Layout oLayout = createLayout(mFullText, iWidth);
			if (oLayout.getLineCount() > mMaxLines) {
				// For example, with maxLines 2 and text that wraps to 4 lines, the cut ends at the
				// end of the second line; trimming drops the space at the break.
				String sCut = mFullText.substring(0, oLayout.getLineEnd(mMaxLines - 1)).trim();
				// Adding "…" can push the text onto one more line, so characters are removed one
				// at a time until it fits; an empty cut ends the loop and leaves only "…".
				while (sCut.length() > 0
						&& createLayout(sCut + ELLIPSIS, iWidth).getLineCount() > mMaxLines) {
					sCut = sCut.substring(0, sCut.length() - 1);
				}
				sShown = sCut + ELLIPSIS;
			}
		}
		// Setting the text only when it differs avoids a text change, and the layout and redraw it
		// brings, on every draw.
		if (!sShown.equals(getText().toString())) {
			mProgrammaticChange = true;
			try {
				setText(sShown);
			} finally {
				mProgrammaticChange = false;
			}
		}
	}

	private Layout createLayout(String sText, int iWidth) {
		return StaticLayout.Builder.obtain(sText, 0, sText.length(), getPaint(), iWidth)
				.setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
				.setIncludePad(getIncludeFontPadding()).build();
	}
}
