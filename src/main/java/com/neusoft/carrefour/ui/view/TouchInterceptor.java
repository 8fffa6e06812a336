/*
 * A ListView whose rows can be reordered by dragging a visible sort handle inside the row. A down
 * event on the handle starts the drag in onInterceptTouchEvent. From then on mFirstDragPos is
 * valid, and onTouchEvent receives the gesture. The row is hidden and a snapshot bitmap of it is
 * drawn in dispatchDraw, following the finger; near the top or bottom edge the list scrolls. On
 * release the drag ends first. DropListener then gets the start index and the adapter index under
 * the finger, both counted without header rows.
 */
package com.neusoft.carrefour.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.neusoft.carrefour.R;

/**
 * 可拖动排序的ListView：按住行中的排序按钮（shoppinglist_image_sort）上下拖动，
 * 松开时通过DropListener通知拖动前后的位置。
 */
public class TouchInterceptor extends ListView {
	private static final String TAG = "TouchInterceptor";

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;

	/** 拖动中的行的图像 */
	private Bitmap mDragBitmap;
	private final Paint mDragPaint = new Paint();
	/** 拖动开始的位置（Adapter下标） */
	private int mFirstDragPos = INVALID_POSITION;
	/** 被拖动的行 */
	private View mDragItem;
	/** 按下点距离行顶端的距离 */
	private int mDragPoint;
	/** 当前手指的Y坐标 */
	private int mDragY;
	private final Rect mTempRect = new Rect();

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Alpha 160 of 255 draws the floating row partly transparent over the rows below it.
		mDragPaint.setAlpha(160);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Dragging is checked only on the down event, and only when at least one listener is set.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && (mDropListener != null || mRemoveListener != null)) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int itemnum = pointToPosition(x, y);
			if (itemnum != AdapterView.INVALID_POSITION) {
				View item = getChildAt(itemnum - getFirstVisiblePosition());
				View dragger = item == null ? null : item.findViewById(R.id.shoppinglist_image_sort);
				if (dragger != null && dragger.getVisibility() == View.VISIBLE) {
					// 排序按钮在行内的区域
					dragger.getHitRect(mTempRect);
					// The hit rect is relative to the handle's parent; adding each ancestor's
					// offset up to the row makes it comparable to a row-relative point.
					offsetToItem(dragger, item, mTempRect);
					// The touch point is made row-relative by subtracting the row's top before
					// testing it against the handle's rectangle.
					if (mTempRect.contains(x, y - item.getTop())) {
						startDragging(item, itemnum - getHeaderViewsCount(), y);
						// Returning true takes the gesture from the children, so the following
						// events go to onTouchEvent with the drag already active.
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * 把子View的区域换算成相对于行的坐标
	 */
	private void offsetToItem(View child, View item, Rect rect) {
		View parent = (View) child.getParent();
		while (parent != null && parent != item) {
			rect.offset(parent.getLeft(), parent.getTop());
			parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
		}
	}

	private void startDragging(View item, int position, int y) {
		// Clears any earlier drag first, so its row is shown again and its bitmap is freed.
		stopDragging();
		// A row with no size gets no snapshot; the drag still runs but nothing floats under the
		// finger.
		if (item.getWidth() > 0 && item.getHeight() > 0) {
			mDragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
			item.draw(new Canvas(mDragBitmap));
		}
		mDragItem = item;
		mDragItem.setVisibility(View.INVISIBLE);
		mFirstDragPos = position;
		// Keeping the offset of the touch within the row lets the snapshot stay under the same
		// point of the finger.
		mDragPoint = y - item.getTop();
		mDragY = y;
		invalidate();
	}

	private void stopDragging() {
		if (mDragItem != null) {
			mDragItem.setVisibility(View.VISIBLE);
			mDragItem = null;
		}
		if (mDragBitmap != null) {
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		mFirstDragPos = INVALID_POSITION;
		invalidate();
	}

	/**
	 * 手指所在位置对应的Adapter下标（列表外时取首行或末行）
	 */
	private int getDropPosition(int y) {
		int pos = pointToPosition(getWidth() / 2, y);
		if (pos == AdapterView.INVALID_POSITION) {
			// Above the first row the drop goes to the first visible position; any other miss,
			// such as below the last row, goes to the last visible one.
			if (getChildCount() > 0 && y < getChildAt(0).getTop()) {
				pos = getFirstVisiblePosition();
			} else {
				pos = getLastVisiblePosition();
			}
		}
		pos -= getHeaderViewsCount();
		int count = getCount() - getHeaderViewsCount() - getFooterViewsCount();
		// With 2 header rows, a finger over list position 5 gives index 3; with 10 items any
		// larger index becomes 9. With no items the result is -1, which onTouchEvent skips.
		if (pos < 0) {
			pos = 0;
		} else if (pos >= count) {
			pos = count - 1;
		}
		return pos;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Without an active drag the list handles touches normally.
		if (mFirstDragPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mDragY = y;
			// 靠近上下边缘时滚动
			int edge = getHeight() / 6;
			if (y < edge) {
				smoothScrollBy(-edge / 2, 50);
			} else if (y > getHeight() - edge) {
				smoothScrollBy(edge / 2, 50);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// The start position is read before stopDragging resets it to INVALID_POSITION.
			int from = mFirstDragPos;
			int to = getDropPosition(y);
			stopDragging();
			if (mDropListener != null && to >= 0) {
				mDropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDragging();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// 拖动中的行跟随手指绘制
		if (mDragBitmap != null) {
			// The snapshot is drawn after the children, so it appears above them, with its top at
			// the finger position minus the grab offset.
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragPoint, mDragPaint);
		}
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}
}
