/*
 * Lets the user type feedback and send it from the title bar's prompt button. Sending trims the
 * text, rejects empty input, shows a progress dialog and runs SendFeedbackLogic through
 * CarrefourAsyncTaskExecutor. The result callback closes the dialog and shows a success or failure
 * toast, clearing the text only on success.
 */
package com.neusoft.carrefour.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.logic.SendFeedbackLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.ui.dialog.CarrefourProgressDialog;
import com.neusoft.carrefour.ui.view.Title;

/**
 * 意见反馈：输入反馈内容，由标题栏的发送按钮提交（operatFeelBack.do）
 */
public class FeedbackFragment extends BaseFragment {

	private static final String TAG = "FeedbackFragment";
	private static final boolean LOG = false;

	private Title mTitle = null;
	private EditText mFeedbackMsg = null;
	private CarrefourProgressDialog mDialog = null;

	public FeedbackFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View oView = inflater.inflate(R.layout.feedback_fragment, container, false);

		mFeedbackMsg = (EditText) oView.findViewById(R.id.feedback_msg);
		mDialog = new CarrefourProgressDialog(getActivity());

		mTitle = (Title) oView.findViewById(R.id.feedback_title_view);
		mTitle.setTitle(getString(R.string.feedback));
		setMenuButton(mTitle);
		mTitle.showPromptButton();
		mTitle.setPromptButtonImage(R.drawable.feedback_send_bg);
		mTitle.setPromptButtonText(getString(R.string.share_dialog_send));
		mTitle.setPromptButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});

		return oView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling here closes a dialog still open from a send in progress, since the result may
		// arrive after the view is gone.
		if (mDialog != null) {
			mDialog.cancelProgressDialog();
		}
	}

	private void sendFeedback() {
		String sMsg = mFeedbackMsg.getText().toString().trim();
		// 没有输入内容时提示
		if ("".equals(sMsg)) {
			Toast.makeText(getActivity(), R.string.feedback_toast, Toast.LENGTH_SHORT).show();
			return;
		}

		SendFeedbackLogic oLogic = new SendFeedbackLogic();
		oLogic.setFeedbackMsg(sMsg);

		CarrefourAsyncTask oTask = new CarrefourAsyncTask() {

			@Override
			protected void onPostExecute(CarrefourAsyncTaskData result) {
				// The dialog is closed before the activity check, so it does not stay open after
				// the fragment has been detached.
				mDialog.closeProgressDialog();
				if (getActivity() == null) {
					return;
				}
				SendFeedbackLogic oResult = (SendFeedbackLogic) result;
				// Success needs both a "200" status and a parsed response. Anything else, a parse
				// failure included, shows the failure toast and keeps the typed text for another
				// try.
				if ("200".equals(oResult.getResponseStatus()) && oResult.isResponseParseOk()) {
					mFeedbackMsg.setText("");
					Toast.makeText(getActivity(), R.string.feed_back_send_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), R.string.feed_back_send_failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
		// The dialog opens before the task starts, so onPostExecute always has an open dialog to
		// close.
		mDialog.showProgressDialog(getString(R.string.progress_submit));
		new CarrefourAsyncTaskExecutor().execute(oTask, oLogic);
	}
}
