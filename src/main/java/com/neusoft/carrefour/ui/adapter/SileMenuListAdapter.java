/*
 * Drives the left slide menu, whose eight rows each pair an icon and a label from two parallel
 * arrays indexed by menu position. Tapping a row or calling updatePostion shows the matching
 * fragment in the activity's content_frame. mPosition marks the highlighted row, while
 * mShownPosition records which position is actually displayed, so choosing it again only closes
 * the menu. Each fragment is created on first selection and reused afterwards.
 * mCurrentBaseFragment points at the one chosen most recently. Only the message row carries a
 * badge, which counts new push messages and is recomputed on every bind.
 */
package com.neusoft.carrefour.ui.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.PushMessageData;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.ui.MainActivity;
import com.neusoft.carrefour.ui.fragment.BaseFragment;
import com.neusoft.carrefour.ui.fragment.DMBrowserFragment;
import com.neusoft.carrefour.ui.fragment.FeedbackFragment;
import com.neusoft.carrefour.ui.fragment.MapFragment;
import com.neusoft.carrefour.ui.fragment.MessageFragment;
import com.neusoft.carrefour.ui.fragment.SettingFragment;
import com.neusoft.carrefour.ui.fragment.SocialNetworkFragment;
import com.neusoft.carrefour.ui.fragment.UserInfoFragment;
import com.neusoft.carrefour.ui.fragment.VersionFragment;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.push.PushMessageEntity;

import java.util.ArrayList;

/**
 * 左侧滑菜单ListView的adapter
 */
public class SileMenuListAdapter extends BaseAdapter {
    /**
     * Icons in menu order, where index i must line up with nameList[i] and with case i of
     * showFragment.
     */
    private int[] drawableList = { R.drawable.slidemenu_browser,
            R.drawable.slidemenu_map, R.drawable.slidemenu_feedback,
            R.drawable.slidemenu_message, R.drawable.slidemenu_user_info,
            R.drawable.slidemenu_setting, R.drawable.slidemenu_introduction,
            R.drawable.slidemenu_version };

    /**
     * Label resources in menu order. Their count sets getCount, so drawableList needs at least as
     * many entries.
     */
    private int[] nameList = { R.string.slidemenu_browser,
            R.string.slidemenu_map, R.string.slidemenu_feedback,
            R.string.slidemenu_message, R.string.slidemenu_user_info,
            R.string.slidemenu_setting, R.string.slidemenu_introduction,
            R.string.slidemenu_version };

    /**
     * Highlighted row. It starts at 0, so the first row is highlighted before any selection.
     */
    private int mPosition;

    /** content_frame 中正在显示的菜单项，-1 为尚未显示 */
    private int mShownPosition = -1;

    private LayoutInflater mInflater = null;

    private boolean LOG = true;
    private String TAG = SileMenuListAdapter.class.getSimpleName();

    private BaseFragment mCurrentBaseFragment = null;

    /**
     * One cached instance per menu item, kept so that returning to an item reuses its earlier
     * fragment.
     */
    private BaseFragment mMapFragment = null;
    private BaseFragment mDMBrowserFragment = null;
    private BaseFragment mFeedbackFragment = null;
    private BaseFragment mVersionFragment = null;
    private BaseFragment mMessageFragment = null;
    private BaseFragment mSettingFragment = null;
    private BaseFragment mUserInfoFragment = null;
    private BaseFragment mSocialNetworkFragment = null;

    /**
     * New-message count from the most recent bind of any row.
     */
    private int mMsgNum = 0;

    private MainActivity mActivity;

    public SileMenuListAdapter(MainActivity activity) {
        super();
        mActivity = activity;
        mInflater = LayoutInflater.from(mActivity);
    }

    @Override
    public int getCount() {
        return nameList.length;
    }

    @Override
    public Object getItem(int position) {
        return nameList[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView == null) {
            view = createView(position);
        } else {
            view = convertView;
        }

        bindView(view, position);
        return view;
    }

    private View createView(final int position) {
        ViewHolder viewHolder = new ViewHolder();
        View view = mInflater.inflate(R.layout.menu_frame_item, null);

        viewHolder.image = (ImageView) view.findViewById(R.id.image_slidemenu);
        viewHolder.name = (TextView) view.findViewById(R.id.text_slidemenu);
        viewHolder.num = (TextView) view.findViewById(R.id.num_slidemenu);
        viewHolder.v = view;
        view.setTag(viewHolder);

        return view;
    }

    private void bindView(final View v, final int position) {
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        // A view without a ViewHolder tag cannot be bound, so it is left as it is.
        if (viewHolder == null) {
            if (LOG) {
                Log.i(TAG, "viewHoleder == null");
            }
            return;
        }

        viewHolder.name.setText(nameList[position]);
        viewHolder.image.setImageResource(drawableList[position]);
        setNumText(viewHolder.num, position);

        // Resource 0 clears the active background that a recycled row may still carry.
        if (mPosition == position) {
            viewHolder.v
                    .setBackgroundResource(R.drawable.slidemenu_list_bg_active);
        } else {
            viewHolder.v.setBackgroundResource(0);
        }

        // The listener is replaced on each bind so the captured position matches the row the view
        // now shows. The analytics event is sent first. Then the highlight moves, the fragment is
        // shown and all rows redraw.
        viewHolder.v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tag 为label 用于统计
                MobclickAgentUtil.onEvent(mActivity, "e1",
                        mActivity.getString(nameList[position]));

                mPosition = position;
                showFragment(position);
                notifyDataSetChanged();
            }
        });
    }

    public BaseFragment getmCurrentBaseFragment() {
        return mCurrentBaseFragment;
    }

    private class ViewHolder {
        private ImageView image;
        private TextView name;
        private TextView num;
        private View v;
    }

    /**
     * Re-reads the stored push messages and counts the new ones on every call, even for rows
     * without a badge. Position 3 is the message row. A count of 5 shows "5" on the small
     * background, 42 shows "42" on the large one, 150 shows "99+" on the large one, and 0 hides
     * the badge. INVISIBLE keeps the badge's space in the row.
     */
    private void setNumText(TextView numTextView, int position) {
        ArrayList<PushMessageEntity> msgList = PushMessageData
                .getMessage(false);
        mMsgNum = PushMessageData.getNewMessageNum(msgList);

        String numText = new StringBuilder(String.valueOf(mMsgNum)).toString();
        if (position == 3) {
            if (mMsgNum > 0) {
                if (mMsgNum > 9) {
                    if (mMsgNum > 99) {
                        numText = "99+";
                    }
                    numTextView
                            .setBackgroundResource(R.drawable.slidemenu_number_bg_large);
                } else {
                    numTextView
                            .setBackgroundResource(R.drawable.slidemenu_number_bg_small);
                }
                numTextView.setText(numText);
                numTextView.setVisibility(View.VISIBLE);
            } else {
                numTextView.setVisibility(View.INVISIBLE);
            }
        } else {
            numTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Selects an item from code with the same effect as a tap, except that no analytics event is
     * sent.
     */
    public void updatePostion(int pos) {
        mPosition = pos;
        showFragment(pos);
        notifyDataSetChanged();

    }

    private void showFragment(int position) {
        // 点选正在显示的页面只关闭菜单：以同一 fragment 再做 replace 会把它移出 content_frame
        if (position == mShownPosition) {
            showContent();
            return;
        }
        // Each case clears the current reference and creates that item's fragment if it has none
        // yet. It then replaces the content_frame contents and closes the menu. A position outside
        // 0 to 7 does nothing.
        switch (position) {
            case 0:
                mCurrentBaseFragment = null;
                if (mDMBrowserFragment == null) {
                    mDMBrowserFragment = new DMBrowserFragment();
                }
                mCurrentBaseFragment = mDMBrowserFragment;
                mActivity
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, mCurrentBaseFragment)
                        .commit();
                showContent();
                break;
            case 1:
                mCurrentBaseFragment = null;
                if (mMapFragment == null) {
                    mMapFragment = new MapFragment(true);
                }
                mCurrentBaseFragment = mMapFragment;
                mActivity
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, mCurrentBaseFragment)
                        .commit();
                showContent();
                break;
            case 2:
                mCurrentBaseFragment = null;
                if (mFeedbackFragment == null) {
                    mFeedbackFragment = new FeedbackFragment();
                }
                mCurrentBaseFragment = mFeedbackFragment;
                mActivity
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, mCurrentBaseFragment)
                        .commit();
                showContent();
                break;
            case 3:
                mCurrentBaseFragment = null;
                if (mMessageFragment == null) {
                    mMessageFragment = new MessageFragment();
                }
                mCurrentBaseFragment = mMessageFragment;
                mActivity
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, mCurrentBaseFragment)
                        .commit();
                showContent();
                break;
            case 4:
                mCurrentBaseFragment = null;
                // setIsSHowAtFirst(false) is applied only when the fragment is first created.
                if (mUserInfoFragment == null) {
                    mUserInfoFragment = new UserInfoFragment();
                    ((UserInfoFragment) mUserInfoFragment).setIsSHowAtFirst(false);
                }
                mCurrentBaseFragment = mUserInfoFragment;
                // Without a login, the content is not replaced and showContent is not called. The
                // previous screen and mShownPosition stay as they were, so a later tap on this row
                // tries again. A network-error toast is shown instead.
                if (UserData.isLogin()) {
                    mActivity
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, mCurrentBaseFragment)
                            .commit();
                    showContent();
                } else {
                    Toast.makeText(
                            mActivity,
                            mActivity.getResources().getString(
                                    R.string.netwrok_error),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 5:
                mCurrentBaseFragment = null;
                if (mSettingFragment == null) {
                    mSettingFragment = new SettingFragment();
                }
                mCurrentBaseFragment = mSettingFragment;
                mActivity
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, mCurrentBaseFragment)
                        .commit();
                showContent();
                break;
            case 6:
                mCurrentBaseFragment = null;
                if (mSocialNetworkFragment == null) {
                    mSocialNetworkFragment = new SocialNetworkFragment();
                }
                mCurrentBaseFragment = mSocialNetworkFragment;
                mActivity
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, mCurrentBaseFragment)
                        .commit();
                showContent();
                break;
            case 7:
                mCurrentBaseFragment = null;
                if (mVersionFragment == null) {
                    mVersionFragment = new VersionFragment();
                }
                mCurrentBaseFragment = mVersionFragment;
                mActivity
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, mCurrentBaseFragment)
                        .commit();
                showContent();
                break;
            default:
                break;
        }
    }

    /**
     * Copies mPosition rather than the showFragment argument, so callers must set mPosition before
     * calling showFragment.
     */
    private void showContent() {
        mShownPosition = mPosition;
        mActivity.showContent();
    }
}
