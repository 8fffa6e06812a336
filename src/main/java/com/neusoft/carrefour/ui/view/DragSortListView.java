package com.neusoft.carrefour.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.neusoft.carrefour.R;

/**
 * Product list with the "slipping" gesture: a row dragged leftwards shows a count that grows with
 * the travel, and on release the row snaps back and the SlippingListener gets the row and the count
 * (the quantity to put into a shopping list). Pull-to-refresh and load-more come from MyListView.
 * Only the slipping part of the drag-sort list is used by the app; the other styleable attributes
 * are accepted and ignored.
 */
public class DragSortListView extends MyListView {
	private static final String TAG = "DragSortListView";
	private static final boolean LOG = false;

	/** Movement below this many pixels in both directions is not judged yet. */
	private static final int C_SLOP = 10;
	/** Count reached when the row has travelled its full way (3/4 of its width). */
	private static final int C_MAX_COUNT = 10;

	/**
	 * Called when a slide ends.
	 * position: the row's list position, counted as in OnItemClickListener (header rows included).
	 * count: the quantity chosen by the slide, 0 when nothing was chosen.
	 */
	public interface SlippingListener {
		public void done(int position, int count);
	}

	private SlippingListener mSlippingListener = null;
	private boolean mSlippingEnabled = true;

	// -1 not judged, 0 vertical, 1 horizontal
	private int m_iDragStatus = -1;
	private float m_fDownX = 0;
	private float m_fDownY = 0;
	private int m_iSlipPosition = INVALID_POSITION;
	private View m_oSlipRow = null;
	private int m_iSlippingCount = 0;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragSortListView);
			mSlippingEnabled = a.getBoolean(R.styleable.DragSortListView_slipping_enabled, true);
			a.recycle();
		}
	}

	public void setSlippingListener(SlippingListener l) {
		mSlippingListener = l;
	}

	/**
	 * The adapter the caller set (MyListView keeps it, not ListView's header wrapper).
	 */
	public ListAdapter getInputAdapter() {
		return getAdapter();
	}

	/**
	 * Quantity for a leftward travel on a row of the given width: 0 for no travel, growing with the
	 * travel up to C_MAX_COUNT at 3/4 of the width.
	 */
	public static int computeSlippingCount(int rowWidth, int leftwardTravelPx) {
		// For example, a 400 px row gives a full travel of 300. A travel of 150 gives 150*10/300 =
		// 5, a travel of 29 gives 0 from integer division, and 300 or more gives 10. A row under 2
		// px wide always gives 0.
		int iMaxTravel = rowWidth * 3 / 4;
		if (leftwardTravelPx <= 0 || iMaxTravel <= 0) {
			return 0;
		}
		if (leftwardTravelPx > iMaxTravel) {
			leftwardTravelPx = iMaxTravel;
		}
		return leftwardTravelPx * C_MAX_COUNT / iMaxTravel;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mSlippingEnabled || mSlippingListener == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Every new touch starts undecided with count 0.
			m_iDragStatus = -1;
			m_iSlippingCount = 0;
			m_fDownX = event.getX();
			m_fDownY = event.getY();
			m_iSlipPosition = pointToPosition((int) m_fDownX, (int) m_fDownY);
			// Only adapter rows can slip; header and footer rows get no row. The child index is
			// the position minus the first visible position.
			m_oSlipRow = isItemPosition(m_iSlipPosition)
					? getChildAt(m_iSlipPosition - getFirstVisiblePosition()) : null;
			break;
		case MotionEvent.ACTION_MOVE:
			// Once the gesture is judged vertical it stays vertical until the finger lifts.
			if (m_oSlipRow == null || 0 == m_iDragStatus) {
				break;
			}
			int xDirect = (int) Math.abs(m_fDownX - event.getX());
			int yDirect = (int) Math.abs(m_fDownY - event.getY());
			if (-1 == m_iDragStatus) {
				if (xDirect < C_SLOP && yDirect < C_SLOP) {
					break;
				}
				// A tie counts as vertical: the list scrolls as usual.
				if (xDirect <= yDirect) {
					m_iDragStatus = 0;
					break;
				}
				m_iDragStatus = 1;
				// The list stops its own tap/scroll tracking for this gesture.
				MotionEvent oCancel = MotionEvent.obtain(event);
				oCancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(oCancel);
				oCancel.recycle();
			}
			// Leftward travel is positive. Rightward travel is clamped to 0 in slip.
			slip(m_oSlipRow, (int) (m_fDownX - event.getX()));
			// Consumed, so the list does not scroll during a horizontal slide.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (1 == m_iDragStatus) {
				// Copied before the reset, because slip(oRow, 0) recomputes m_iSlippingCount to 0.
				View oRow = m_oSlipRow;
				int iPosition = m_iSlipPosition;
				int iCount = m_iSlippingCount;
				slip(oRow, 0);
				m_iDragStatus = -1;
				m_oSlipRow = null;
				m_iSlippingCount = 0;
				// Passed on so MyListView ends its touch tracking; the list is no longer tapping.
				super.onTouchEvent(event);
				// Called after all state is reset, so the listener may change the adapter. A row
				// slid back to its start reports 0.
				mSlippingListener.done(iPosition, iCount);
				return true;
			}
			// Undecided and vertical gestures end here and go to the list unchanged.
			m_iDragStatus = -1;
			m_oSlipRow = null;
			break;
		}
		return super.onTouchEvent(event);
	}

	private boolean isItemPosition(int position) {
		ListAdapter oAdapter = getAdapter();
		if (position == INVALID_POSITION || oAdapter == null) {
			return false;
		}
		int iIndex = position - getHeaderViewsCount();
		return iIndex >= 0 && iIndex < oAdapter.getCount();
	}

	/**
	 * Moves the row content leftwards by travel (0 puts it back), the badge a third as far the
	 * other way, and shows the count.
	 */
	private void slip(View oRow, int travel) {
		if (oRow == null) {
			return;
		}
		int iWidth = oRow.getWidth();
		if (travel < 0) {
			travel = 0;
		}
		// Caps the travel at 3/4 of the row width, where the count reaches C_MAX_COUNT.
		if (travel > iWidth * 3 / 4) {
			travel = iWidth * 3 / 4;
		}
		m_iSlippingCount = computeSlippingCount(iWidth, travel);

		// The content view has one of two ids depending on the row layout. Rows with neither only
		// move the badge and update the count.
		View oContent = oRow.findViewById(R.id.dm_list_item_layout);
		if (oContent == null) {
			oContent = oRow.findViewById(R.id.search_list_item_layout);
		}
		if (oContent != null) {
			oContent.setTranslationX(-travel);
		}
		View oBadge = oRow.findViewById(R.id.number_bg);
		if (oBadge != null) {
			// The badge moves right a third as far, e.g. 300 px left gives 100 px right.
			oBadge.setTranslationX(travel / 3);
		}
		View oCount = oRow.findViewById(R.id.product_count_view);
		if (oCount instanceof MyItemView) {
			((MyItemView) oCount).setCurrentCount(m_iSlippingCount);
		}
	}
}
