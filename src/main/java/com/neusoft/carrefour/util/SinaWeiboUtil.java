/*
 * Binds a Sina Weibo account and posts the share message, with an image when one is set. Binding
 * opens the Weibo authorize dialog. On success, AuthDialogListener saves the returned token in
 * default SharedPreferences and refreshes the optional binding-status callback. sendSinaWeibo
 * reads that saved token. When none is saved, it sets mSendAfterBind and starts binding, and the
 * bind callback then calls sendSinaWeibo again, which now finds the token. Request results come
 * back through showToast, which moves the toast onto the UI thread.
 */
package com.neusoft.carrefour.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.ui.adapter.SocialNetworkAdapter.BindingStatusUpdate;
import com.neusoft.weibo.net.AsyncWeiboRunner;
import com.neusoft.weibo.net.DialogError;
import com.neusoft.weibo.net.Token;
import com.neusoft.weibo.net.Weibo;
import com.neusoft.weibo.net.WeiboDialogListener;
import com.neusoft.weibo.net.WeiboException;
import com.neusoft.weibo.net.WeiboParameters;

import java.io.File;
import java.io.IOException;

/**
 * 新浪微博绑定与分享：绑定得到的access token存于默认SharedPreferences的"ACCESS_TOKEN"，
 * 未绑定时分享先绑定再发送。
 */
public class SinaWeiboUtil {
	private static final String TAG = SinaWeiboUtil.class.getSimpleName();
	/**
	 * A compile-time false constant, so the debug log in onComplete is never written.
	 */
	private static final boolean LOG = false;

	/**
	 * Preference key under which the bound access token is stored and from which sendSinaWeibo
	 * reads it.
	 */
	private static final String TOKEN = "ACCESS_TOKEN";
	private static final String APP_KEY = "YOUR_SINA_APP_KEY";
	private static final String APP_SECRET = "YOUR_SINA_APP_SECRET";
	private static final String REDIRECT_URL = "http://www.sina.com";

	private Activity mParent = null;
	private SharedPreferences mPreference = null;
	private BindingStatusUpdate mBindingStatusUpdate = null;
	private String mShareMsg = "";
	private String mShareImgPath = null;
	// 绑定成功后是否接着发送微博
	private boolean mSendAfterBind = false;

	public SinaWeiboUtil(Activity parent) {
		this(parent, null);
	}

	public SinaWeiboUtil(Activity parent, BindingStatusUpdate bindingStatusUpdate) {
		mParent = parent;
		mBindingStatusUpdate = bindingStatusUpdate;
		mPreference = PreferenceManager.getDefaultSharedPreferences(parent);
	}

	public void setShareMsg(String shareMsg) {
		mShareMsg = shareMsg;
	}

	public void setShareImgPath(String shareImgPath) {
		mShareImgPath = shareImgPath;
	}

	public void bindSinaWeibo() {
		Weibo oWeibo = Weibo.getInstance();
		oWeibo.setupConsumerConfig(APP_KEY, APP_SECRET);
		oWeibo.setRedirectUrl(REDIRECT_URL);
		oWeibo.authorize(mParent, new AuthDialogListener());
	}

	public void unbindSinaWeibo() {
		// Clears only the token held by the Weibo instance; the saved preference stays, and
		// sendSinaWeibo reads the token from there.
		Weibo.getInstance().setAccessToken(null);
	}

	/**
	 * 发送微博：有图片文件时带图上传，否则只发文字。
	 */
	public void sendSinaWeibo() {
		String sToken = mPreference.getString(TOKEN, null);
		// No saved token: the message is sent later, from AuthDialogListener.onComplete, if the
		// bind succeeds; a cancelled bind clears the flag.
		if (sToken == null || "".equals(sToken)) {
			mSendAfterBind = true;
			bindSinaWeibo();
			return;
		}
		Weibo oWeibo = Weibo.getInstance();
		oWeibo.setAccessToken(new Token(sToken, APP_SECRET));

		WeiboParameters oParams = new WeiboParameters();
		oParams.add("source", APP_KEY);
		oParams.add("access_token", sToken);
		oParams.add("status", mShareMsg);
		String sUrl = Weibo.SERVER + "statuses/update.json";
		// A path that does not name an existing file falls back to a text-only post on update.json
		// instead of failing.
		if (mShareImgPath != null && new File(mShareImgPath).isFile()) {
			oParams.add("pic", mShareImgPath);
			sUrl = Weibo.SERVER + "statuses/upload.json";
		}
		// Shown at once on the calling thread, before the asynchronous request starts.
		Toast.makeText(mParent, R.string.weibo_sharing, Toast.LENGTH_SHORT).show();
		new AsyncWeiboRunner(oWeibo).request(mParent, sUrl, oParams, "POST", new AsyncWeiboRunner.RequestListener() {

			@Override
			public void onComplete(String response) {
				if (LOG) Log.d(TAG, "sent: " + response);
				showToast(R.string.share_success);
			}

			@Override
			public void onIOException(IOException e) {
				showToast(R.string.share_failed);
			}

			@Override
			public void onError(WeiboException e) {
				showToast(R.string.share_failed);
			}
		});
	}

	// 请求回调在子线程，提示放回UI线程
	private void showToast(final int resId) {
		mParent.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mParent, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private class AuthDialogListener implements WeiboDialogListener {

		@Override
		public void onComplete(Bundle values) {
			SharedPreferences.Editor editor = mPreference.edit();
			// commit() writes synchronously, so the token is saved before the sendSinaWeibo call
			// below reads it back.
			editor.putString(TOKEN, values.getString(Weibo.KEY_TOKEN));
			editor.commit();
			Toast.makeText(mParent, R.string.binding_sina_weibo_account_ok, Toast.LENGTH_SHORT).show();
			if (mBindingStatusUpdate != null) {
				mBindingStatusUpdate.refreshbindingState();
			}
			// The flag is cleared before sending so that the send triggered here is not repeated
			// by a later bind.
			if (mSendAfterBind) {
				mSendAfterBind = false;
				sendSinaWeibo();
			}
		}

		@Override
		public void onError(DialogError e) {
			// Errors leave mSendAfterBind as it is, so a later successful bind still sends the
			// pending message; only onCancel clears it.
			Toast.makeText(mParent, R.string.binding_sina_weibo_account_error, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
			mSendAfterBind = false;
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(mParent, R.string.binding_sina_weibo_account_error, Toast.LENGTH_SHORT).show();
		}
	}
}
