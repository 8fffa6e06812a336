package com.tencent.mm.sdk.openapi;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

/**
 * Stand-in for the WeChat SDK's API factory (the SDK is not served by any registry). There is no
 * WeChat app here: by default it is not installed, so the app takes its "no WeChat" branch. A
 * test that wants the share branch calls setInstalled(supportApi); every request an app sends
 * while WeChat counts as installed is kept in order and read back with getSentRequests().
 */
public final class WXAPIFactory {
	private static boolean sInstalled = false;
	private static int sSupportApi = 0;
	private static final List<BaseReq> sSent = new ArrayList<BaseReq>();

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInApi(appId);
	}

	/** Makes WeChat count as installed with the given API level (0: not installed). */
	public static synchronized void setInstalled(int supportApi) {
		sInstalled = supportApi != 0;
		sSupportApi = supportApi;
	}

	/** The requests sent so far, oldest first; clear() drops them. */
	public static synchronized List<BaseReq> getSentRequests() {
		return new ArrayList<BaseReq>(sSent);
	}

	public static synchronized void clear() {
		sSent.clear();
	}

	private static class StandInApi implements IWXAPI {
		private String mAppId;
		private boolean mRegistered = false;

		StandInApi(String appId) {
			mAppId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			mAppId = appId;
			mRegistered = isWXAppInstalled();
			return mRegistered;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			synchronized (WXAPIFactory.class) {
				// like the SDK: nothing goes out without WeChat or before registerApp
				if (!sInstalled || !mRegistered || req == null) {
					return false;
				}
				sSent.add(req);
				return true;
			}
		}

		@Override
		public boolean isWXAppInstalled() {
			synchronized (WXAPIFactory.class) {
				return sInstalled;
			}
		}

		@Override
		public int getWXAppSupportAPI() {
			synchronized (WXAPIFactory.class) {
				return sSupportApi;
			}
		}
	}
}
