/*
 * Loads one advert's content and shows it, choosing the request by how the screen was opened.
 * Start type 24 uses the "PushAdvId" extra with GetAdvMessageContentLogic; any other type uses
 * "advId" with GetAdvInfoLogic. The request runs through CarrefourAsyncTaskExecutor behind a
 * progress dialog. On a non-empty result, the first entry supplies the title and description, each
 * entry adds one image, and a view action is recorded with ActionStats. mDialog doubles as a
 * liveness flag: onDestroy nulls it, and both the task callback and the image-download callback
 * check it before touching views.
 */
package com.neusoft.carrefour.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.BitmapCache;
import com.neusoft.carrefour.entity.ADVEntity;
import com.neusoft.carrefour.logic.ActionStats;
import com.neusoft.carrefour.logic.CarrefourImageDownloadLogic;
import com.neusoft.carrefour.logic.GetAdvInfoLogic;
import com.neusoft.carrefour.logic.GetAdvMessageContentLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTask;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTaskData;
import com.neusoft.carrefour.ui.dialog.CarrefourProgressDialog;
import com.neusoft.carrefour.ui.view.PushNotificationView;
import com.neusoft.carrefour.ui.view.Title;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.carrefour.util.ScreenUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 广告详细画面。推送(StartActivityType 24, PushAdvId)时经GetAdvMessageContentLogic取得，
 * 广告点击(26, advId)时经GetAdvInfoLogic取得；显示标题、图片和描述，并记录一次浏览。
 */
public class ADVDetailActivity extends BaseActivity {
	private static final String TAG = "ADVDetailActivity";
	private static final boolean LOG = false;

	/** 广告行为类型：浏览详细（点击为"1"，见DMBrowserFragment） */
	private static final String ADV_ACTION_VIEW = "2";

	private Title mTitle = null;
	private LinearLayout mInfoLayout = null;
	private LinearLayout mImagesView = null;
	private TextView mDescriptionText = null;
	private View mEmptyView = null;
	private PushNotificationView mPushNotificationView = null;
	private CarrefourProgressDialog mDialog = null;
	/**
	 * Holds bitmaps for this screen; released in onDestroy.
	 */
	private BitmapCache m_oBitmapCache = new BitmapCache();

	private int mStartType = -1;
	private String mAdvId = "";
	/**
	 * Set only from a successful, non-empty result; updateView reads it.
	 */
	private ArrayList<ADVEntity> mAdvList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adv_layout);

		Intent oIntent = getIntent();
		mStartType = oIntent.getIntExtra("StartActivityType", -1);
		// Any other start type, including the -1 default for a missing extra, reads "advId".
		if (mStartType == 24) {
			mAdvId = oIntent.getStringExtra("PushAdvId");
		} else {
			mAdvId = oIntent.getStringExtra("advId");
		}

		mDialog = new CarrefourProgressDialog(this);
		mPushNotificationView = (PushNotificationView) findViewById(R.id.push_view);
		mPushNotificationView.create();

		mTitle = (Title) findViewById(R.id.adv_title_view);
		mTitle.create(null, null, "");
		mTitle.setBackButtonImage(R.drawable.return_bg);
		mTitle.setBackButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mInfoLayout = (LinearLayout) findViewById(R.id.adv_info_layout);
		mImagesView = (LinearLayout) findViewById(R.id.adv_images_view);
		mDescriptionText = (TextView) findViewById(R.id.adv_description_text);
		mEmptyView = findViewById(R.id.adv_layout_empty);
		// Both the content and the empty-state view stay hidden while loading, so neither shows
		// before the result arrives.
		mInfoLayout.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);

		getData();
	}

	/**
	 * 取得广告信息
	 */
	private void getData() {
		mDialog.showProgressDialog(getString(R.string.loadding));
		CarrefourAsyncTaskData oData = null;
		if (mStartType == 24) {
			GetAdvMessageContentLogic oGAMCL = new GetAdvMessageContentLogic();
			oGAMCL.setAdvId(mAdvId);
			oData = oGAMCL;
		} else {
			GetAdvInfoLogic oGAIL = new GetAdvInfoLogic();
			oGAIL.setContext(this);
			oGAIL.setId(mAdvId);
			oData = oGAIL;
		}
		CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {

			@Override
			protected void onPostExecute(CarrefourAsyncTaskData result) {
				// The activity was destroyed while the request ran, so views are not touched.
				if (mDialog == null) {
					return;
				}
				mDialog.closeProgressDialog();
				ArrayList<ADVEntity> oList = null;
				// Only a "200" status with a successful parse yields data. Anything else, or an
				// empty list, shows the empty view.
				if ("200".equals(result.getResponseStatus()) && result.isResponseParseOk()) {
					// The result's type tells which request built it. Anything that is not a
					// GetAdvMessageContentLogic is cast to GetAdvInfoLogic.
					if (result instanceof GetAdvMessageContentLogic) {
						oList = ((GetAdvMessageContentLogic) result).getResultData();
					} else {
						oList = ((GetAdvInfoLogic) result).getResultData();
					}
				}
				if (oList != null && oList.size() > 0) {
					mAdvList = oList;
					updateView();
					// 记录广告浏览并上传
					ActionStats.getInstance().addAdvAction(mAdvList.get(0).advId, ADV_ACTION_VIEW);
					// Only the first entry's advId is recorded as a view, once per successful
					// load. It is saved to file before the sync task is started.
					ActionStats.getInstance().saveActListToFile();
					ActionStats.getInstance().startAdvActionSynchronizedTask();
				} else {
					mInfoLayout.setVisibility(View.GONE);
					mEmptyView.setVisibility(View.VISIBLE);
				}
			}
		};
		CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();
		oExecutor.execute(oCarrefourAsyncTask, oData);
	}

	private void updateView() {
		ADVEntity oFirst = mAdvList.get(0);
		mTitle.setTitle(oFirst.advTitle);
		mDescriptionText.setText(oFirst.advDescription);
		mImagesView.removeAllViews();
		for (ADVEntity oEntity : mAdvList) {
			ImageView oImage = new ImageView(this);
			oImage.setAdjustViewBounds(true);
			mImagesView.addView(oImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			bindImage(oImage, oEntity);
		}
		mEmptyView.setVisibility(View.GONE);
		mInfoLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 本地有图片时显示，否则先显示默认图并下载，下载完成后再显示。
	 */
	private void bindImage(final ImageView oImage, final ADVEntity oEntity) {
		int iWidth = ScreenUtils.getWidth();
		// A non-null bitmap is shown at once. Otherwise the default icon stands in while a
		// download may be started.
		Bitmap oBitmap = m_oBitmapCache.getBitmapFile(oEntity.image, oEntity.image, iWidth, iWidth);
		if (oBitmap != null) {
			oImage.setImageBitmap(oBitmap);
			return;
		}
		oImage.setImageResource(R.drawable.adv_default_icon);
		// A download starts only when there is a URL and isExist reports it absent. It targets the
		// entity's image path, the same path passed to the cache above.
		if (oEntity.imageUrl != null && !CarrefourImageDownloadLogic.isExist(oEntity.imageUrl)) {
			CarrefourImageDownloadLogic oData = new CarrefourImageDownloadLogic();
			oData.setUrl(oEntity.imageUrl);
			oData.setFile(new File(oEntity.image));
			CarrefourImageTask.execute(oData, new CarrefourImageTask.ICarrefourImageTaskListener() {

				@Override
				public void OnImageDownloadStatusChanged(CarrefourImageTaskData oData) {
					// On success bindImage runs again and now finds the file. A null mDialog means
					// the activity is gone, so the view is left alone.
					if (oData.isResultOk() && mDialog != null) {
						bindImage(oImage, oEntity);
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mPushNotificationView != null) {
			mPushNotificationView.refrashPushView();
		}
		MobclickAgentUtil.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgentUtil.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Cancelled and nulled before the rest of teardown, so pending callbacks see mDialog as
		// null and stop.
		mDialog.cancelProgressDialog();
		mDialog = null;
		super.onDestroy();
		if (mPushNotificationView != null) {
			mPushNotificationView.destroy();
		}
		mPushNotificationView = null;
		m_oBitmapCache.release();
	}

	@Override
	protected void onNewPushCome(Intent intent) {
		if (mPushNotificationView != null) {
			mPushNotificationView.refrashPushView();
		}
	}
}
