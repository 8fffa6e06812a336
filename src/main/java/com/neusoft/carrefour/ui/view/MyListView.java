/*
 * Extends ListView with pull-to-refresh and load-more. A header is hidden by a negative top
 * padding equal to its measured height, and it is revealed as the user drags down from the top.
 * Touch moves drive a state machine (DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING) that
 * resizes the header and swaps its arrow, text and spinner. Releasing past the threshold calls
 * OnRefreshListener.onRefresh, and scrolling to the last row calls onLoadMore. The state starts as
 * NIL, so neither feature reacts until onRefreshComplete or setStateIsNone sets DONE. Pulling also
 * requires isHeadViewEnable(true).
 */
package com.neusoft.carrefour.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.neusoft.carrefour.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyListView extends ListView implements AbsListView.OnScrollListener {
	private static final String TAG = "MyListView";

	/**
	 * Header and paging states held in mState. NIL is the initial value and matches none of the
	 * touch branches.
	 */
	private static final int RELEASE_TO_REFRESH = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int LOADING = 3;
	private static final int MORE = 4;
	private static final int DONE = 5;
	private static final int NIL = 6;
	/**
	 * Drag distance is divided by this value, so the header grows one pixel for every three pixels
	 * of finger travel.
	 */
	private static final int RATIO = 3;

	private Context mContext = null;

	private LayoutInflater mInflater = null;

	private LinearLayout mHeadView = null;

	private RelativeLayout mFootView = null;

	private TextView mTipsTextview = null;
	private TextView mLastUpdatedTextView = null;
	private ImageView mArrowImageView = null;
	private ProgressBar mProgressBar = null;

	private RotateAnimation mAnimation = null;
	private RotateAnimation mReverseAnimation = null;

	private int mHeadContentWidth = 0;
	private int mHeadContentHeight = 0;
	private int mStartY = 0;
	private int mFirstItemIndex = 0;
	private int mFirstVisiableItem = 0;
	private int mState = NIL;

	private boolean mFootViewExists = true;
	private boolean mIsFVEnable = true;
	/**
	 * Set once a drag start point has been captured while the first item is at the top. Cleared on
	 * release.
	 */
	private boolean mIsRecored = false;
	private boolean mIsBack = false;
	private boolean mIsRefreshable = false;
	private boolean mIsTouching = false;

	private BaseAdapter mAdapter = null;
	private OnRefreshListener mRrefreshListener = null;

	/**
	 * Written by onScrollStateChanged: the first child's top offset, and the first visible
	 * position at idle. Exposed through getScrollTop and getScrollPos.
	 */
	private int scrollTop = 0;
	private int scrollPos = 0;
	private boolean listScrolling = false;

	public MyListView(Context context) {
		super(context);
		init(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Remove the foot view
	 * */
	public void removeFootView() {
		if (mFootView != null) {
			int count = getFooterViewsCount();
			if (count > 0) {
				try {
					removeFooterView(mFootView);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Add back the foot view
	 * */
	public void addFootView() {
		if (mFootView != null) {
			// Adds only when no footer is present, so at most one is kept. Not selectable, as in
			// setAdapter: a tap on it must not reach the item click listeners.
			int count = 1 - getFooterViewsCount();
			if (count > 0) {
				try {
					addFooterView(mFootView, null, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);

		mHeadView = (LinearLayout) mInflater.inflate(
				R.layout.listview_head, null);
		mFootView = (RelativeLayout) mInflater.inflate(
				R.layout.listview_foot, null);

		mArrowImageView = (ImageView) mHeadView
				.findViewById(R.id.head_arrowImageView);
		mArrowImageView.setMinimumWidth(70);
		mArrowImageView.setMinimumHeight(50);
		mProgressBar = (ProgressBar) mHeadView
				.findViewById(R.id.head_progressBar);
		mTipsTextview = (TextView) mHeadView
				.findViewById(R.id.head_tipsTextView);
		mLastUpdatedTextView = (TextView) mHeadView
				.findViewById(R.id.head_lastUpdatedTextView);

		// The header has not been laid out yet, so it is measured here. The result gives the
		// height used both to hide the header and as the pull threshold.
		measureView(mHeadView);
		mHeadContentHeight = mHeadView.getMeasuredHeight();
		mHeadContentWidth = mHeadView.getMeasuredWidth();

		mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
		mHeadView.invalidate();

		// Added before any adapter and marked not selectable, so taps on the header do not reach
		// item click listeners.
		addHeaderView(mHeadView, null, false);
		setOnScrollListener(this);

		// The arrow turns 180 degrees about its center in 250 ms when release becomes possible,
		// and turns back in 200 ms. fillAfter keeps the final angle.
		mAnimation = new RotateAnimation(0, 180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setDuration(250);
		mAnimation.setFillAfter(true);

		mReverseAnimation = new RotateAnimation(180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseAnimation.setInterpolator(new LinearInterpolator());
		mReverseAnimation.setDuration(200);
		mReverseAnimation.setFillAfter(true);

		mIsRefreshable = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisiableItem,
			int visibleItemCount, int totalItemCount) {
		mFirstItemIndex = firstVisiableItem;
		// Load-more fires only when all of these hold: state is DONE, paging is enabled, the user
		// is actively scrolling, and the last row (footer included) is visible. For example, 10
		// rows plus header and footer give a getCount of 12, so a first visible item of 5 with 7
		// visible triggers it.
		if (mIsFVEnable && mState == DONE) {

			int visibleLastIndex = firstVisiableItem + visibleItemCount;
			int itemsLastIndex = this.getCount();

			if (itemsLastIndex >= 1 && itemsLastIndex == visibleLastIndex
					&& listScrolling) {
				mFirstVisiableItem = firstVisiableItem;
				// Paging is switched off and the state set to MORE before the callback, so later
				// scroll events cannot fire it again. It stays off until isFootViewEnable(true) is
				// called and the state is back at DONE.
				isFootViewEnable(false);
				mState = MORE;
				mFootViewExists = true;
				onLoadMore();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			scrollPos = this.getFirstVisiblePosition();
		}
		View c = this.getChildAt(0);
		scrollTop = (c == null) ? 0 : c.getTop();

		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			listScrolling = false;
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		case OnScrollListener.SCROLL_STATE_FLING:
			listScrolling = true;
			break;
		default:
			listScrolling = false;
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch tracking runs for every event, before the refresh logic, so isTouching stays
		// current even when pulling is disabled.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mIsTouching = true;
			break;
		case MotionEvent.ACTION_UP:
			mIsTouching = false;
			break;
		}
		if (mIsRefreshable && (mState != MORE)) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:

				// On release, a short pull snaps back to DONE. A pull past the threshold starts
				// refreshing and notifies the listener once. In REFRESHING and LOADING the release
				// is ignored.
				if (mState != REFRESHING && mState != LOADING) {
					if (mState == PULL_TO_REFRESH) {
						mState = DONE;
						changeHeaderViewByState();
					}
					if (mState == RELEASE_TO_REFRESH) {
						mState = REFRESHING;
						changeHeaderViewByState();
						if (mRrefreshListener != null) {
							mRrefreshListener.onRefresh();
						}
					}
				}

				mIsRecored = false;
				mIsBack = false;

				break;

			case MotionEvent.ACTION_DOWN:
				// A drag start is captured only when the first item is at the top. The MOVE branch
				// does the same, in case the list reaches the top during the gesture.
				if (mFirstItemIndex == 0 && !mIsRecored) {
					mIsRecored = true;
					mStartY = (int) event.getY();
				}
				break;

			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();

				if (!mIsRecored && mFirstItemIndex == 0) {
					mIsRecored = true;
					mStartY = tempY;
				}

				if (mState != REFRESHING && mIsRecored && mState != LOADING) {

					if (mState == RELEASE_TO_REFRESH) {
						setSelection(0);

						if (((tempY - mStartY) / RATIO < mHeadContentHeight)
								&& (tempY - mStartY) > 0) {
							mState = PULL_TO_REFRESH;
							changeHeaderViewByState();
						} else if (tempY - mStartY <= 0) {
							mState = DONE;
							changeHeaderViewByState();
						}
					}

					if (mState == PULL_TO_REFRESH) {
						setSelection(0);

						// Worked example with a 60 pixel header. A 150 pixel drag gives 150 / 3 =
						// 50, which is below 60, so the state stays PULL_TO_REFRESH. A 190 pixel
						// drag gives 63, which reaches RELEASE_TO_REFRESH. Moving back above the
						// start point returns to DONE.
						if ((tempY - mStartY) / RATIO >= mHeadContentHeight) {
							mState = RELEASE_TO_REFRESH;
							mIsBack = true;
							changeHeaderViewByState();
						} else if (tempY - mStartY <= 0) {
							mState = DONE;
							changeHeaderViewByState();
						}
					}

					if (mState == DONE) {
						if (tempY - mStartY > 0) {
							mState = PULL_TO_REFRESH;
							changeHeaderViewByState();
						}
					}

					// Header padding follows the drag. At 150 pixels it is -60 + 50 = -10, showing
					// 50 of the 60 pixels. Past the threshold, at 190 pixels, it becomes 63 - 60 =
					// 3, adding space above the header.
					if (mState == PULL_TO_REFRESH) {
						mHeadView.setPadding(
								0,
								-1 * mHeadContentHeight + (tempY - mStartY)
										/ RATIO, 0, 0);

					}

					if (mState == RELEASE_TO_REFRESH) {
						mHeadView.setPadding(0,
								(tempY - mStartY) / RATIO - mHeadContentHeight,
								0, 0);
					}
				}

				break;
			}
		}

		boolean b;
		try {
			// Exceptions from the base ListView handling are printed, and the event is reported as
			// unhandled.
			b = super.onTouchEvent(event);
		} catch (Exception e) {
			b = false;
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Update the header view
	 * */
	private void changeHeaderViewByState() {
		switch (mState) {
		case RELEASE_TO_REFRESH:
			mArrowImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mTipsTextview.setVisibility(View.VISIBLE);
			mLastUpdatedTextView.setVisibility(View.VISIBLE);

			mArrowImageView.clearAnimation();
			mArrowImageView.startAnimation(mAnimation);

			mTipsTextview.setText(mContext.getString(R.string.release_refresh));

			break;
		case PULL_TO_REFRESH:
			mProgressBar.setVisibility(View.GONE);
			mTipsTextview.setVisibility(View.VISIBLE);
			mLastUpdatedTextView.setVisibility(View.VISIBLE);
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.VISIBLE);
			// 是由下上推刷新状态，动画立即改变
			if (mIsBack) {
				mIsBack = false;
				mArrowImageView.clearAnimation();
				mArrowImageView.startAnimation(mReverseAnimation);

				mTipsTextview.setText(mContext.getString(R.string.do_refresh));
			} else {
				mTipsTextview.setText(mContext.getString(R.string.do_refresh));
			}
			break;

		case REFRESHING:

			// Zero padding pins the whole header in view while the refresh runs. DONE below hides
			// it again.
			mHeadView.setPadding(0, 0, 0, 0);

			mProgressBar.setVisibility(View.VISIBLE);
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.GONE);
			mTipsTextview.setText(mContext.getString(R.string.do_refreshing));
			mLastUpdatedTextView.setVisibility(View.VISIBLE);

			break;
		case DONE:
			mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
			mProgressBar.setVisibility(View.GONE);
			mArrowImageView.clearAnimation();
			mArrowImageView.setImageResource(R.drawable.arrow);
			mTipsTextview.setText(mContext.getString(R.string.done_refresh));
			mLastUpdatedTextView.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Set the refresh listener
	 */
	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		mRrefreshListener = refreshListener;
	}

	/**
	 * Returns to DONE, stamps the current time and hides the header. This ends the REFRESHING
	 * state begun on release.
	 */
	public void onRefreshComplete() {
		mState = DONE;
		refreshDateText();
		changeHeaderViewByState();
	}

	public void onLoadMoreComplete() {
		mFootViewExists = false;
	}

	public interface OnRefreshListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * Sets DONE without touching the header. This is what arms pulling and load-more after
	 * construction or after a load-more.
	 */
	public void setStateIsNone() {
		mState = DONE;
	}

	public void setFootViewVisible(boolean visible) {

		if (mFootView != null) {
			if (visible) {
				mFootView.setVisibility(View.VISIBLE);
			} else {
				mFootView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Load the data
	 * */
	private void onLoadMore() {
		if (mRrefreshListener != null) {
			mRrefreshListener.onLoadMore();
		}
	}

	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// Width uses an unconstrained parent spec. Height is exact when the layout params give a
		// positive value; otherwise it is unconstrained and the content decides.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	public void isHeadViewEnable(boolean enable) {
		mIsRefreshable = enable;
	}

	public void isFootViewEnable(boolean enable) {
		mIsFVEnable = enable;
	}

	public int getFirstVisiableItem() {
		return mFirstVisiableItem;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mFootViewExists = true;
		// The footer is added before super.setAdapter so that the list wraps the adapter together
		// with it. At most one footer is added this way.
		if (getFooterViewsCount() == 0) {
			addFooterView(mFootView, null, false);
		}
		mAdapter = (BaseAdapter) adapter;

		refreshDateText();
		super.setAdapter(adapter);
		mFootViewExists = false;
	}

	public void setAdapterWithoutFooter(ListAdapter adapter) {
		mAdapter = (BaseAdapter) adapter;
		super.setAdapter(adapter);
	}

	/**
	 * Returns the caller's adapter, not the header-and-footer wrapper ListView builds, so
	 * positions in it do not count the header.
	 */
	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	public void refreshDateText() {
		mLastUpdatedTextView.setText(mContext.getString(R.string.refresh_time)
				+ ":"
				+ new SimpleDateFormat("HH:mm:ss").format(new Date()));
	}

	public int getScrollTop() {
		return scrollTop;
	}

	public int getScrollPos() {
		return scrollPos;
	}

	public boolean isListScrolling() {
		return listScrolling;
	}

	public boolean isTouching() {
		return mIsTouching;
	}
}
