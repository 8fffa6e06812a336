/*
 * ViewGroup that stacks a menu view under a content view and slides the content right to uncover
 * the menu. All motion goes through mAboveOffset: setAboveOffset shifts the content by the change,
 * computeScroll feeds it Scroller values during animations, and onLayout places the content at it.
 * onInterceptTouchEvent decides whether a horizontal drag in the allowed direction begins.
 * onTouchEvent follows the finger and, on release, settles open or closed by fling speed or by
 * position. dispatchDraw adds the fade and the edge shadow after the children are drawn.
 */
package com.neusoft.carrefour.slidemenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 侧滑菜单：菜单（behind）在内容（above）的下面，内容向右滑开时露出左侧菜单。
 * 打开时内容只留出 behindOffset 宽度在右侧，点击或向左拖动即可关闭。
 */
public class SlidingMenu extends ViewGroup {
	private static final String TAG = "SlidingMenu";

	/** 只有从内容左边缘开始的拖动才打开菜单 */
	public static final int TOUCHMODE_MARGIN = 0;
	/** 内容的任何位置都可以拖动 */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private static final int SCROLL_DURATION = 250;
	private static final int MIN_FLING_VELOCITY = 400; // dips per second

	private View mViewAbove = null;
	private View mViewBehind = null;

	/**
	 * Width in pixels of the content strip left visible on the right when open. The menu's width
	 * is the view width minus this, floored at 0.
	 */
	private int mBehindOffset = 0;
	private int mShadowWidth = 0;
	private Drawable mShadowDrawable = null;
	private float mFadeDegree = 0.0f;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;

	/** 内容当前向右移开的距离，0 为关闭，getBehindWidth() 为打开 */
	private int mAboveOffset = 0;
	/**
	 * The target state, changed at the start of an animation rather than its end, so isMenuShowing
	 * already reports the new state while the content is still moving.
	 */
	private boolean mMenuShowing = false;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	/**
	 * With TOUCHMODE_MARGIN and the menu closed, only a touch starting within this many pixels of
	 * the left edge can drag the menu open.
	 */
	private final int mMarginWidth;
	private VelocityTracker mVelocityTracker = null;
	private boolean mIsBeingDragged = false;
	private boolean mIsUnableToDrag = false;
	private float mInitialX;
	private float mLastX;
	private float mLastY;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration oConfig = ViewConfiguration.get(context);
		mTouchSlop = oConfig.getScaledTouchSlop();
		float fDensity = context.getResources().getDisplayMetrics().density;
		// Thresholds scale with screen density. For example, at density 2.0 a fling must exceed
		// 800 px/s and the margin is 96 px.
		mMinFlingVelocity = (int) (MIN_FLING_VELOCITY * fDensity);
		mMarginWidth = (int) (48 * fDensity);
		setWillNotDraw(false);
	}

	/**
	 * 设定内容画面
	 */
	public void setContent(View view) {
		if (mViewAbove != null) {
			removeView(mViewAbove);
		}
		mViewAbove = view;
		addView(mViewAbove);
	}

	public View getContent() {
		return mViewAbove;
	}

	/**
	 * 设定菜单画面（在内容的下面）
	 */
	public void setMenu(View view) {
		if (mViewBehind != null) {
			removeView(mViewBehind);
		}
		mViewBehind = view;
		// Index 0 puts the menu first in child order, so it is drawn beneath the content.
		addView(mViewBehind, 0);
		// Kept invisible while closed so it is not drawn under the content.
		mViewBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
	}

	public View getMenu() {
		return mViewBehind;
	}

	public void setShadowWidth(int pixels) {
		mShadowWidth = pixels;
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	/**
	 * 菜单打开时内容在右侧留出的宽度
	 */
	public void setBehindOffset(int pixels) {
		mBehindOffset = pixels;
		requestLayout();
	}

	/**
	 * 菜单滑出过程中的渐暗程度 0.0f~1.0f
	 */
	public void setFadeDegree(float degree) {
		if (degree > 1.0f || degree < 0.0f) {
			throw new IllegalStateException("The FadeDegree must be between 0.0f and 1.0f");
		}
		mFadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		if (mode != TOUCHMODE_FULLSCREEN && mode != TOUCHMODE_MARGIN) {
			throw new IllegalStateException("TouchMode must be set to either"
					+ "TOUCHMODE_FULLSCREEN or TOUCHMODE_MARGIN.");
		}
		mTouchModeAbove = mode;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		setMenuShowing(true, animate);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		setMenuShowing(false, animate);
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		setMenuShowing(!mMenuShowing, animate);
	}

	/**
	 * 菜单宽度 = 本画面宽度 - behindOffset
	 */
	private int getBehindWidth() {
		int iWidth = getWidth();
		// Before the first layout getWidth() is 0, so the screen width stands in. For example, a
		// 1080 px screen with offset 200 gives 880.
		if (iWidth == 0) {
			iWidth = getResources().getDisplayMetrics().widthPixels;
		}
		return Math.max(0, iWidth - mBehindOffset);
	}

	private void setMenuShowing(boolean show, boolean animate) {
		mMenuShowing = show;
		int iTarget = show ? getBehindWidth() : 0;
		// The menu is made visible before any movement so it shows as the content slides away.
		// Hiding it again on close is left to setAboveOffset once the offset reaches 0.
		if (mViewBehind != null && show) {
			mViewBehind.setVisibility(View.VISIBLE);
		}
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		// 还没有布局（画面未显示）时直接到位
		if (animate && getWidth() > 0 && iTarget != mAboveOffset) {
			// Animates from the current offset only when animation is asked for, the view has been
			// laid out and the target differs. Otherwise setAboveOffset jumps straight to the
			// target, which is how a state restored before layout takes effect.
			mScroller.startScroll(mAboveOffset, 0, iTarget - mAboveOffset, 0, SCROLL_DURATION);
			invalidate();
		} else {
			setAboveOffset(iTarget);
		}
	}

	private void setAboveOffset(int offset) {
		int iMax = getBehindWidth();
		// Clamps to 0 through the behind width, so a drag past either end stops at the edge. For
		// example, with behind width 880, -30 becomes 0 and 900 becomes 880.
		offset = Math.max(0, Math.min(iMax, offset));
		if (mViewAbove != null) {
			// The content already sits at the old offset, so it is shifted by the difference only,
			// without a new layout pass.
			mViewAbove.offsetLeftAndRight(offset - mAboveOffset);
		}
		mAboveOffset = offset;
		if (mViewBehind != null) {
			// During an animated close mMenuShowing is already false, so the menu stays visible
			// until the offset actually reaches 0.
			mViewBehind.setVisibility(offset > 0 || mMenuShowing ? View.VISIBLE : View.INVISIBLE);
		}
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			setAboveOffset(mScroller.getCurrX());
			if (mScroller.isFinished()) {
				// On the last frame the offset is snapped to the end position computed from the
				// current width, not the one captured when the scroll started.
				setAboveOffset(mMenuShowing ? getBehindWidth() : 0);
			}
			// Asks for another frame so computeScroll keeps running until the Scroller reports
			// finished.
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int iWidth = getDefaultSize(0, widthMeasureSpec);
		int iHeight = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(iWidth, iHeight);
		int iBehindWidth = Math.max(0, iWidth - mBehindOffset);
		if (mViewBehind != null) {
			mViewBehind.measure(MeasureSpec.makeMeasureSpec(iBehindWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(iHeight, MeasureSpec.EXACTLY));
		}
		if (mViewAbove != null) {
			mViewAbove.measure(MeasureSpec.makeMeasureSpec(iWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(iHeight, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int iWidth = r - l;
		int iHeight = b - t;
		// When settled open, the offset is recomputed from the new width, so a size change keeps
		// the content at the open position. During an animation the Scroller's value is left
		// alone.
		if (mMenuShowing && mScroller.isFinished()) {
			mAboveOffset = Math.max(0, iWidth - mBehindOffset);
		}
		if (mViewBehind != null) {
			mViewBehind.layout(0, 0, Math.max(0, iWidth - mBehindOffset), iHeight);
		}
		if (mViewAbove != null) {
			// The content keeps the full width and is only shifted, so its right part runs past
			// the edge while open.
			mViewAbove.layout(mAboveOffset, 0, mAboveOffset + iWidth, iHeight);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Nothing to draw while fully closed.
		if (mViewAbove == null || mAboveOffset <= 0) {
			return;
		}
		int iLeft = mViewAbove.getLeft();
		// 菜单渐暗：内容越往左（菜单越关闭）越暗
		int iBehindWidth = getBehindWidth();
		if (mFadeDegree > 0 && iBehindWidth > 0) {
			// Alpha falls as the menu opens. For example, fade 0.5, behind width 800 and offset
			// 200 give fOpen 0.25 and alpha (int)(0.5*255*0.75) = 95; when fully open the alpha is
			// 0.
			float fOpen = (float) mAboveOffset / iBehindWidth;
			int iAlpha = (int) (mFadeDegree * 255 * (1 - fOpen));
			if (iAlpha > 0) {
				canvas.save();
				// Clipping to the area left of the content edge darkens only the uncovered menu,
				// not the content.
				canvas.clipRect(0, 0, iLeft, getHeight());
				canvas.drawARGB(iAlpha, 0, 0, 0);
				canvas.restore();
			}
		}
		// 内容左边缘的阴影
		if (mShadowDrawable != null && mShadowWidth > 0) {
			// The shadow strip sits just left of the content's current left edge, over the menu.
			mShadowDrawable.setBounds(iLeft - mShadowWidth, 0, iLeft, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}

	/** 在可以开始拖动的位置 */
	private boolean canStartDrag(float x) {
		// When open, only a touch on the visible content strip may start a drag. When closed,
		// full-screen mode allows any position and margin mode only the left margin.
		if (mMenuShowing) {
			// 打开时只拖动露出的内容部分
			return x >= mAboveOffset;
		}
		return mTouchModeAbove == TOUCHMODE_FULLSCREEN || x <= mMarginWidth;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int iAction = ev.getAction() & MotionEvent.ACTION_MASK;
		if (iAction == MotionEvent.ACTION_CANCEL || iAction == MotionEvent.ACTION_UP) {
			endDrag();
			return false;
		}
		switch (iAction) {
		case MotionEvent.ACTION_DOWN:
			mInitialX = mLastX = ev.getX();
			mLastY = ev.getY();
			mIsUnableToDrag = !canStartDrag(mInitialX);
			mIsBeingDragged = false;
			// 打开状态下点击露出的内容：拦截下来，抬起时关闭菜单
			if (mMenuShowing && mInitialX >= mAboveOffset) {
				// Taking the gesture away from the content's children lets a tap on the strip
				// reach onTouchEvent, whose ACTION_UP closes the menu.
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mIsUnableToDrag) {
				break;
			}
			float fDx = ev.getX() - mLastX;
			float fDy = Math.abs(ev.getY() - mLastY);
			// A drag starts only when the horizontal move beats both the touch slop and the
			// vertical move, and points the way that changes the state: right to open, left to
			// close. A mostly vertical move past the slop gives up dragging for the rest of the
			// gesture and leaves it to the children.
			if (Math.abs(fDx) > mTouchSlop && Math.abs(fDx) > fDy
					&& (mMenuShowing ? fDx < 0 : fDx > 0)) {
				mIsBeingDragged = true;
				// Resetting mLastX keeps the slop distance from being applied as movement in
				// onTouchEvent.
				mLastX = ev.getX();
			} else if (fDy > mTouchSlop) {
				mIsUnableToDrag = true;
			}
			break;
		default:
			break;
		}
		if (mIsBeingDragged) {
			trackVelocity(ev);
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int iAction = ev.getAction() & MotionEvent.ACTION_MASK;
		// Returning false on DOWN refuses the whole gesture, so its later events are not delivered
		// here.
		if (iAction == MotionEvent.ACTION_DOWN && !canStartDrag(ev.getX())) {
			return false;
		}
		trackVelocity(ev);
		switch (iAction) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mInitialX = mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && Math.abs(ev.getX() - mInitialX) > mTouchSlop) {
				mIsBeingDragged = true;
			}
			if (mIsBeingDragged) {
				if (mViewBehind != null) {
					mViewBehind.setVisibility(View.VISIBLE);
				}
				// Moves by the finger's step since the previous event; setAboveOffset clamps the
				// result.
				setAboveOffset(mAboveOffset + (int) (ev.getX() - mLastX));
			}
			mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				mVelocityTracker.computeCurrentVelocity(1000);
				float fVelocity = mVelocityTracker.getXVelocity();
				boolean bOpen;
				// A fast fling decides by its direction. Otherwise position decides: with behind
				// width 800, release at offset 401 opens and 400 closes.
				if (Math.abs(fVelocity) > mMinFlingVelocity) {
					bOpen = fVelocity > 0;
				} else {
					bOpen = mAboveOffset > getBehindWidth() / 2;
				}
				setMenuShowing(bOpen, true);
			} else if (mMenuShowing && mInitialX >= mAboveOffset) {
				showContent();
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				// A cancelled drag animates back to the state that was set before it.
				setMenuShowing(mMenuShowing, true);
			}
			endDrag();
			break;
		default:
			break;
		}
		return true;
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void endDrag() {
		mIsBeingDragged = false;
		mIsUnableToDrag = false;
		if (mVelocityTracker != null) {
			// Trackers come from VelocityTracker.obtain and are recycled and dropped at each
			// gesture end; trackVelocity obtains a fresh one next time.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
