package com.neusoft.weibo.net;

/**
 * Stand-in for the Sina Weibo Android SDK v1 class WeiboException (the SDK is not served by any
 * registry): the error a Weibo request or authorization reports.
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String msg) {
		super(msg);
	}
}
