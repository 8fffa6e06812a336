/*
 * Catches uncaught exceptions on the process-wide default. It logs the stack trace, appends it to
 * a crash log, saves the shopping lists and reports the kill to analytics. It then passes the
 * exception on to the handler that was installed before it.
 */
package com.neusoft.carrefour.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import android.content.Context;
import android.util.Log;

import com.neusoft.carrefour.data.ShoppingData;

/**
 * 全局异常处理：记录异常到缓存目录下的 crash.log，保存清单数据，
 * 再交给原来的处理器（系统的处理器结束进程）
 */
public class DefaultHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "DefaultHandler";

	private Context mContext;
	private Thread.UncaughtExceptionHandler mPrevHandler;

	public DefaultHandler(Context context) {
		// Keeps the application context when there is one, so the handler does not keep a
		// reference to the passed context.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mPrevHandler = Thread.getDefaultUncaughtExceptionHandler();
		// MainActivity sets a new handler on every create: chain to the system one, not to ourselves
		if (mPrevHandler instanceof DefaultHandler) {
			mPrevHandler = ((DefaultHandler) mPrevHandler).mPrevHandler;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter oWriter = new StringWriter();
		ex.printStackTrace(new PrintWriter(oWriter));
		String sTrace = oWriter.toString();
		Log.e(TAG, "uncaughtException|thread=" + thread.getName() + "\n" + sTrace);

		try {
			// Append mode keeps earlier crashes; each record is the epoch millis and thread name,
			// then the trace. A failed write returns false rather than throwing, so the list save
			// still runs.
			FileUtil.writeFile(getCrashLogPath(), System.currentTimeMillis() + " "
					+ thread.getName() + "\n" + sTrace + "\n", true);
			ShoppingData.Instance().saveShoppingListsDataToFile();
			MobclickAgentUtil.onKillProcess(mContext);
		} catch (Throwable e) {
			Log.e(TAG, "uncaughtException|save failed", e);
		}

		if (mPrevHandler != null) {
			mPrevHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 异常记录文件路径
	 */
	public static String getCrashLogPath() {
		return AddressUtil.getCachePath() + "/crash.log";
	}
}
