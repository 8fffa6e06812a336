package com.neusoft.weibo.net;

/**
 * Stand-in for the Sina Weibo Android SDK v1 class DialogError: the error of the authorization
 * dialog (the stand-in has no dialog, so it never raises one).
 */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
