/*
 * Shows a floating banner with the first push message that is new and not yet float-shown, reading
 * the message list from PushMessageData on every check. create must run after inflation to find
 * the banner root and attach listeners; refrashPushView then syncs the banner with the stored
 * list, and destroy detaches everything. Dismissing or tapping the banner flags that message as
 * shown and saves the list, so the next unshown message, if any, takes its place.
 */
package com.neusoft.carrefour.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.PushMessageData;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.push.PushMessageEntity;

import java.util.ArrayList;

public class PushNotificationView extends RelativeLayout {

    /**
     * Compile-time switch for the debug logging in refrashPushView.
     */
    private static final boolean LOG = false;
    private static final String TAG = "PushNotificationView";

    private Context mContext = null;
    /**
     * Set in create as the parent of the content layout; it is null before create and after
     * destroy, which makes refrashPushView do nothing.
     */
    private PushNotificationView mPushLayout = null;
    private RelativeLayout mPushContentLayout = null;
    private TextView mPushTextView = null;
    private Button mQuitButton = null;

    public PushNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater interf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        interf.inflate(R.layout.push_notification_layout, this);
        this.mContext = context;
        mPushContentLayout = (RelativeLayout) findViewById(R.id.push_layout);
        mPushTextView = (TextView) findViewById(R.id.push_text);
        mQuitButton = (Button) findViewById(R.id.push_btn);
        
    }

    public void create() {
        // The cast requires push_layout to sit directly inside a PushNotificationView, as it does
        // when it is the root of the layout inflated into this view.
        mPushLayout = (PushNotificationView) mPushContentLayout.getParent();
        if (getUnshowed() != null) {
            mPushLayout.setVisibility(View.VISIBLE);
            mPushTextView.setText(getUnshowed().message);
        } else {
            mPushLayout.setVisibility(View.GONE);
            mPushTextView.setText("");
        }
        // Listeners are attached even when the banner starts hidden, so a later refrashPushView
        // can show a banner that responds to taps.
        setQuitButtonListener();
        setPushTextListener();
    }

    public void destroy() {
        if (mPushLayout != null) {
            mPushLayout.setVisibility(View.GONE);
        }
        if (mQuitButton != null) {
            mQuitButton.setOnClickListener(null);
        }
        if (mPushTextView != null) {
            mPushTextView.setOnClickListener(null);
        }
        // Removing the children and clearing the fields makes later refrashPushView calls do
        // nothing.
        if (mPushContentLayout != null)
            mPushContentLayout.removeAllViews();
        mQuitButton = null;
        mPushTextView = null;
        mPushContentLayout = null;
        mPushLayout = null;
    }

    public void setQuitButtonListener() {
        if (mQuitButton != null) {
            mQuitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg) {
                    refreshUnshowedMsgList();
                }
            });
        }
    }

    public void setPushTextListener() {
        if (mPushTextView != null) {
            mPushTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg) {
                    switchToMsgDetail();
                }
            });
        }
    }

    public boolean isShowed() {
        // True whenever a new message has not yet been float-shown, meaning the banner has
        // something to display.
        return ((getUnshowed() != null) ? true : false);
    }

    public void refrashPushView() {
        if ((mPushLayout != null) && (mPushTextView != null)) {
            PushMessageEntity oPushMessageEntity = getUnshowed();
            // Unlike create, a pending message with null text counts as none here and hides the
            // banner.
            if ((oPushMessageEntity != null) && (oPushMessageEntity.message != null)) {
                if (LOG) {
                    Log.i(TAG, "refrashPushView():view.setVisibility(View.VISIBLE)");
                }
                mPushLayout.setVisibility(View.VISIBLE);
                mPushTextView.setText(oPushMessageEntity.message);
            } else {
                if (LOG) {
                    Log.i(TAG, "refrashPushView():view.setVisibility(View.GONE)");
                }
                mPushLayout.setVisibility(View.GONE);
                mPushTextView.setText("");
            }
        }
    }
    
    public void showPushView() {
        // Requires create to have run, since mPushLayout is null before it.
        mPushLayout.setVisibility(View.VISIBLE);
    }

    private PushMessageEntity getUnshowed() {
        PushMessageEntity entity = null;
        // Scans in list order and returns the first entry that is new and not float-shown; with A
        // shown and B and C unshown it returns B, and it returns null when none qualify.
        ArrayList<PushMessageEntity> msgList = PushMessageData.getMessage(false);
        for (int i = 0; i < msgList.size(); i++) {
            if ((false == msgList.get(i).isFloatShowed) && (true == msgList.get(i).isNew)) {
                entity = msgList.get(i);
                break;
            }
        }
        return entity;
    }

    private void saveUnshowed(PushMessageEntity pushEntity) {
        ArrayList<PushMessageEntity> messageList = PushMessageData.getMessage(false);
        boolean updateStatus = false;
        for (PushMessageEntity entity : messageList) {
            // Entries are matched by messageOfLocalId, and the list is saved only when a match was
            // flagged, so an unknown id writes nothing.
            if (entity.messageOfLocalId.equals(pushEntity.messageOfLocalId)) {
                entity.isFloatShowed = true;
                updateStatus = true;
                break;
            }
        }
        if (updateStatus) {
            PushMessageData.saveMessage(messageList);
        }
    }

    private void refreshUnshowedMsgList() {
        PushMessageEntity msg = getUnshowed();
        if (msg != null) {
            saveUnshowed(msg);
        }
        // After B is flagged the next lookup returns C, whose text replaces B's; once none remain
        // the banner is hidden.
        if (getUnshowed() != null) {
            mPushTextView.setText(getUnshowed().message);
        } else {
            mPushLayout.setVisibility(View.GONE);
        }
    }

    private void switchToMsgDetail() {
        // Without a login, and with a context present, the tap only shows a toast and the message
        // stays unshown.
        if (!UserData.isLogin() && (mContext != null)) {
            Toast.makeText(mContext, getResources().getString(R.string.netwrok_error), Toast.LENGTH_SHORT).show();
            return;
        }
        PushMessageEntity entity = getUnshowed();
        if (entity != null) {
            saveUnshowed(entity);
        }
        if (getUnshowed() != null) {
            mPushTextView.setText(getUnshowed().message);
        } else {
            mPushLayout.setVisibility(View.GONE);
        }
        // Called after the banner advances, with the entity captured before flagging, which is
        // null when nothing was pending.
        PushMessageData.handlePushMessage(mContext, entity);
    }
}
