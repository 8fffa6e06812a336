/*
 * Shows short on-screen messages through one shared Toast that is reused across calls. Each
 * showMessage starts a worker thread whose only job is to post a task to the main-looper handler,
 * so the toast is created, changed and shown on the main thread. The first call creates the shared
 * toast (or adopts the one passed in). Later calls change its text and duration and show it again.
 * A lock on synObj guards the shared toast.
 */
package com.neusoft.carrefour.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.neusoft.carrefour.data.DeviceInfo;

public class ToastUtil {

	/**
	 * Bound to the main looper, so the posted runnables run on the UI thread whichever thread
	 * called showMessage.
	 */
	static Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Stays null until the first message; after that every overload reuses it, so the Context
	 * given in later calls is not used.
	 */
	static Toast toast = null;
	static Object synObj = new Object();

	public static void showMessage(final Context act, final String msg) {
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}

	public static void showMessage(final Context act, final int msg) {
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * The passed Toast is used only when no shared toast exists yet, and then msg and len are not
	 * applied to it; otherwise only msg and len are applied to the existing toast.
	 */
	public static void showMessage(final Toast t, final int msg, final int len) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							synchronized (synObj) {
								if (toast != null) {
									// On SDK 13 and below the visible toast is cancelled before
									// its text changes and it is shown again.
									if (DeviceInfo.getSDKVersionNumber() <= 13)
									{
										toast.cancel();
									}
									toast.setText(msg);
									toast.setDuration(len);
								} else {
									toast = t;
								}
								toast.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			}
		}, "ToastUtil.Thread").start();

	}

	public static void showMessage(final Context act, final String msg,
			final int len) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							synchronized (synObj) {
								if (toast != null) {
									if (DeviceInfo.getSDKVersionNumber() <= 13)
									{
										toast.cancel();
									}
									toast.setText(msg);
									toast.setDuration(len);
								} else {
									// The Context is used only here, when the shared toast is
									// first built.
									toast = Toast.makeText(act, msg, len);
								}
								toast.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			}
		}, "ToastUtil.Thread").start();

	}

	public static void showMessage(final Context act, final int msg,
			final int len) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							synchronized (synObj) {
								if (toast != null) {
									if (DeviceInfo.getSDKVersionNumber() <= 13)
									{
										toast.cancel();
									}
									toast.setText(msg);
									toast.setDuration(len);
								} else {
									toast = Toast.makeText(act, msg, len);
								}
								toast.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			}
		}, "ToastUtil.Thread").start();

	}

}
