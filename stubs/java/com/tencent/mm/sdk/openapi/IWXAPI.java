package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's API interface (the SDK is not served by any registry): only the
 * calls the app makes.
 */
public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	boolean isWXAppInstalled();

	int getWXAppSupportAPI();
}
