/*
 * Lenient integer parsing and the current local time as text.
 */
package com.neusoft.carrefour.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字符串工具
 */
public class StringFuncsUtil {

	/**
	 * 字符串转整数，为空或无法解析时返回0
	 */
	public static int toInt(String s, int radix) {
		if (s == null) {
			return 0;
		}
		try {
			// Input is trimmed first; text that does not parse also gives 0: ("ff", 16) is 255,
			// but ("ff", 10) is 0.
			return Integer.parseInt(s.trim(), radix);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 当前时间，格式 yyyy-MM-dd HH:mm:ss
	 */
	public static String getCurrentTime() {
		// HH is the 24-hour field; default locale and time zone are used, and a new formatter is
		// made per call.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
