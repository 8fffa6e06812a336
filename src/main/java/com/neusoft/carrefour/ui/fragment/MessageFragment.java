/*
 * Shows the locally stored push messages in a list and asks the server for any that were missed.
 * onCreateView fills the adapter from PushMessageData, then starts one background request. That
 * request carries the IDs of messages not yet synced and the stored message-center time stamp.
 * onResume, onNewPushCome and the request's completion each re-read PushMessageData into the same
 * adapter, so the list is always redrawn from that shared store rather than from a copy kept here.
 */
package com.neusoft.carrefour.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.PushMessageData;
import com.neusoft.carrefour.logic.GetPushMsgInfoListLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.ui.adapter.MessageAdapter;
import com.neusoft.carrefour.ui.view.Title;
import com.neusoft.push.PushMessageEntity;

import java.util.ArrayList;

/**
 * 消息中心：列出推送消息，并从服务器取得漏收的消息
 */
public class MessageFragment extends BaseFragment {

	private static final String TAG = "MessageFragment";
	private static final boolean LOG = false;

	private Title mTitle = null;
	private ListView mListView = null;
	private TextView mEmptyText = null;
	private MessageAdapter mAdapter = null;

	public MessageFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View oView = inflater.inflate(R.layout.message_fragment, container, false);

		mTitle = (Title) oView.findViewById(R.id.message_title_view);
		mTitle.setTitle(getString(R.string.message));
		mTitle.hidePromptButton();
		setMenuButton(mTitle);

		mListView = (ListView) oView.findViewById(R.id.message_list_view);
		mEmptyText = (TextView) oView.findViewById(R.id.message_empty_text);
		// The empty text takes over whenever the adapter has no rows, including while the request
		// is still running.
		mListView.setEmptyView(mEmptyText);

		mAdapter = new MessageAdapter(getActivity(), PushMessageData.getMessage(false));
		mListView.setAdapter(mAdapter);

		// Runs after the adapter is set, so the completion callback's updateMessageList has an
		// adapter to refresh.
		getPushMsgInfoList();

		return oView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 从消息详细画面返回时，已读状态可能已改变
		updateMessageList();
	}

	@Override
	public void onNewPushCome(Intent intent) {
		super.onNewPushCome(intent);
		updateMessageList();
	}

	private void updateMessageList() {
		// Guards calls that arrive before onCreateView has built the adapter.
		if (mAdapter != null) {
			mAdapter.updateData(PushMessageData.getMessage(false));
		}
	}

	/**
	 * 取得漏收的推送消息：送出本地尚未与服务器同步的消息ID和上次的时间戳
	 */
	private void getPushMsgInfoList() {
		// Builds a comma-separated list with no leading or trailing comma: IDs a, (empty), b give
		// "a,b". With no qualifying message the string sent is empty.
		StringBuilder oMsgIds = new StringBuilder();
		ArrayList<PushMessageEntity> oList = PushMessageData.getMessage(false);
		for (PushMessageEntity oEntity : oList) {
			// Skips messages already synced and those whose ID is null or empty.
			if (!oEntity.isSyncWithServer && oEntity.msg_id != null && !"".equals(oEntity.msg_id)) {
				if (oMsgIds.length() > 0) {
					oMsgIds.append(",");
				}
				oMsgIds.append(oEntity.msg_id);
			}
		}

		GetPushMsgInfoListLogic oLogic = new GetPushMsgInfoListLogic();
		oLogic.setContext(getActivity().getApplicationContext());
		oLogic.setMsgIds(oMsgIds.toString());
		oLogic.setTimeStamp(PushMessageData.getMessageCenterTimeStamp());

		CarrefourAsyncTask oTask = new CarrefourAsyncTask() {

			@Override
			protected void onPostExecute(CarrefourAsyncTaskData result) {
				GetPushMsgInfoListLogic oResult = (GetPushMsgInfoListLogic) result;
				// The time stamp only advances when the status is "200", parsing succeeded and
				// result data exists; otherwise the old stamp is kept and sent again on the next
				// visit.
				if ("200".equals(oResult.getResponseStatus()) && oResult.isResponseParseOk()
						&& oResult.getResultData() != null) {
					PushMessageData.setMessageCenterTimeStamp(oResult.getResultData().getTimeStamp());
				}
				// Refreshes from PushMessageData on every outcome, not only on success.
				updateMessageList();
			}
		};
		new CarrefourAsyncTaskExecutor().execute(oTask, oLogic);
	}
}
