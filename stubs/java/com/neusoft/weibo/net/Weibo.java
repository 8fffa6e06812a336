package com.neusoft.weibo.net;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Sina Weibo Android SDK v1 class Weibo (the SDK is not served by any registry).
 * It talks to no server: authorize hands the listener an access token made here, and request
 * keeps each post (its url and parameters) in memory, where getPosts() reads it back.
 */
public class Weibo {
	public static final String SERVER = "https://api.weibo.com/2/";
	public static final String KEY_TOKEN = "access_token";
	public static final String KEY_EXPIRES = "expires_in";

	private static Weibo mWeiboInstance = null;

	private String mAppKey = null;
	private String mAppSecret = null;
	private String mRedirectUrl = null;
	private Token mAccessToken = null;
	private long mPostId = 0;
	private final List<WeiboParameters> mPosts = new ArrayList<WeiboParameters>();

	public static synchronized Weibo getInstance() {
		if (mWeiboInstance == null) {
			mWeiboInstance = new Weibo();
		}
		return mWeiboInstance;
	}

	public void setupConsumerConfig(String appKey, String appSecret) {
		mAppKey = appKey;
		mAppSecret = appSecret;
	}

	public void setRedirectUrl(String redirectUrl) {
		mRedirectUrl = redirectUrl;
	}

	public void setAccessToken(Token token) {
		mAccessToken = token;
	}

	public Token getAccessToken() {
		return mAccessToken;
	}

	/** Grants a new access token at once, as the user's consent in the SDK's dialog would. */
	public void authorize(Activity activity, WeiboDialogListener listener) {
		if (mAppKey == null || mRedirectUrl == null) {
			listener.onWeiboException(new WeiboException("app key or redirect url not set"));
			return;
		}
		Bundle values = new Bundle();
		values.putString(KEY_TOKEN, UUID.randomUUID().toString().replace("-", ""));
		values.putString(KEY_EXPIRES, "86400");
		mAccessToken = new Token(values.getString(KEY_TOKEN), mAppSecret);
		listener.onComplete(values);
	}

	/** Keeps the post and answers as the statuses API does: the new status as JSON. */
	public String request(Context context, String url, WeiboParameters params, String httpMethod, Token token)
			throws WeiboException {
		if (token == null || token.getToken() == null || token.getToken().length() == 0) {
			throw new WeiboException("auth failed: no access token");
		}
		// A url that does not start with SERVER throws here, while the SDK sends the request to
		// whatever url it is given.
		if (!url.startsWith(SERVER)) {
			throw new WeiboException("unknown url " + url);
		}
		WeiboParameters oPost = new WeiboParameters();
		oPost.add("url", url);
		oPost.add("method", httpMethod);
		for (int i = 0; i < params.size(); i++) {
			oPost.add(params.getKey(i), params.getValue(i));
		}
		synchronized (mPosts) {
			mPosts.add(oPost);
			mPostId++;
			return "{\"id\":" + mPostId + ",\"text\":" + JSONObject.quote(params.getValue("status")) + "}";
		}
	}

	/** What was posted, oldest first (each with its "url" and "method" first). */
	public List<WeiboParameters> getPosts() {
		synchronized (mPosts) {
			return new ArrayList<WeiboParameters>(mPosts);
		}
	}
}
