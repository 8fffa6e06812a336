/*
 * Shows the installed client version, asks the server for the latest version in the background,
 * and then shows either an update button or a "newest version" text. Both are hidden until the
 * answer arrives. A positive answer stores the download URL in mUpdateUrl, which the button's
 * startDownload later reads. The download runs through DownloadManagerHelper under a progress
 * dialog, and its status callback opens the package installer on the downloaded file.
 * onDestroyView closes the dialog and clears the download listener so no callback reaches a
 * torn-down view.
 */
package com.neusoft.carrefour.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.AppData;
import com.neusoft.carrefour.logic.GetLatestVersionLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.ui.dialog.CarrefourProgressDialog;
import com.neusoft.carrefour.ui.view.Title;
import com.neusoft.carrefour.upgrade.DownloadManagerHelper;
import com.neusoft.carrefour.upgrade.DownloadManagerUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 版本与更新：显示当前版本，向服务器确认最新版本，有新版本时下载安装（同LoadingActivity）
 */
public class VersionFragment extends BaseFragment {

	private static final String TAG = "VersionFragment";
	private static final boolean LOG = false;

	private Title mTitle = null;
	private TextView mCurrentVersion = null;
	private View mUpdateBtnLayout = null;
	private Button mUpdateBtn = null;
	private TextView mNewestText = null;
	private CarrefourProgressDialog mDialog = null;
	private String mUpdateUrl = null;

	public VersionFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View oView = inflater.inflate(R.layout.version_fragment, container, false);

		mTitle = (Title) oView.findViewById(R.id.version_update_title_view);
		mTitle.setTitle(getString(R.string.version_and_update));
		mTitle.hidePromptButton();
		setMenuButton(mTitle);

		mCurrentVersion = (TextView) oView.findViewById(R.id.version_update_current_version);
		mCurrentVersion.setText(getString(R.string.current_version, AppData.getClientVersion()));

		mUpdateBtnLayout = oView.findViewById(R.id.update_btn_layout);
		mUpdateBtn = (Button) oView.findViewById(R.id.version_update_update_btn);
		mNewestText = (TextView) oView.findViewById(R.id.version_newest_text);
		// Both outcomes stay hidden until onPostExecute decides which one applies, so no wrong
		// state flashes while the request is pending.
		mUpdateBtnLayout.setVisibility(View.GONE);
		mNewestText.setVisibility(View.GONE);
		mUpdateBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startDownload();
			}
		});

		// The dialog is created up front because startDownload and the download callback use
		// mDialog without a null check.
		mDialog = new CarrefourProgressDialog(getActivity());

		getLatestVersion();

		return oView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mDialog != null) {
			mDialog.cancelProgressDialog();
		}
		// Clears the listener so a download that finishes after the view is gone does not call
		// back into this fragment.
		DownloadManagerHelper.setDownloadListener(null);
	}

	private void getLatestVersion() {
		GetLatestVersionLogic oLogic = new GetLatestVersionLogic();
		CarrefourAsyncTask oTask = new CarrefourAsyncTask() {

			@Override
			protected void onPostExecute(CarrefourAsyncTaskData result) {
				// The request can finish after the fragment is detached; getString and Toast need
				// an attached activity, so the result is dropped then.
				if (getActivity() == null) {
					return;
				}
				GetLatestVersionLogic oResult = (GetLatestVersionLogic) result;
				// A result counts only when the HTTP status is "200" and the body parsed; any
				// other outcome shows a request-error toast, and both views stay hidden.
				if ("200".equals(oResult.getResponseStatus()) && oResult.isResponseParseOk()) {
					GetLatestVersionLogic.ResultData oData = oResult.getResultData();
					// flag为1时有新版本
					if ("1".equals(oData.getHasUpdate()) && !"".equals(oData.getUpdateUrl())) {
						mUpdateUrl = oData.getUpdateUrl();
						mUpdateBtn.setText(getString(R.string.has_new_version, oData.getUpdateVersion()));
						mUpdateBtnLayout.setVisibility(View.VISIBLE);
						mNewestText.setVisibility(View.GONE);
					} else {
						// Reached when the flag is not "1" or the URL is empty, so an update with
						// no URL is shown as already newest.
						mUpdateBtnLayout.setVisibility(View.GONE);
						mNewestText.setVisibility(View.VISIBLE);
					}
				} else {
					Toast.makeText(getActivity(), R.string.request_error, Toast.LENGTH_SHORT).show();
				}
			}
		};
		// The executor runs the logic object as the task's work, and the same object comes back as
		// the result cast above.
		new CarrefourAsyncTaskExecutor().execute(oTask, oLogic);
	}

	/**
	 * 下载新版本的apk，下载完成后启动安装
	 */
	private void startDownload() {
		// Uses the application context so the helper does not keep a reference to the activity.
		DownloadManagerHelper.initalize(getActivity().getApplicationContext());
		DownloadManagerHelper.setDownloadListener(new DownloadManagerHelper.IDownloadListener() {
			public void OnDownloadManagerStatusChanged(DownloadManagerUtils.QueryResult oQR, int iStatus, String sUrl,
					String sFile) {
				// Unregisters on the first status callback, so each download triggers at most one
				// install attempt.
				DownloadManagerHelper.setDownloadListener(null);
				mDialog.closeProgressDialog();
				// Status 0 is treated as success; the installer opens only with a non-empty file
				// path while the fragment is still attached.
				if (iStatus == 0 && sFile != null && sFile.length() > 0 && getActivity() != null) {
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					install.setDataAndType(Uri.parse("file://" + sFile), "application/vnd.android.package-archive");
					startActivity(install);
				}
			}
		});

		SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// The 14-digit timestamp gives a new file name for each download started in a different
		// second.
		String sFile = "carrefour_" + oSimpleDateFormat.format(new Date(System.currentTimeMillis())) + ".apk";
		boolean bRet = DownloadManagerHelper.startDownload(mUpdateUrl, sFile, "carrefour.apk", "carrefour.apk");
		// The progress dialog is shown only when the helper accepted the download; otherwise a
		// toast appears and no dialog is left open.
		if (bRet) {
			mDialog.showProgressDialog(getString(R.string.loadding));
		} else {
			Toast.makeText(getActivity(), "no_sdcard!!!", Toast.LENGTH_SHORT).show();
		}
	}
}
