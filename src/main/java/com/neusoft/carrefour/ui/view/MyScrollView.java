/*
 * Pans a single child that may be larger than this container in both axes. The child is measured
 * unconstrained, and every scroll position goes through scrollTo, which clamps it to the child's
 * overflow. One-finger drags and flings move the content; onInterceptTouchEvent takes a gesture
 * from the child only after single-finger movement beyond the touch slop. A second finger stops
 * the interception. Programmatic smoothScrollBy animates with the OverScroller, and computeScroll
 * advances it frame by frame. The range is recomputed after each layout.
 */
package com.neusoft.carrefour.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * 店内地图的二维滚动容器：单指拖动和快速滑动在横竖两个方向上平移唯一的子视图（地图层），
 * 多指手势（GPSView 的缩放）不拦截。scrollTo/smoothScrollTo/smoothScrollBy 都限制在子视图范围内。
 */
public class MyScrollView extends FrameLayout {
	private static final String TAG = "MyScrollView";

	/**
	 * Minimum gap in milliseconds between smoothScrollBy calls for the call to animate; closer
	 * calls jump directly.
	 */
	private static final int ANIMATED_SCROLL_GAP = 250;

	private final OverScroller mScroller;
	private VelocityTracker mVelocityTracker = null;
	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private final int mMaximumVelocity;

	private float mLastMotionX = 0;
	private float mLastMotionY = 0;
	private boolean mIsBeingDragged = false;
	private long mLastScroll = 0;

	public MyScrollView(Context context) {
		this(context, null);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new OverScroller(context);
		ViewConfiguration oConfig = ViewConfiguration.get(context);
		mTouchSlop = oConfig.getScaledTouchSlop();
		mMinimumVelocity = oConfig.getScaledMinimumFlingVelocity();
		mMaximumVelocity = oConfig.getScaledMaximumFlingVelocity();
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		// 子视图按自身大小测量，可以大于容器
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
		// UNSPECIFIED lets the child take whatever size it wants in both directions; the margin
		// sum is only the hint size passed with that mode.
		child.measure(MeasureSpec.makeMeasureSpec(lp.leftMargin + lp.rightMargin, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(lp.topMargin + lp.bottomMargin, MeasureSpec.UNSPECIFIED));
	}

	private int getScrollRangeX() {
		if (getChildCount() == 0) {
			return 0;
		}
		int iViewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		// Overflow of the child past the padded viewport, never negative; for a 1000-px-wide child
		// in a 400-px view without padding this is 600.
		return Math.max(0, getChildAt(0).getWidth() - iViewWidth);
	}

	private int getScrollRangeY() {
		if (getChildCount() == 0) {
			return 0;
		}
		int iViewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		return Math.max(0, getChildAt(0).getHeight() - iViewHeight);
	}

	private static int clamp(int n, int max) {
		return Math.max(0, Math.min(n, max));
	}

	@Override
	public void scrollTo(int x, int y) {
		// 子视图尚未布局时保留原值，布局后由 onLayout 再限制
		if (getChildCount() > 0 && getChildAt(0).getWidth() > 0) {
			// With a range of 600, scrollTo(700, -20) becomes (600, 0) on that axis pair.
			x = clamp(x, getScrollRangeX());
			y = clamp(y, getScrollRangeY());
		}
		// Skips the call when nothing changed, so no scroll callback or redraw is triggered.
		if (x != getScrollX() || y != getScrollY()) {
			super.scrollTo(x, y);
		}
	}

	public void smoothScrollBy(int dx, int dy) {
		if (getChildCount() == 0) {
			return;
		}
		long lDuration = System.currentTimeMillis() - mLastScroll;
		if (lDuration > ANIMATED_SCROLL_GAP) {
			int iScrollX = getScrollX();
			int iScrollY = getScrollY();
			// Deltas are clamped to the range before the animation starts; from scrollX 500 with
			// range 600, dx 300 becomes 100.
			dx = clamp(iScrollX + dx, getScrollRangeX()) - iScrollX;
			dy = clamp(iScrollY + dy, getScrollRangeY()) - iScrollY;
			mScroller.startScroll(iScrollX, iScrollY, dx, dy);
			postInvalidateOnAnimation();
		} else {
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			// A burst of calls within 250 ms stops any running animation and moves at once;
			// scrollBy goes through the clamping scrollTo.
			scrollBy(dx, dy);
		}
		// Recorded after either branch, so a steady stream of calls keeps taking the direct path.
		mLastScroll = System.currentTimeMillis();
	}

	public void smoothScrollTo(int x, int y) {
		smoothScrollBy(x - getScrollX(), y - getScrollY());
	}

	@Override
	public void computeScroll() {
		// Runs during drawing; each step moves to the scroller's position and requests another
		// frame until the animation or fling ends.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// 布局后把之前设置的位置限制在新范围内
		scrollTo(getScrollX(), getScrollY());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int iAction = ev.getActionMasked();
		// Once a drag is detected, every further move is taken straight away without checking slop
		// again.
		if (iAction == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
			return true;
		}
		switch (iAction) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			// A touch during a running fling is intercepted at once, so onTouchEvent can stop the
			// fling instead of the child getting the tap.
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// 多指时交给子视图缩放
			if (ev.getPointerCount() == 1) {
				float fX = ev.getX();
				float fY = ev.getY();
				// Either axis passing the slop starts the drag; the last position is reset then,
				// so the first scroll step does not include the slop distance.
				if (Math.abs(fX - mLastMotionX) > mTouchSlop || Math.abs(fY - mLastMotionY) > mTouchSlop) {
					mIsBeingDragged = true;
					mLastMotionX = fX;
					mLastMotionY = fY;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// A second finger ends interception so the rest of the gesture reaches the child for
			// zooming.
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getPointerCount() == 1) {
				float fX = ev.getX();
				float fY = ev.getY();
				// The content moves with the finger: a finger moving right gives a negative delta,
				// scrolling toward the left edge.
				scrollBy((int) (mLastMotionX - fX), (int) (mLastMotionY - fY));
				mLastMotionX = fX;
				mLastMotionY = fY;
			}
			break;
		case MotionEvent.ACTION_UP:
			// Velocity is in pixels per second and capped at the system maximum fling speed.
			mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
			int iVelocityX = (int) mVelocityTracker.getXVelocity();
			int iVelocityY = (int) mVelocityTracker.getYVelocity();
			if (Math.abs(iVelocityX) > mMinimumVelocity || Math.abs(iVelocityY) > mMinimumVelocity) {
				// Velocities are negated because scrolling runs opposite to the finger; the fling
				// is bounded to the same range that scrollTo clamps to.
				mScroller.fling(getScrollX(), getScrollY(), -iVelocityX, -iVelocityY,
						0, getScrollRangeX(), 0, getScrollRangeY());
				postInvalidateOnAnimation();
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;
		}
		// Consumes every event, including the first down, so the rest of the gesture keeps coming
		// here.
		return true;
	}
}
