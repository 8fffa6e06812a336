package com.neusoft.carrefour.ui.view.addressbook;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.neusoft.carrefour.ui.view.MyListView;

/**
 * MyListView whose rows are grouped by the header id of a StickyListHeadersAdapter: a header row
 * is put before each group (StickyListHeadersAdapterWrapper) and the header of the group at the top
 * stays drawn over the top of the list while its rows scroll under it.
 *
 * Item clicks reach the caller's listener with the positions the list would have without the
 * header rows (list header views counted, as usual); a click on a header row, or on the sticky
 * header, goes to the OnHeaderClickListener.
 *
 * The scroll listener is the one ListView keeps (MyListView sets itself); nothing is forwarded
 * from here, so a caller setting this list as its own scroll listener is harmless.
 */
public class StickyListHeadersListView extends MyListView {
	private static final String TAG = "StickyListHeadersListView";

	public interface OnHeaderClickListener {
		public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition,
				long headerId, boolean currentlySticky);
	}

	private StickyListHeadersAdapterWrapper mAdapterWrapper = null;
	private OnHeaderClickListener mOnHeaderClickListener = null;
	private boolean mDrawingListUnderStickyHeader = true;

	// The header drawn at the top, its item position and where its bottom is drawn.
	private View mStickyHeader = null;
	private int mStickyItemPosition = -1;
	private int mStickyHeaderBottom = -1;
	private boolean mHeaderDown = false;

	public StickyListHeadersListView(Context context) {
		super(context);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Only a StickyListHeadersAdapter gets header rows; any other adapter is shown as given,
		// with no sticky header and plain item clicks.
		if (adapter instanceof StickyListHeadersAdapter) {
			mAdapterWrapper = new StickyListHeadersAdapterWrapper((StickyListHeadersAdapter) adapter);
			super.setAdapter(mAdapterWrapper);
		} else {
			mAdapterWrapper = null;
			super.setAdapter(adapter);
		}
		// Dropped so getHeaderView is never handed a view made by the previous adapter as its
		// convertView.
		mStickyHeader = null;
	}

	/**
	 * The caller's adapter (getAdapter returns the wrapper with the header rows).
	 */
	public StickyListHeadersAdapter getWrappedAdapter() {
		return mAdapterWrapper == null ? null : mAdapterWrapper.getDelegate();
	}

	public void setOnHeaderClickListener(OnHeaderClickListener l) {
		mOnHeaderClickListener = l;
	}

	public void setDrawingListUnderStickyHeader(boolean drawingListUnderStickyHeader) {
		mDrawingListUnderStickyHeader = drawingListUnderStickyHeader;
		invalidate();
	}

	@Override
	public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
		if (listener == null) {
			super.setOnItemClickListener(null);
			return;
		}
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions outside the wrapper's rows (list header or footer views) reach the
				// caller unchanged.
				int iHeaders = getHeaderViewsCount();
				int iRow = position - iHeaders;
				if (mAdapterWrapper == null || iRow < 0 || iRow >= mAdapterWrapper.getCount()) {
					listener.onItemClick(parent, view, position, id);
					return;
				}
				int iItem = mAdapterWrapper.translatePosition(iRow);
				if (mAdapterWrapper.isHeader(iRow)) {
					if (mOnHeaderClickListener != null) {
						mOnHeaderClickListener.onHeaderClick(StickyListHeadersListView.this, view,
								iItem, mAdapterWrapper.getItemId(iRow), false);
					}
					return;
				}
				// The caller's item position, shifted back by the list header views, so the caller
				// never sees header-row positions.
				listener.onItemClick(parent, view, iHeaders + iItem, id);
			}
		});
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Recomputed on every draw, so the sticky header follows scrolling without a scroll
		// listener.
		updateStickyHeader();
		if (mStickyHeader != null && !mDrawingListUnderStickyHeader) {
			canvas.save();
			// Rows are cut off above the sticky header's bottom so they cannot show through it.
			canvas.clipRect(0, mStickyHeaderBottom, getWidth(), getHeight());
			super.dispatchDraw(canvas);
			canvas.restore();
		} else {
			super.dispatchDraw(canvas);
		}
		if (mStickyHeader != null) {
			canvas.save();
			// Puts the header's bottom at mStickyHeaderBottom. With a height of 40 and a bottom of
			// 30, the header starts at -10 and is partly pushed off the top.
			canvas.translate(getPaddingLeft(), mStickyHeaderBottom - mStickyHeader.getHeight());
			mStickyHeader.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Works out which group is at the top and how far the next group's header row pushes it up.
	 * No sticky header while a list header view (or nothing) is the first row.
	 */
	private void updateStickyHeader() {
		// Reset first, so every early return leaves isStickyHeaderShown false for the touch code.
		mStickyItemPosition = -1;
		int iFirstRow = getFirstVisiblePosition() - getHeaderViewsCount();
		if (mAdapterWrapper == null || getChildCount() == 0 || iFirstRow < 0
				|| iFirstRow >= mAdapterWrapper.getCount()) {
			mStickyHeaderBottom = -1;
			return;
		}
		View oFirst = getChildAt(0);
		// The group's own header row still fully shown: nothing to pin.
		if (mAdapterWrapper.isHeader(iFirstRow) && oFirst.getTop() >= getPaddingTop()) {
			mStickyHeaderBottom = -1;
			return;
		}
		mStickyItemPosition = mAdapterWrapper.translatePosition(iFirstRow);
		// The previous sticky view is passed back for reuse, as a convertView.
		mStickyHeader = mAdapterWrapper.getDelegate().getHeaderView(mStickyItemPosition, mStickyHeader, this);
		int iWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		// It is never added as a child, so it is measured and laid out by hand. It is as wide as
		// the list inside its padding, as tall as it wants, and drawn through the canvas
		// translate.
		mStickyHeader.measure(MeasureSpec.makeMeasureSpec(iWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int iHeight = mStickyHeader.getMeasuredHeight();
		mStickyHeader.layout(0, 0, iWidth, iHeight);

		int iBottom = getPaddingTop() + iHeight;
		// The next group's header row pushes the sticky one up.
		for (int i = 1; i < getChildCount(); i++) {
			int iRow = iFirstRow + i;
			if (iRow >= mAdapterWrapper.getCount()) {
				break;
			}
			if (mAdapterWrapper.isHeader(iRow)) {
				int iTop = getChildAt(i).getTop();
				// Only ever moves the bottom up; it never goes below the padding top plus the
				// header height.
				if (iTop < iBottom) {
					iBottom = iTop;
				}
				break;
			}
		}
		mStickyHeaderBottom = iBottom;
	}

	private boolean isStickyHeaderShown() {
		// A bottom of 0 or less means the header has been pushed fully off, or none was computed.
		return mStickyHeader != null && mStickyItemPosition >= 0 && mStickyHeaderBottom > 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A header click needs both the down and the up on the sticky header.
			mHeaderDown = isStickyHeaderShown() && ev.getY() <= mStickyHeaderBottom;
			break;
		case MotionEvent.ACTION_UP:
			if (mHeaderDown && isStickyHeaderShown() && ev.getY() <= mStickyHeaderBottom) {
				mHeaderDown = false;
				if (mOnHeaderClickListener != null) {
					mOnHeaderClickListener.onHeaderClick(this, mStickyHeader, mStickyItemPosition,
							mAdapterWrapper.getDelegate().getHeaderId(mStickyItemPosition), true);
				}
				// A tap on the sticky header is not a tap on the row under it.
				MotionEvent oCancel = MotionEvent.obtain(ev);
				oCancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(oCancel);
				// The obtained copy has to be recycled here; the original event belongs to the
				// caller.
				oCancel.recycle();
				return super.onTouchEvent(ev);
			}
			mHeaderDown = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mHeaderDown = false;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
