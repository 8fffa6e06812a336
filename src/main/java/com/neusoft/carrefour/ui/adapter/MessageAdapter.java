/*
 * Lists push messages with a read or unread icon and handles taps on them. The list given to the
 * constructor or to updateData is kept as is and sorted in place, so the caller's list is
 * reordered too. bindView fills a row and installs a click listener on the row view. A tap opens
 * the message through PushMessageData; for an unread message it also marks it read, clears its
 * system notification, reloads the list and broadcasts the change.
 */
package com.neusoft.carrefour.ui.adapter;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.PushMessageData;
import com.neusoft.carrefour.util.ToastUtil;
import com.neusoft.push.PushMessageEntity;

import java.util.ArrayList;
import java.util.Collections;

public class MessageAdapter extends BaseAdapter {

	/** Member Variable */
	private LayoutInflater mInflater = null;
	private ArrayList<PushMessageEntity> mMessageList = new ArrayList<PushMessageEntity>();
	private Activity mParent;

	public MessageAdapter(Activity parent, ArrayList<PushMessageEntity> list) {
		mInflater = LayoutInflater.from(parent);
		mParent = parent;
		mMessageList = list;
		// Collections.sort uses the entities' natural ordering, so PushMessageEntity must be
		// Comparable.
		Collections.sort(mMessageList);
	}

	/**
	 * 
	 * Brief： 更新数据
	 * 
	 * @param list
	 */
	public void updateData(ArrayList<PushMessageEntity> list) {
		mMessageList = list;
		Collections.sort(mMessageList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mMessageList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = createView(position);
		}

		bindView(v, position);

		return v;
	}

	/**
	 * 
	 * Brief：创建View
	 * 
	 * @param position
	 * @return
	 */
	private View createView(int position) {
		ViewHolder viewHolder = new ViewHolder();
		View v = mInflater.inflate(R.layout.message_item_layout, null);
		viewHolder.icon = (ImageView) v.findViewById(R.id.more_icon);
		viewHolder.title = (TextView) v.findViewById(R.id.more_title);
		viewHolder.position = position;
		// The row keeps a reference to itself so bindView can attach the click listener to the
		// whole row.
		viewHolder.v = v;
		v.setTag(viewHolder);

		return v;
	}

	/**
	 * 
	 * Brief：绑定View数据
	 * 
	 * @param v
	 * @param position
	 */
	private void bindView(View v, final int position) {
		ViewHolder viewHolder = (ViewHolder) v.getTag();
		final PushMessageEntity entity = mMessageList.get(position);
		if (entity.isNew) {
			viewHolder.icon.setImageResource(R.drawable.message_icon_unread);
		} else {
			viewHolder.icon.setImageResource(R.drawable.message_icon_read);
		}
		viewHolder.notifyId = entity.notifyId;
		viewHolder.title.setText(entity.message);
		// The listener is replaced on every bind, so it always refers to the entity and position
		// the row currently shows.
		viewHolder.v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 如果无网络，提示不能查看消息
				if (!DeviceInfo.isNetworkAaviable()) {
					if (mParent != null) {
						ToastUtil.showMessage(mParent, R.string.netwrok_error);
					}
					return;
				}

				ViewHolder holder = (ViewHolder) v.getTag();
				PushMessageEntity e = mMessageList.get(position);
				// 消息控制
				PushMessageData.handlePushMessage(mParent, entity);

				// 未读可以设为已读
				if (entity.isNew) {
					String msgId = e.msg_id;
					// Messages without a msg_id are opened but stay unread.
					if (msgId != null && !msgId.equals("")) {
						holder.icon.setImageResource(R.drawable.message_icon_read);
						if (holder.notifyId != -1) {
							// 点击后消除notify
							NotificationManager nManager = (NotificationManager) mParent.getSystemService(Context.NOTIFICATION_SERVICE);
							nManager.cancel(holder.notifyId);
						}

						// 更新消息数据
						updateData(PushMessageData.readMessage(e.messageOfLocalId));

						// 发送更新广播
						Intent msgIntent = new Intent();
						// Sent as a broadcast with only the action set, so any receiver registered
						// for "ReadMessage" learns that a message was read.
						msgIntent.setAction("ReadMessage");
						mParent.sendBroadcast(msgIntent);
					}
				}
			}
		});
	}

	private class ViewHolder {
		private ImageView icon;
		private TextView title;
		private int notifyId;
		private int position;
		private View v;
	}

}
